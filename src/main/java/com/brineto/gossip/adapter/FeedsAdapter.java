/*
 * Binds a list of News items to ListView rows, choosing among a plain feed row, a topic row, an
 * unlock row, a feeds-entrance row, an optional college header at position 0 and a trailing empty
 * footer row. Data enters through updateList or addList, which also index every item by nid in a
 * LongSparseArray so updateNews can patch counts on the stored objects in place. getCount,
 * getItemViewType and getView all shift positions by one when a header type is set, so the three
 * must stay in step. Static maps keyed by the current QueryHelper query parameter keep the latest
 * rt and nid per query across adapter instances. Entrance and topic rows react to clicks by
 * changing query parameters, posting messages to application handlers and refreshing the hosting
 * fragment.
 */
package com.brineto.gossip.adapter;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.util.LongSparseArray;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.brineto.gossip.R;
import com.brineto.gossip.fragment.BaseFragment;
import com.brineto.gossip.fragment.CheckIdentity;
import com.brineto.gossip.fragment.HotFeeds;
import com.brineto.gossip.fragment.NewsFeeds;
import com.brineto.gossip.fragment.Profile;
import com.brineto.gossip.fragment.SelectContacts;
import com.brineto.gossip.helper.NewsHelper;
import com.brineto.gossip.helper.QueryHelper;
import com.brineto.gossip.helper.ShareHelper;
import com.brineto.gossip.model.News;
import com.brineto.gossip.model.NewsDisplayType;
import com.brineto.gossip.model.StrPair;
import com.brineto.gossip.model.TagInfo;
import com.brineto.gossip.reuse.ReusingActivityHelper;
import com.brineto.gossip.ui.Guide;
import com.brineto.gossip.utils.Analytics;
import com.brineto.gossip.utils.App;
import com.brineto.gossip.utils.DanmuThreadPoolUtil;
import com.brineto.gossip.utils.DialogUtils;
import com.brineto.gossip.utils.ResUtil;
import com.brineto.gossip.utils.UserUtil;
import com.brineto.gossip.utils.ViewUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The row order is: an optional header at position 0, then one row per element of newsList, then
 * one footer row as the last position.
 */
public class FeedsAdapter extends BaseAdapter {
    public static final int HEADER_TYPE_NONE = -1;
    /**
     * Also returned directly as the view type of the header row, so its value must differ from
     * every other view type and stay below TYPE_COUNT.
     */
    public static final int HEADER_TYPE_COLLEGE = 3;
    public static final int UNLOCK_NEWS = 2;
    public static final int TOPIC_NEWS = 1;
    public static final int ACTIVITY_NEWS = 5;
    public static final int FEEDS_ENTRANCE = 6;
    public static final int NEWS = 0;
    /**
     * View type of the footer row, which is always the last position and is inflated fresh on
     * every bind.
     */
    private static final int EMPTY = 4;
    /**
     * View types used here run from 0 to 6, so the ListView is told to keep seven recycling pools.
     */
    private static final int TYPE_COUNT = 7;
    /**
     * Static, so values survive adapter re-creation; each entry is keyed by QueryHelper's current
     * query parameter, giving every query its own latest nid and rt.
     */
    private static Map<String, Long> latestNidMap = new HashMap<>();
    private static Map<String, Long> latestRtMap = new HashMap<>();
    private BaseFragment fragment;
    private LayoutInflater inflater;
    private TagInfo info;
    /**
     * Any value other than HEADER_TYPE_NONE reserves position 0 for a header and shifts every news
     * row down by one.
     */
    private int headerType = HEADER_TYPE_NONE;
    private List<News> newsList;
    /**
     * Index of the same News objects by nid; it is rebuilt or extended together with newsList so
     * lookups in updateNews find the objects the rows display.
     */
    private LongSparseArray<News> newsLongSparseArray;
    /**
     * Captured once when the adapter is built and handed to every row fill, so all rows are
     * formatted against the same reference time.
     */
    private Calendar rightNow = Calendar.getInstance();
    private boolean shouldShowDanmu = true;
    private View shareView;
    /**
     * Passed as the st argument when filling plain news rows only; topic and unlock rows always
     * pass 0.
     */
    private int st;
    /**
     * These three hold the views of the most recently inflated college header so setCollegeHeader
     * can refresh them after the header is on screen.
     */
    private ImageView headerImageView;
    private TextView headerContentView;
    private TextView headerFollower;

