package com.brineto.gossip.fragment;

import android.app.NotificationManager;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.util.LongSparseArray;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Request;
import com.google.gson.reflect.TypeToken;
import com.brineto.gossip.R;
import com.brineto.gossip.exception.DescribableException;
import com.brineto.gossip.face.FaceConversionUtil;
import com.brineto.gossip.helper.GsonHelper;
import com.brineto.gossip.helper.NavHelper;
import com.brineto.gossip.helper.NotificationHelper;
import com.brineto.gossip.helper.TimeHelper;
import com.brineto.gossip.model.Dao;
import com.brineto.gossip.model.StrPair;
import com.brineto.gossip.model.SysMessage;
import com.brineto.gossip.model.SysMessage.MessageType;
import com.brineto.gossip.model.SystemMessageInfo;
import com.brineto.gossip.netapi.MsgApi;
import com.brineto.gossip.netapi.request.BaseBrinetoListener;
import com.brineto.gossip.netapi.request.BrinetoResponse;
import com.brineto.gossip.receiver.PushDataDispatcher;
import com.brineto.gossip.receiver.PushDataParser.PushDataType;
import com.brineto.gossip.utils.Analytics;
import com.brineto.gossip.utils.App;
import com.brineto.gossip.utils.DialogUtils;
import com.brineto.gossip.utils.ResUtil;
import com.brineto.gossip.utils.UserUtil;
import com.brineto.gossip.utils.ViewUtil;
import com.brineto.gossip.widget.listvews.CustomListView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

/**
 * Lists the current user's messages. Adapter row 0 is always a padding row, so message i sits at
 * adapter position i + 1. Click handlers treat list positions below 2 as non-message rows and read
 * datas[position - 2].
 */