    public FeedsAdapter(BaseFragment f, LayoutInflater inflater) {
        this.fragment = f;
        this.inflater = inflater;
    }

    /**
     * Use this form to reserve position 0 for a header; the two-argument form leaves headerType at
     * HEADER_TYPE_NONE.
     */
    public FeedsAdapter(BaseFragment f, LayoutInflater inflater, int headerType) {
        this.fragment = f;
        this.inflater = inflater;
        this.headerType = headerType;
    }

    /**
     * Stored under the query parameter active at call time, so calling this before and after a
     * query change writes two separate entries.
     */
    public static void setLatestRt(long latestRt) {
        FeedsAdapter.latestRtMap.put(QueryHelper.getInstance().getQueryParam(), latestRt);
    }

    /**
     * Returns Long.MAX_VALUE when nothing has been stored for the current query parameter, so a
     * fresh query starts its cursor from the largest possible value.
     */
    public static long getLatestRt() {
        return FeedsAdapter.latestRtMap.get(QueryHelper.getInstance().getQueryParam()) == null ? Long.MAX_VALUE : FeedsAdapter.latestRtMap.get(QueryHelper.getInstance().getQueryParam());
    }

    public static void setLatestNid(long latestNid) {
        FeedsAdapter.latestNidMap.put(QueryHelper.getInstance().getQueryParam(), latestNid);
    }

    /**
     * Same lookup as getLatestRt but on the nid map; with no entry for the current query this also
     * yields Long.MAX_VALUE.
     */
    public static long getLatestNid() {
        return FeedsAdapter.latestNidMap.get(QueryHelper.getInstance().getQueryParam()) == null ? Long.MAX_VALUE : FeedsAdapter.latestNidMap.get(QueryHelper.getInstance().getQueryParam());
    }

    public void setSt(int st) {
        this.st = st;
    }

    /**
     * The given list is kept by reference and becomes newsList itself, so later addList and
     * removeNews calls change the caller's list too. The nid index is cleared and rebuilt from it;
     * if two items share a nid, both stay in the list but the index keeps the later one.
     */
    public void updateList(List<News> list) {
        this.newsList = list;
        if (newsLongSparseArray != null) {
            newsLongSparseArray.clear();
        } else {
            newsLongSparseArray = new LongSparseArray<>();
        }
        for (News n : list) {
            newsLongSparseArray.append(n.getNid(), n);
        }
        notifyDataSetChanged();
    }

    /**
     * Appends to the current list, creating it and the index on first use; listview must be the
     * ListView this adapter feeds, since its state is saved and restored here.
     */
    public void addList(List<News> list, ListView listview) {
        if (newsList == null) {
            newsList = new ArrayList<>();
        }
        newsList.addAll(list);
        if (newsLongSparseArray == null) {
            newsLongSparseArray = new LongSparseArray<>();
        }
        for (News n : list) {
            newsLongSparseArray.append(n.getNid(), n);
        }
        // Saving the ListView state before the refresh and restoring it afterwards keeps the
        // scroll position instead of letting the list jump when more rows arrive.
        Parcelable state = listview.onSaveInstanceState();
        notifyDataSetChanged();
        listview.onRestoreInstanceState(state);
    }

    /**
     * Assumes newsList and the index already exist from an earlier updateList or addList call.
     */
    public void removeList() {
        newsList.clear();
        newsLongSparseArray.clear();
        notifyDataSetChanged();
    }

    /**
     * pos is an index into newsList, not an adapter position, so callers with a header must
     * subtract one first.
     */
    public void removeNews(int pos) {
        News n = newsList.get(pos);
        if (newsList.size() >= pos) {
            newsList.remove(pos);
            newsLongSparseArray.remove(n.getNid());
            notifyDataSetChanged();
        }
    }

    /**
     * List.remove(Object) drops only the first element equal to n, while the index entry is
     * dropped by n's nid.
     */
    public void removeNews(News n) {
        newsList.remove(n);
        newsLongSparseArray.remove(n.getNid());
        notifyDataSetChanged();
    }

    /**
     * One extra row for the footer and one more for a header. Example: 10 news with a college
     * header gives 12, and a null list without a header gives just the footer, 1.
     */
    @Override
    public int getCount() {
        int count = newsList == null ? 1 : newsList.size() + 1;
        return headerType != HEADER_TYPE_NONE ? count + 1 : count;
    }

    @Override
    public Object getItem(int position) {
        // Only news rows map to an item; the position is shifted down by one when a header is
        // present.
        return headerType != HEADER_TYPE_NONE ? newsList.get(position - 1) : newsList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the index in newsList, not the news nid.
        return headerType != HEADER_TYPE_NONE ? position - 1 : position;
    }

    /**
     * Returns the nid of the last item whose ns is neither 3 nor 4, so topic and unlock rows are
     * never used as the cursor. For ns values [0, 0, 3, 4], this returns the nid at index 1. A
     * null or empty list, or one holding only topic and unlock rows, gives Long.MAX_VALUE.
     */
    public long getStartNid() {
        if (newsList == null || newsList.isEmpty()) {
            return Long.MAX_VALUE;
        }

        // i counts back from the end, so i = 1 is the last element; the loop skips trailing items
        // whose ns is 4 or 3.
        int i = 1;
        while (i <= newsList.size() && (newsList.get(newsList.size() - i).getNs() == 4 || newsList.get(newsList.size() - i).getNs() == 3)) {
            i++;
        }

        // i past the list size means every item was skipped.
        return i > newsList.size() ? Long.MAX_VALUE : newsList.get(newsList.size() - i).getNid();
    }

    /**
     * Runs the same backward scan as getStartNid but returns rt, so this value and getStartNid
     * always describe the same row and can be sent together as a paging cursor.
     */
    public long getStartT() {
        if (newsList == null || newsList.isEmpty()) {
            return Long.MAX_VALUE;
        }

        int i = 1;
        while (i <= newsList.size() && (newsList.get(newsList.size() - i).getNs() == 4 || newsList.get(newsList.size() - i).getNs() == 3)) {
            i++;
        }

        return i > newsList.size() ? Long.MAX_VALUE : newsList.get(newsList.size() - i).getRt();
    }

    /**
     * Time of the last news with ns 3, or the current time if there is none.
     */
    public long getStartTime() {
        if (newsList == null || newsList.isEmpty()) {
            return System.currentTimeMillis();
        }

        // Walking backward means the ns 3 item nearest the end of the list is the one whose time
        // is returned.
        for (int i = newsList.size() - 1; i >= 0; --i) {
            News newsItem = newsList.get(i);
            if (newsItem.getNs() == 3) {
                return newsItem.getTime();
            }
        }

        return System.currentTimeMillis();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The footer test comes first so it wins even on an empty list: without a header position
        // 0 is the footer, with one position 1 is.
        if (position == getCount() - 1) {
            convertView = inflater.inflate(R.layout.empty_item, parent, false);
        } else if (headerType == HEADER_TYPE_COLLEGE && position == 0) {
            // A recycled view is reused as the header only if its tag is a TagInfo; the tag is set
            // only once info with a non-null tn is known, so a header inflated earlier without
            // info is inflated again on the next bind.
            if (convertView == null || !(convertView.getTag() instanceof TagInfo)) {
                convertView = inflater.inflate(R.layout.college_detail_header, parent, false);

                headerImageView = (ImageView) convertView.findViewById(R.id.header_avatar);
                headerContentView = (TextView) convertView.findViewById(R.id.header_topic);
                headerFollower = (TextView) convertView.findViewById(R.id.header_follower);
                // When info is not yet known the header is left with its layout defaults;
                // setCollegeHeader fills it later through the cached view fields.
                if (info != null && info.getTn() != null) {
                    convertView.setTag(info);
                    setCollegeHeaderView();
                }
            }
        } else {
            // pos is the index into newsList, while getItemViewType still receives the raw adapter
            // position because it does its own shift.
            int pos = position;
            if (headerType != HEADER_TYPE_NONE) {
                pos = position - 1;
            }
            News news = newsList.get(pos);
            switch (getItemViewType(position)) {
                case TOPIC_NEWS:
                    convertView = getTopicView(convertView, news, parent);
                    break;
                case UNLOCK_NEWS:
                    convertView = getUnlockView(convertView, news, parent);
                    break;
                case FEEDS_ENTRANCE:
                    convertView = getFeedsEntrance(convertView, news, parent);
                    break;
                default:
                    // Each plain row's News is stamped with the hosting fragment's hashCode before
                    // it is filled.
                    news.fragmentId = fragment.hashCode();
                    // Plain rows honour shouldShowDanmu and pass their list index and st, unlike
                    // topic and unlock rows, which pass false, 0 and 0.
                    convertView = NewsHelper.fillNewItem(inflater, R.layout.news_item, convertView, news, parent, NEWS,
                            rightNow, NewsDisplayType.LIST, shouldShowDanmu, fragment, pos, st, -1);

                    NewsHelper.setNewItemOnClickListener(this, fragment, convertView, news);
            }
        }
        return convertView;
    }