public class MessageCenter extends BaseFragment implements AdapterView.OnItemClickListener,
        CustomListView.OnRefreshListener, AdapterView.OnItemLongClickListener {

    private LayoutInflater inflater;
    private CustomListView listview;
    private View parent;
    private MsgApi msgapi;
    private List<SysMessage> datas;
    private LongSparseArray<SystemMessageInfo> newMessageInfoLongSparseArray;
    private LongSparseArray<SystemMessageInfo> oldMessageInfoLongSparseArray;
    private BaseAdapter adapter = new BaseAdapter() {
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Only row 0 has view type 0. It is inflated once and never bound, so no data is read
            // for it.
            if (getItemViewType(position) == 0)
                convertView = convertView != null ? convertView : inflater
                        .inflate(R.layout.list_padding, parent, false);
            else {
                convertView = convertView != null ? convertView : inflater
                        .inflate(R.layout.message_item, parent, false);
                SysMessage sm = (SysMessage) getItem(position);
                TextView t = ViewUtil.setTextView(convertView, R.id.time,
                        TimeHelper.getRelativeTime(sm.timestamp, Calendar.getInstance()));
                t.setTextColor(ResUtil.getColor(R.color.text_gray));

                ImageView av = (ImageView) convertView.findViewById(R.id.avatar);
                View notify = convertView.findViewById(R.id.new_message_notify);
                // The unread dot follows sm.readed, which onItemClick sets to true.
                notify.setVisibility(sm.readed ? View.INVISIBLE : View.VISIBLE);
                switch (sm.type) {
                    case MessageType.reply_comment:
                    case MessageType.comment_feed:
                    case MessageType.up_me:
                        // Types 2, 3 and 4 share one layout whose counts come from the property
                        // maps filled in getCount().
                        showNotifyCount(convertView, sm);
                        av.setImageResource(R.drawable.default_pm_avatar);
                        break;
                    case MessageType.system_broadcast:
                        av.setImageResource(R.drawable.sys_broadcase);
                        ViewUtil.setTextView(convertView, R.id.text, R.string.sys_broadcast);
                        ViewUtil.showView(ViewUtil.setTextView(convertView, R.id.subtext,
                                sm.content), false);
                        break;
                    case MessageType.system_message:
                        ViewUtil.setTextView(convertView, R.id.text, R.string.sys_message);
                        av.setImageResource(R.drawable.sys_message);
                        ViewUtil.showView(ViewUtil.setTextView(convertView, R.id.subtext,
                                sm.content), false);
                }
            }
            return convertView;
        }

        // Compares the latest counts for sm.nid with the counts stored when it was last opened. A
        // positive difference is shown as "+n" in the new-comment colour; otherwise the plain
        // total is shown in the other colour.
        private void showNotifyCount(View convertView, SysMessage sm) {
            SystemMessageInfo newInfo = newMessageInfoLongSparseArray.get(sm.nid);
            SystemMessageInfo oldInfo = oldMessageInfoLongSparseArray.get(sm.nid);
            ViewUtil.showView(convertView.findViewById(R.id.subtext),false);
            // Without fetched info for this nid, the else branch shows a fixed text and sm.msg
            // instead of counts.
            if (newInfo != null){
                ViewUtil.showView(convertView.findViewById(R.id.like),false);
                // Owners see comment and like counts. Everyone else sees only a reply count in the
                // comment field, with the like view gone.
                if (newInfo.owner) {
                    // With no stored snapshot, any count above zero counts as new. For example,
                    // commentCount 3 shows "评论 +3".
                    if (oldInfo == null) {
                        if (newInfo.commentCount > 0) {
                            TextView comment = ViewUtil.setTextView(convertView, R.id.comment, "评论 +"
                                    + newInfo.commentCount);
                            comment.setTextColor(ResUtil.getColor(R.color.has_new_comment));
                        } else {
                            TextView comment = ViewUtil.setTextView(convertView, R.id.comment, "评论 "
                                    + newInfo.commentCount);
                            comment.setTextColor(ResUtil.getColor(R.color.not_new_comment));
                        }
                        if (newInfo.likeCount > 0) {
                            TextView like = ViewUtil.setTextView(convertView, R.id.like, "赞 +" +
                                    newInfo.likeCount);
                            like.setTextColor(ResUtil.getColor(R.color.has_new_comment));
                        } else {
                            TextView like = ViewUtil.setTextView(convertView, R.id.like, "赞 " +
                                    newInfo.likeCount);
                            like.setTextColor(ResUtil.getColor(R.color.not_new_comment));
                        }

                    } else {
                        // Delete counts are added on both sides. For example, new commentCount 5,
                        // delete 1 and old commentCount 3, delete 0 give 5 + 1 - 3 - 0 = 3, shown
                        // as "+3". A zero or negative result shows the new total without a plus.
                        if (newInfo.commentCount + newInfo.delete - oldInfo.commentCount -
                                oldInfo.delete > 0) {
                            TextView comment = ViewUtil.setTextView(convertView, R.id.comment, "评论 +"
                                    + (newInfo.commentCount + newInfo.delete - oldInfo.commentCount -
                                    oldInfo.delete));
                            comment.setTextColor(ResUtil.getColor(R.color.has_new_comment));
                        } else {
                            TextView comment = ViewUtil.setTextView(convertView, R.id.comment, "评论 "
                                    + newInfo.commentCount);
                            comment.setTextColor(ResUtil.getColor(R.color.not_new_comment));
                        }

                        // Likes have no delete term. With new 4 and old 4 the difference is 0, so
                        // "赞 4" is shown.
                        if (newInfo.likeCount - oldInfo.likeCount > 0) {
                            TextView like = ViewUtil.setTextView(convertView, R.id.like, "赞 +" +
                                    (newInfo.likeCount - oldInfo.likeCount));
                            like.setTextColor(ResUtil.getColor(R.color.has_new_comment));
                        } else {
                            TextView like = ViewUtil.setTextView(convertView, R.id.like, "赞 " + newInfo.likeCount);
                            like.setTextColor(ResUtil.getColor(R.color.not_new_comment));
                        }
                    }
                } else {
                    ViewUtil.goneView(convertView.findViewById(R.id.like),false);
                    if (oldInfo == null) {
                        if (newInfo.replyCount > 0) {
                            TextView comment = ViewUtil.setTextView(convertView, R.id.comment, "回复 +"
                                    + newInfo.replyCount);
                            comment.setTextColor(ResUtil.getColor(R.color.has_new_comment));
                        } else {
                            TextView reply = ViewUtil.setTextView(convertView, R.id.comment, "回复 "
                                    + newInfo.replyCount);
                            reply.setTextColor(ResUtil.getColor(R.color.not_new_comment));
                        }
                    } else {
                        // Same rule as comments, using replyCount. For example, new 2, delete 0
                        // and old 1, delete 0 show "回复 +1".
                        if (newInfo.replyCount + newInfo.delete - oldInfo.replyCount - oldInfo.delete > 0) {
                            TextView reply = ViewUtil.setTextView(convertView, R.id.comment, "回复 +"
                                    + (newInfo.replyCount + newInfo.delete - oldInfo.replyCount -
                                    oldInfo.delete));
                            reply.setTextColor(ResUtil.getColor(R.color.has_new_comment));
                        } else {
                            TextView reply = ViewUtil.setTextView(convertView, R.id.comment, "回复 "
                                    + newInfo.replyCount);
                            reply.setTextColor(ResUtil.getColor(R.color.not_new_comment));
                        }
                    }

                }
                String content = newInfo.content;
                // Content longer than 11 characters is cut to its first 11 plus "…". For example,
                // 15 characters become 12. A null content passes through to String.format.
                if (content != null && content.length() > 11) {
                    content = content.substring(0, 11) + "…";
                }
                content = String.format(ResUtil.getString(R.string.sys_message_word), content);
                // Converts the formatted text to a SpannableString through FaceConversionUtil
                // before it is set on the text view.
                SpannableString spannableString = FaceConversionUtil.getInstace().getExpressionString(App.get(), content, 15);
                ViewUtil.setTextView(convertView, R.id.text, spannableString);
            }else{
                ViewUtil.setTextView(convertView, R.id.text, R.string.kza);
                ViewUtil.setTextView(convertView, R.id.comment, sm.msg);
                ViewUtil.goneView(convertView.findViewById(R.id.like),false);
            }
        }

        @Override
        public int getItemViewType(int position) {
            // Must agree with getViewTypeCount() returning 2, so recycled views are only reused
            // for the same row kind.
            return position == 0 ? 0 : 1;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public Object getItem(int position) {
            // Offset by one for the padding row. Calling this with position 0 would index -1.
            return datas.get(position - 1);
        }

        @Override
        public int getCount() {
            // The padding row is counted even before any data loads, so the list is never empty of
            // rows.
            return datas == null ? 1 : datas.size() + 1;
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        this.inflater = inflater;
        parent = inflater.inflate(R.layout.message_center, container, false);
        msgapi = new MsgApi();
        listview = (CustomListView) parent.findViewById(R.id.list);
        listview.setOnItemClickListener(this);
        listview.setOnItemLongClickListener(this);
        listview.setOnRefreshListener(this);
        NotificationManager mNotificationManager = NotificationHelper.getNotificationManager();
        // These notification ids and the matching push data are cleared every time this screen is
        // created.
        mNotificationManager.cancel(PushDataType.comment);
        mNotificationManager.cancel(PushDataType.reply);
        PushDataDispatcher.remove(PushDataType.comment, PushDataType.reply);
        // The progress is shown before the first request. The first result arrives through the
        // same callbacks as a pull-to-refresh.
        showProgress(null, null);
        onRefresh();
        return parent;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setCustomActionBarText(parent, ResUtil.getString(R.string.message_center), R.drawable.back,
                R.string.clear);
    }

    @Override
    public void onRefresh() {
        msgapi.list(this);
    }

    @Override
    public void onRequestFailed(Request<BrinetoResponse> request, BrinetoResponse data) {
        super.onRequestFailed(request, data);
        // The refresh indicator is stopped on failure too, so it does not spin forever.
        listview.onRefreshComplete();
    }

    @Override
    public void onError(Request<BrinetoResponse> request, DescribableException error) {
        super.onError(request, error);
        // The refresh indicator is stopped on error as well as on failure.
        listview.onRefreshComplete();
    }

    @Override
    public void onRequestSucceed(Request<BrinetoResponse> request, BrinetoResponse data) {
        super.onRequestSucceed(request, data);
        listview.onRefreshComplete();
        List<SysMessage> systems= GsonHelper.parseList(data.data, new TypeToken<List<SysMessage>>() {
        }.getType());
        // datas is replaced on every successful refresh.
        datas = new ArrayList<SysMessage>();
        if (systems != null && !systems.isEmpty()) {
            for (SysMessage sysMessage: systems){
                // Type 0 messages are kept only in memory for this load. removeAll takes out these
                // same instances, so only the other types are saved.
                if (sysMessage.type == MessageType.system_broadcast) datas.add(sysMessage);
            }
            systems.removeAll(datas);
            // The messages are saved before the findByGroup read below, so the fresh server
            // messages are included in what is loaded back.
            Dao.save(systems);
        }
        // Stored messages for the current user's phone number are loaded back, grouped by nid, and
        // appended after the type 0 messages.
        datas.addAll(Dao.findByGroup(SysMessage.class, "phone_number", UserUtil.getUserPhone(), "nid"));

        if (datas == null || datas.isEmpty()) showEmpty();
        else {
            // After sorting, getCount() decides from the last element whether property counts must
            // be fetched first.
            Collections.sort(datas);
            getCount();
        }
    }

    /**
     * This loads count info before the adapter is attached, so showNotifyCount finds its maps
     * filled. The maps are created once and never cleared; later refreshes overwrite entries by
     * nid.
     */
    private void getCount() {
        if (newMessageInfoLongSparseArray == null) {
            newMessageInfoLongSparseArray = new LongSparseArray<SystemMessageInfo>();
        }
        if (oldMessageInfoLongSparseArray == null) {
            oldMessageInfoLongSparseArray = new LongSparseArray<SystemMessageInfo>();
        }
        // If the last sorted message is type 0, the adapter is attached without a property
        // request.
        if (datas.get(datas.size() - 1).type == MessageType.system_broadcast) {
            listview.setAdapter(adapter);
        } else {
            StringBuilder builder = new StringBuilder();
            for (SysMessage data : datas) {
                // Only types 2 to 4 carry counts. Their nids are joined with commas, for example
                // "12,34".
                if (data.type == MessageType.reply_comment || data.type == MessageType.comment_feed || data.type == MessageType.up_me) {
                    builder.append(data.nid);
                    builder.append(",");
                }
            }
            if (builder.length() > 0) {
                // Drops the trailing comma. An empty builder is sent as an empty string.
                builder.deleteCharAt(builder.length() - 1);
            }
            new MsgApi().property(builder.toString(), new BaseBrinetoListener() {
                @Override
                public void onRequestSucceed(Request<BrinetoResponse> request, BrinetoResponse data) {
                    super.onRequestSucceed(request, data);
                    List<SystemMessageInfo> infos =
                            GsonHelper.parseList(data.data, new TypeToken<List<SystemMessageInfo>>()
                            {
                            }.getType());
                    // These are the latest counts from the server, keyed by nid; a reply without a
                    // list has none.
                    if (infos != null) {
                        for (SystemMessageInfo info : infos) {
                            newMessageInfoLongSparseArray.put(info.nid, info);
                        }
                    }
                    // Snapshots saved by onItemClick for this user become the "old" side of each
                    // comparison.
                    List<SystemMessageInfo> oldInfos = Dao.findAll(SystemMessageInfo.class,
                            "phone_number", UserUtil.getUserPhone());

                    if (oldInfos != null){
                        for (SystemMessageInfo info : oldInfos){
                            oldMessageInfoLongSparseArray.put(info.nid, info);
                        }
                    }
                    // On success the adapter is attached after both maps are filled.
                    listview.setAdapter(adapter);
                }

                @Override
                public void onRequestFailed(Request<BrinetoResponse> request, BrinetoResponse data) {
                    super.onRequestFailed(request, data);
                    listview.setAdapter(adapter);
                }

                @Override
                public void onError(Request<BrinetoResponse> request, DescribableException error) {
                    super.onError(request, error);
                    listview.setAdapter(adapter);
                }
            });
        }

    }

    private void showEmpty() {
        ViewUtil.goneView(listview, false);
        View empty = parent.findViewById(R.id.empty);
        ViewUtil.showView(empty, false);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        L.i("click item ", position);
        if (position >= 2) {
            // Row 0 of the list and the adapter's padding row come before the first message, hence
            // the offset of 2.
            SysMessage m = datas.get(position - 2);
            m.readed = true;
            // Type 0 messages are never saved in onRequestSucceed, so only other types persist
            // their read flag.
            if (m.type != MessageType.system_broadcast)  m.save();
            SystemMessageInfo newInfo = newMessageInfoLongSparseArray.get(m.nid);
            // Copying the latest info into the old map and Dao makes the next bind show zero new
            // items for this nid.
            oldMessageInfoLongSparseArray.put(m.nid,newInfo);
            Dao.save(newInfo);
            // notifyDataSetChanged rebinds the rows with the updated read flag and counts.
            adapter.notifyDataSetChanged();
            switch (m.type) {
                case MessageType.reply_comment:
                case MessageType.comment_feed:
                case MessageType.up_me:
                    Analytics.onEvent(getActivity(), "mes_click_message", new StrPair("type",
                            "resp"));
                    NavHelper.openFeed(this, m.nid, m.floor,1);
                    break;
                case MessageType.system_broadcast:
                    Analytics.onEvent(getActivity(), "mes_click_message", new StrPair("type",
                            "notice"));
                    if (!TextUtils.isEmpty(m.resource))
                        launchBrowser(ResUtil.getString(R.string.sys_broadcast), m.resource);
                    break;
                case MessageType.system_message:
                    Analytics.onEvent(getActivity(), "mes_click_message", new StrPair("type",
                            "message"));
                    if (!TextUtils.isEmpty(m.resource))
                        launchBrowser(ResUtil.getString(R.string.sys_message), m.resource);
                    break;
            }
            View notify = view.findViewById(R.id.new_message_notify);
            // The clicked view's dot is also updated directly, using the read flag set above.
            notify.setVisibility(m.readed ? View.INVISIBLE : View.VISIBLE);
        }

    }

    private void launchBrowser(String title, String url) {
        if (!TextUtils.isEmpty(url)) {
            NavHelper.openWeb(this.getActivity(), title, url);
        }
    }

    @Override
    public boolean onItemLongClick(final AdapterView<?> parent, final View view, final int
            position, final long id) {
        if (position >= 2) {
            final SysMessage m = datas.get(position - 2);
            // The query runs at long-click time. The delete removes every stored row with this nid
            // and type for the current user.
            final List<SysMessage> sms = Dao.findAll(SysMessage.class, "phone_number",
                    UserUtil.getUserPhone(), "nid", String.valueOf(m.nid),
                    "type", String.valueOf(m.type));
            DialogUtils.ConfirmCallback callback = new DialogUtils.BaseConfirmCallback() {
                @Override
                public void onPositive(DialogInterface dialog) {
                    super.onPositive(dialog);
                    if (sms != null) {
                        for (SysMessage message : sms) {
                            message.delete();
                        }
                    }
                    Analytics.onEvent(getActivity(), "mes_center_click_clear");
                    // Removes only this instance from the in-memory list, then rebinds.
                    datas.remove(m);
                    adapter.notifyDataSetChanged();
                    if (datas == null || datas.isEmpty()) {
                        showEmpty();
                    }
                }
            };
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        // The indices match the items array: 0 is open, 1 is delete.
                        case 0:
                            // Open reuses the click path with the same position, so the same
                            // offset of 2 applies.
                            onItemClick(parent, view, position, id);
                            break;
                        case 1:
                            Analytics.onEvent(getActivity(), "mes_center_delete_message");
                            DialogUtils.showConfirm(getActivity(), null,
                                    getString(R.string.sure_delete_message), callback);
                            break;
                    }
                }
            };
            String[] items = {
                    getString(R.string.open), getString(R.string.delete)
            };
            DialogUtils.showItemsDialog(getActivity(), null, items, listener);
        }
        // Returning true consumes the long press, so no item click also fires.
        return true;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title:
                ViewUtil.scrollToTop(listview);
                break;
            case R.id.right:
                DialogUtils.ConfirmCallback callback = new DialogUtils.BaseConfirmCallback() {
                    @Override
                    public void onPositive(DialogInterface dialog) {
                        super.onPositive(dialog);
                        Analytics.onEvent(getActivity(), "mes_center_clear_message");
                        // Stored rows are deleted by nid only, whatever their type.
                        if (datas != null) {
                            for (SysMessage sm : datas) {
                                List<SysMessage> sms = Dao.findAll(SysMessage.class, "phone_number",
                                        UserUtil.getUserPhone(), "nid", String.valueOf(sm.nid));
                                if (sms != null) {
                                    for (SysMessage ms : sms) {
                                        ms.delete();
                                    }
                                }
                            }
                            // datas is cleared rather than nulled, so getCount() still counts only
                            // the padding row.
                            datas.clear();
                        }
                        adapter.notifyDataSetChanged();
                        if (datas == null || datas.isEmpty()) {
                            showEmpty();
                        }
                    }

                    @Override
                    public String getPositiveHint() {
                        return ResUtil.getString(R.string.sure);
                    }

                    @Override
                    public String getNegativeHint() {
                        return ResUtil.getString(R.string.ohno);
                    }
                };

                DialogUtils.showConfirm(this.getActivity(), null, ResUtil.getString(R.string.sure_clear), callback);
                break;
            default:
                super.onClick(v);
                break;
        }
    }
}