    /**
     * 获取入口View
     */
    private View getFeedsEntrance(View convertView, News news, ViewGroup parent) {
        // Without news or a scope the view is returned as given and nothing is bound.
        if (news == null || news.scope == null)
            return convertView;
        final List<Integer> times = news.times;
        // A null times list selects the two-choice layout; otherwise the three-choice layout is
        // used. Both layouts are inflated fresh each time, ignoring convertView.
        if (times == null) {
            convertView = inflater.inflate(R.layout.item_news_feeds_entrance_2, parent, false);
            TextView entranceContent = (TextView) convertView.findViewById(R.id.entrance_content);
            ImageView img1 = (ImageView) convertView.findViewById(R.id.entrance_img_1);
            ImageView img2 = (ImageView) convertView.findViewById(R.id.entrance_img_2);
            TextView content1 = (TextView) convertView.findViewById(R.id.entrance_text_1);
            TextView content2 = (TextView) convertView.findViewById(R.id.entrance_text_2);
            // Icons and texts are set only for NewsFeeds or HotFeeds hosts; any other fragment
            // keeps the layout's own defaults.
            if (fragment instanceof NewsFeeds) {
                img1.setImageResource(R.drawable.home_icon_college_city);
                img2.setImageResource(R.drawable.home_icon_college_country);
                content1.setText(R.string.college_city);
                content2.setText(R.string.college_country);
                entranceContent.setText(R.string.college_feed_end);
            }
            if (fragment instanceof HotFeeds) {
                img1.setImageResource(R.drawable.home_icon_hot_city);
                img2.setImageResource(R.drawable.home_icon_hot_all);
                content1.setText(R.string.hot_city);
                content2.setText(R.string.hot_all);
                entranceContent.setText(ResUtil.getString(R.string.hot_feed_end, ResUtil.getString(R.string.latest_all)));
            }

            ViewUtil.setChildOnClickListener(convertView, new int[]{R.id.entrance_1, R.id.entrance_2},
                    new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // Both buttons follow the same order: guide, title message, scope
                            // change, then analytics and a refresh of the host, so update runs
                            // after the new scope is already set. entrance_1 selects scope 1 and
                            // entrance_2 scope 2, with the same code sent in the title message.
                            switch (v.getId()) {
                                case R.id.entrance_1:
                                    Guide.GuideHelper.showQueryGuide(fragment);
                                    sendMsg2ChangeActionBarTitle(1);
                                    QueryHelper.getInstance().setQueryParam("scope", 1, false);
                                    if (fragment instanceof NewsFeeds) {
                                        Analytics.onEvent(fragment.getActivity(), "main_content_entry",
                                                new StrPair("tab", "new"),
                                                new StrPair("type", "new_city"));
                                        ((NewsFeeds) fragment).update();
                                    }
                                    if (fragment instanceof HotFeeds) {
                                        Analytics.onEvent(fragment.getActivity(), "main_content_entry",
                                                new StrPair("tab", "hot"),
                                                new StrPair("type", "hot_city"));
                                        ((HotFeeds) fragment).update();
                                    }
                                    break;
                                case R.id.entrance_2:
                                    Guide.GuideHelper.showQueryGuide(fragment);
                                    sendMsg2ChangeActionBarTitle(2);
                                    QueryHelper.getInstance().setQueryParam("scope", 2, false);
                                    if (fragment instanceof NewsFeeds) {
                                        Analytics.onEvent(fragment.getActivity(), "main_content_entry",
                                                new StrPair("tab", "new"),
                                                new StrPair("type", "new_all_school"));
                                        ((NewsFeeds) fragment).update();
                                    }
                                    if (fragment instanceof HotFeeds) {
                                        Analytics.onEvent(fragment.getActivity(), "main_content_entry",
                                                new StrPair("tab", "hot"),
                                                new StrPair("type", "hot_all_school"));
                                        ((HotFeeds) fragment).update();
                                    }
                                    break;
                            }
                        }
                    });
        } else {
            // In this branch times must hold at least one element, since times.get(0) is read both
            // here and on click.
            convertView = inflater.inflate(R.layout.item_news_feeds_entrance, parent, false);
            TextView entranceContent = (TextView) convertView.findViewById(R.id.entrance_content);
            ImageView img1 = (ImageView) convertView.findViewById(R.id.entrance_img_1);
            ImageView img2 = (ImageView) convertView.findViewById(R.id.entrance_img_2);
            ImageView img3 = (ImageView) convertView.findViewById(R.id.entrance_img_3);
            TextView content1 = (TextView) convertView.findViewById(R.id.entrance_text_1);
            TextView content2 = (TextView) convertView.findViewById(R.id.entrance_text_2);
            TextView content3 = (TextView) convertView.findViewById(R.id.entrance_text_3);
            // Only a HotFeeds host fills this layout. times.get(0) picks the first option: 2 shows
            // the week entry, 3 the month entry and 0 the all-time entry; any other value leaves
            // the first slot's defaults while the other two slots are still set.
            if (fragment instanceof HotFeeds) {
                if (times.get(0) == 2) {
                    img1.setImageResource(R.drawable.home_icon_hot_week);
                    content1.setText(R.string.hot_week);
                    entranceContent.setText(ResUtil.getString(R.string.hot_feed_end, ResUtil.getString(
                            R.string.latest_day)));
                }
                if (times.get(0) == 3) {
                    img1.setImageResource(R.drawable.home_icon_hot_month);
                    content1.setText(R.string.hot_month);
                    entranceContent.setText(ResUtil.getString(R.string.hot_feed_end, ResUtil.getString(
                            R.string.latest_week)));
                }
                if (times.get(0) == 0) {
                    img1.setImageResource(R.drawable.home_icon_hot_all);
                    content1.setText(R.string.hot_all_of_time);
                    entranceContent.setText(ResUtil.getString(R.string.hot_feed_end, ResUtil.getString(
                            R.string.latest_month)));
                }
                img2.setImageResource(R.drawable.home_icon_hot_city);
                img3.setImageResource(R.drawable.home_icon_college_country);
                content2.setText(R.string.hot_city);
                content3.setText(R.string.hot_all);
            }

            ViewUtil.setChildOnClickListener(convertView, new int[]{R.id.entrance_1,
                            R.id.entrance_2, R.id.entrance_3}, new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            switch (v.getId()) {
                                case R.id.entrance_1:
                                    Guide.GuideHelper.showQueryGuide(fragment);
                                    // The analytics type follows the same 2, 3, 0 mapping as the
                                    // binding above; other values send no event but still change
                                    // the title and the time parameter.
                                    switch (times.get(0)) {
                                        case 2:
                                            Analytics.onEvent(fragment.getActivity(), "main_content_entry",
                                                    new StrPair("tab", "hot"),
                                                    new StrPair("type", "hot_week"));
                                            break;
                                        case 3:
                                            Analytics.onEvent(fragment.getActivity(), "main_content_entry",
                                                    new StrPair("tab", "hot"),
                                                    new StrPair("type", "hot_month"));
                                            break;
                                        case 0:
                                            Analytics.onEvent(fragment.getActivity(), "main_content_entry",
                                                    new StrPair("tab", "hot"),
                                                    new StrPair("type", "hot_all_time"));
                                            break;
                                    }
                                    // The first button changes the time parameter via message 11
                                    // on handler 1, while the other two change the scope via
                                    // message 10, matching the two-choice layout's codes.
                                    sendMsg2ChangeTitleBarTitle(times.get(0));
                                    QueryHelper.getInstance().setQueryParam("time", times.get(0), false);
                                    break;
                                case R.id.entrance_2:
                                    Guide.GuideHelper.showQueryGuide(fragment);
                                    Analytics.onEvent(fragment.getActivity(), "main_content_entry",
                                            new StrPair("tab", "hot"),
                                            new StrPair("type", "hot_city"));
                                    sendMsg2ChangeActionBarTitle(1);
                                    QueryHelper.getInstance().setQueryParam("scope", 1, false);
                                    break;
                                case R.id.entrance_3:
                                    Guide.GuideHelper.showQueryGuide(fragment);
                                    Analytics.onEvent(fragment.getActivity(), "main_content_entry",
                                            new StrPair("tab", "hot"),
                                            new StrPair("type", "hot_all_school"));
                                    sendMsg2ChangeActionBarTitle(2);
                                    QueryHelper.getInstance().setQueryParam("scope", 2, false);
                                    break;
                            }
                            // Runs after every branch of the switch, so the host reloads with
                            // whichever time or scope parameter was just set.
                            if (fragment instanceof HotFeeds) {
                                ((HotFeeds) fragment).update();
                            }
                        }
                    });
        }

        return convertView;
    }

    /**
     * 获取话题View
     */
    private View getTopicView(View convertView, final News news, ViewGroup parent) {

        // Topic rows are filled with danmu disabled and a fixed position and st of 0.
        convertView = NewsHelper.fillNewItem(inflater, R.layout.item_news_topic, convertView, news, parent,
                TOPIC_NEWS, rightNow, NewsDisplayType.LIST, false, fragment, 0, 0, -1);

        // This field is overwritten each time a topic row is bound; the share click uses its own
        // row.
        shareView = convertView;
        // Captured in a final local so each row's share click shares that row's own view,
        // regardless of later topic binds.
        final View topicView = convertView;

        ViewUtil.setChildOnClickListener(convertView, new int[]{R.id.btn_issue, R.id.btn_share}, new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                switch (v.getId()) {
                    case R.id.btn_issue:
                        // A user who is not a normal user gets a dialog instead of the publish
                        // flow: status 2 is pointed at Profile, 3 or 4 at CheckIdentity, and any
                        // other status gets nothing; return skips publishing in every case.
                        if (UserUtil.getUserStatus() != UserUtil.NORMAL_USER) {
                            switch (UserUtil.getUserStatus()) {
                                case 2:
                                    DialogUtils.ConfirmCallback profileCallback = new DialogUtils.BaseConfirmCallback() {
                                        @Override
                                        public void onPositive(DialogInterface dialog) {
                                            super.onPositive(dialog);
                                            Bundle args = new Bundle();
                                            fragment.startActivity(ReusingActivityHelper.builder(fragment).setFragment(Profile.class, args).build());
                                        }
                                    };
                                    DialogUtils.showConfirm(fragment.getActivity(), "需完善院系", ResUtil.getString(R.string.complete_sure), profileCallback);
                                    break;
                                case 3:
                                case 4:
                                    DialogUtils.ConfirmCallback verifyCallback = new DialogUtils.BaseConfirmCallback() {
                                        @Override
                                        public void onPositive(DialogInterface dialog) {
                                            super.onPositive(dialog);
                                            Bundle args = new Bundle();
                                            fragment.startActivity(ReusingActivityHelper.builder(fragment).setFragment(CheckIdentity.class, args).build());
                                        }
                                    };
                                    DialogUtils.showConfirm(fragment.getActivity(), "尚未验证学校", ResUtil.getString(R.string.verify_college_create_new_sure), verifyCallback);
                                    break;
                                default:
                            }
                            return;
                        }
                        // Analytics distinguishes ns 3 from ACTIVITY_NEWS (5); these are the two
                        // ns values that getItemViewType maps to TOPIC_NEWS.
                        if (news.getNs() == 3) {
                            Analytics.onEvent(fragment.getActivity(), "main_click_rcm_publish",
                                    new StrPair("type", "tag"),
                                    new StrPair("tag_name", news.title),
                                    new StrPair("status", UserUtil.getUserStatusString()));
                        } else if (news.getNs() == ACTIVITY_NEWS) {
                            Analytics.onEvent(fragment.getActivity(), "main_click_rcm_publish",
                                    new StrPair("type", "activity"),
                                    new StrPair("activity_name", news.title),
                                    new StrPair("status", UserUtil.getUserStatusString()));
                        }
                        // A tid of 0 sends no message, so no create window is requested for that
                        // row.
                        if (news.tid != 0) {
                            sendMsg2ShowCreateNewsPopWindow(news.tagName, news.tid);
                        }
                        break;
                    case R.id.btn_share:
                        // shareView is set while binding any topic row, so it is non-null here
                        // whenever a topic row has been bound.
                        if (shareView != null) {
                            ShareHelper shareHelper = new ShareHelper(news, topicView, fragment);
                            shareHelper.share(v);
                        }
                        break;
                }
            }
        });

        return convertView;
    }

    /**
     * 获取解锁View
     */
    private View getUnlockView(View convertView, News news, ViewGroup parent) {

        convertView = NewsHelper.fillNewItem(inflater, R.layout.item_news_unlock, convertView, news, parent,
                UNLOCK_NEWS, rightNow, NewsDisplayType.LIST, false, fragment, 0, 0, -1);

        // The icon follows the row's background: a bg of 0, the fixed near-white value tested
        // here, or any row with an image counts as white and gets the gray icon. Example: bg
        // 0xff3366cc with no image keeps that colour and gets the coloured icon.
        int color = news.getBg();
        if (color == 0 || color == 0xfffefefe || news.haveImage()) {
            color = Color.WHITE;
        }
        TextView unlock = (TextView) convertView.findViewById(R.id.unlock);
        if (color == Color.WHITE) {
            ViewUtil.setLeftDrawable(unlock, R.drawable.unlock_gray);
        } else {
            ViewUtil.setLeftDrawable(unlock, R.drawable.unlock);
        }

        // Opens SelectContacts with type invite_anonymity; the click does not depend on the row's
        // news.
        ViewUtil.setChildOnClickListener(convertView, R.id.unlock, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Bundle args = new Bundle();
                args.putString("type", "invite_anonymity");
                fragment.startActivity(ReusingActivityHelper.builder(fragment).setFragment(SelectContacts.class, args).build());
            }
        });

        return convertView;
    }

    @Override
    public int getViewTypeCount() {
        // Must cover every value getItemViewType can return: 0, 1, 2, 4, 5 and 6 from the row
        // mapping plus the header type, 3 for a college header.
        return TYPE_COUNT;
    }

    @Override
    public int getItemViewType(int position) {
        int pos = position;
        // Order matches getView: footer first, then the header, then the shifted news index, so
        // both methods agree on every position.
        if (position == getCount() - 1) {
            return EMPTY;
        }
        if (headerType != HEADER_TYPE_NONE && position < 1) {
            // The header's view type is headerType itself, so a college header reports 3.
            return headerType;
        }

        if (headerType != HEADER_TYPE_NONE) {
            pos = position - 1;
        }
        // Example: with a header, position 1 reads newsList[0]; an ns of 5 there gives TOPIC_NEWS
        // and an ns of 4 gives UNLOCK_NEWS. ns 3 maps to TOPIC_NEWS, not to the header type 3.
        int ns = newsList.get(pos).getNs();
        switch (ns) {
            case 3:
            case ACTIVITY_NEWS:
                return TOPIC_NEWS;
            case 4:
                return UNLOCK_NEWS;
            case 6:
                return FEEDS_ENTRANCE;
        }
        return NEWS;
    }

    /**
     * Posts message 13 to handler 0 with the tag name and tag id in its data; if the App or that
     * handler is null the request is dropped without notice.
     */
    private void sendMsg2ShowCreateNewsPopWindow(String content, long tId) {
        if (App.get() == null || App.get().getmHandler(0) == null) {
            return;
        }
        // Message.obtain takes a Message from Android's shared pool rather than allocating a new
        // one.
        Message msg = Message.obtain();
        Bundle args = new Bundle();
        args.putString("content", content);
        args.putLong("tagId", tId);
        msg.setData(args);
        msg.what = 13;
        App.get().getmHandler(0).sendMessage(msg);
    }

    /**
     * Posts message 11 with the time code as obj to handler 1; dropped when the App or handler is
     * null.
     */
    private void sendMsg2ChangeTitleBarTitle(int code) {
        if (App.get() == null || App.get().getmHandler(1) == null) {
            return;
        }
        Message msg = Message.obtain();
        msg.obj = code;
        msg.what = 11;
        App.get().getmHandler(1).sendMessage(msg);
    }

    /**
     * Posts message 10 with the scope code as obj to handler 1; dropped when the App or handler is
     * null.
     */
    private void sendMsg2ChangeActionBarTitle(int code) {
        if (App.get() == null || App.get().getmHandler(1) == null) {
            return;
        }
        Message msg = Message.obtain();
        msg.obj = code;
        msg.what = 10;
        App.get().getmHandler(1).sendMessage(msg);
    }

    public boolean isNormalNews(int position) {
        // Only the upper bound is checked; the footer position reports EMPTY, so it is never a
        // normal news row.
        return position < getCount() && getItemViewType(position) == NEWS;
    }

    public boolean isTopic(int position) {
        // The same bounds rule as isNormalNews; both ns 3 and ns 5 rows count as topics here.
        return position < getCount() && getItemViewType(position) == TOPIC_NEWS;
    }

    /**
     * Stores info and refreshes any header views already on screen; if none exist yet, getView
     * applies it when the header is next inflated with a non-null tn.
     */
    public void setCollegeHeader(TagInfo info) {
        this.info = info;
        setCollegeHeaderView();
    }

    /**
     * Reads info only for views that exist, so with no inflated header it returns without touching
     * info.
     */
    private void setCollegeHeaderView() {
        if (headerFollower != null) {
            headerFollower.setText(ResUtil.getString(R.string.tag_follow_count, info.getFc()));
            headerFollower.setVisibility(View.GONE);
        }
        if (headerImageView != null && !TextUtils.isEmpty(info.getImg())) {
            // cached for 30 days
            ViewUtil.requestCacheImageWithExpiration(headerImageView, info.getImg(), R.drawable.default_college, null,
                    System.currentTimeMillis() + 2592000000L);
        }
        // Only a non-empty tn replaces the header text; otherwise the previous text stays.
        if (headerContentView != null && !TextUtils.isEmpty(info.getTn())) {
            headerContentView.setText(info.getTn());
        }
    }

    /**
     * Looks up the stored object by nid and copies the comment count, like flag and like count
     * onto it, then refreshes. Example: a comment count of 5 sets the start danmu index to 4. A
     * nid missing from the index is ignored without a refresh.
     */
    public void updateNews(News news) {
        if (newsList == null || newsList.isEmpty() || newsLongSparseArray == null)
            return;

        News old = newsLongSparseArray.get(news.getNid());
        if (old != null) {
            old.setCommentCount(news.getCommentCount());
            old.setStartDanmuIndex(news.getCommentCount() - 1);
            old.setLike(news.isLike());
            old.setLikeCount(news.getLikeCount());
            notifyDataSetChanged();
        }

    }

    public void setShowDanmu(boolean showing) {
        // Affects only plain rows bound after the change; rows already on screen keep their state
        // until they are bound again.
        shouldShowDanmu = showing;
    }

    public void stopAllDanmus() {
        if (newsList != null) {
            // Passes every item in the list, of any row type, to the danmu thread pool helper in
            // one array.
            DanmuThreadPoolUtil.getInstance().clearScheduledExecutor(newsList.toArray());
        }
    }
}
