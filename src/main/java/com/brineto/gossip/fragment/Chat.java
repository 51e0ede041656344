/*
 * Shows one private-message conversation. It takes a Session from the fragment arguments, resolves
 * it from the local database or from the server's init call, and renders its messages in a list
 * through a ChatAdapter. Sending goes through PmApi: the returned Message is saved, appended to
 * the session and redrawn, and the session is saved once unless it was already found locally.
 * Pushed messages with the same cid reload the session from the database. An action-bar popup
 * offers detail, report and block or unblock, with the block state kept per phone number in the
 * "user_block" preference.
 */
package com.brineto.gossip.fragment;

import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.brineto.gossip.R;
import com.brineto.gossip.adapter.ChatAdapter;
import com.brineto.gossip.exception.DescribableException;
import com.brineto.gossip.face.FaceRelativeLayout;
import com.brineto.gossip.helper.GsonHelper;
import com.brineto.gossip.helper.NavHelper;
import com.brineto.gossip.model.Message;
import com.brineto.gossip.model.Session;
import com.brineto.gossip.model.StrPair;
import com.brineto.gossip.netapi.BaseApi;
import com.brineto.gossip.netapi.PmApi;
import com.brineto.gossip.netapi.request.BaseBrinetoListener;
import com.brineto.gossip.netapi.request.BrinetoResponse;
import com.brineto.gossip.receiver.PushDataDispatcher;
import com.brineto.gossip.receiver.PushListener;
import com.brineto.gossip.reuse.ReusingActivity;
import com.brineto.gossip.utils.Analytics;
import com.brineto.gossip.utils.DialogUtils;
import com.brineto.gossip.utils.Pref;
import com.brineto.gossip.utils.ResUtil;
import com.brineto.gossip.utils.ToastUtil;
import com.brineto.gossip.utils.UserUtil;
import com.brineto.gossip.utils.ViewUtil;

/**
 * Acts as its own click, focus, back-press and push listener, so onClick, onFocusChange,
 * onBackPressed and onMessage all act on the same session and views. onCreateView must run before
 * onActivityCreated, because loading the session draws into the list built there.
 */
public class Chat extends BaseFragment implements View.OnFocusChangeListener, ReusingActivity.onBackPressedCallback, PushListener {
    private View parent, actionBar, detailLayout;
    private TextView right;
    private ListView listview;
    private LayoutInflater inflater;
    private EditText newMessage;
    private FaceRelativeLayout face;
    private RelativeLayout faceView;
    private PmApi pmapi;
    /**
     * The conversation being shown. It is replaced whenever it is reloaded from the database or
     * parsed from a server response. It can be null after loadSession, until the first send
     * creates one.
     */
    private Session session;
    /**
     * Set once the session is known to be in the database, either found locally after init or
     * saved after the first successful send, so later sends skip session.save().
     */
    private boolean sessionSaved;
    /**
     * Read from the "directKZ" argument. When true, the keyboard is opened as soon as the session
     * starts loading.
     */
    private boolean isDirect2KZ;
    /**
     * Created lazily by the first showSession call; later calls only swap in the new session.
     */
    private ChatAdapter chatAdapter;
    private PopupWindow popupWindow;
    /**
     * Holds one boolean per user phone and is shared by every conversation. It decides the shield
     * label, the permission value sent with the send analytics, and whether shield blocks or
     * unblocks.
     */
    private Pref userBlock = Pref.get("user_block");

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept so that showSession and initPopupWindow can inflate later, after this method has
        // returned.
        this.inflater = inflater;
        parent = inflater.inflate(R.layout.chat, container, false);
        actionBar = parent.findViewById(R.id.actionbar);
        right = (TextView) parent.findViewById(R.id.right);
        newMessage = (EditText) parent.findViewById(R.id.et_sendmessage);
        newMessage.setOnFocusChangeListener(this);
        // Tapping the input goes to onClick's et_sendmessage case, which closes the face panel and
        // scrolls to the newest message.
        newMessage.setOnClickListener(this);
        ViewUtil.setChildOnClickListener(parent, new int[]{R.id.btn_send}, this);
        faceView = (RelativeLayout) parent.findViewById(R.id.ll_facechoose);
        face = (FaceRelativeLayout) parent.findViewById(R.id.FaceRelativeLayout);
        face.setHint(R.string.private_message_hint);
        listview = (ListView) parent.findViewById(R.id.list_view);
        listview.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Any change in scroll state, including the start of a drag, hides the keyboard so
                // the user can read the history.
                ViewUtil.hideKeyboard(newMessage);
            }
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
            });
        // Must run before the check below, because detailLayout is only assigned inside
        // initPopupWindow.
        initPopupWindow();
        if(getArguments()!=null && getArguments().getBoolean("from_detail_page", false)){
            // When the chat was opened from a detail page, the popup's detail entry is hidden,
            // since going back to that detail would repeat the page below.
            ViewUtil.goneView(detailLayout, false);
        }
        return parent;
    }


    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        L.i("focus new message edit ", hasFocus);
        if (hasFocus) {
            // Focus usually brings up the keyboard, which resizes the window, so the list is moved
            // to its last row to keep the newest message in view.
            listToButtom();
        }
    }

    /**
     * Selects the last row after a 300 ms delay, which gives the keyboard resize and any new
     * adapter data time to settle first. For example, with 12 rows it selects position 11. Nothing
     * happens while no adapter exists.
     */
    private void listToButtom() {
        listview.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (chatAdapter != null) {
                    listview.setSelection(chatAdapter.getCount() - 1);
                }
            }
        }, 300);
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);
        // Adjust-resize shrinks the layout above the keyboard, so the input bar and the list stay
        // visible while typing.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        if (getArguments() != null) {
            session = (Session) getArguments().getSerializable("session_id");
            isDirect2KZ = getArguments().getBoolean("directKZ", false);
        }
        // Without a session there is nothing to show, so the fragment closes.
        if (session==null) {
            finish();
        } else {
            // Positive nid values are regular conversations: the right action opens the popup menu
            // through the chat_more icon. Other values get the news title with a clear action on
            // the right.
            if (session.nid > 0) {
                setCustomActionBarText(parent, ResUtil.getString(R.string.private_message), R.drawable.back, 0);
                ViewUtil.setRightDrawable(right, R.drawable.chat_more);
            } else {
                setCustomActionBarText(parent, ResUtil.getString(R.string.news_kezhuo), R.drawable.back, R.string.clear);
            }
            // Registers for pushed messages only after a session exists; onDestroy removes the
            // registration.
            PushDataDispatcher.setPushListener(this);
            // pmapi must exist before loadSession, because loadSession may call initSession, which
            // uses it.
            pmapi = new PmApi();
            loadSession();

            if (isDirect2KZ) {
                ViewUtil.showKeyboard(newMessage);
            }
        }
    }
    @Override
    public void onDestroy(){
        super.onDestroy();
        // Clears the listener so that pushes stop reaching this fragment once it is destroyed.
        PushDataDispatcher.setPushListener(null);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.left:
                onBackPressed();
                break;
            case R.id.title:
                ViewUtil.scrollToTop(listview);
                break;
            case R.id.right:
                try {
                    // An nid of -1 marks the session whose right action is clear. Clearing deletes
                    // each stored message and empties both the adapter and the in-memory list. Any
                    // other nid opens the popup under the action bar, unless it is already
                    // showing.
                    if (session.nid == -1) {
                        DialogUtils.ConfirmCallback callback = new DialogUtils.BaseConfirmCallback(){
                            @Override
                            public void onPositive(DialogInterface dialog) {
                                super.onPositive(dialog);
                                if (session.pmList!=null) {
                                    for (Message ms : session.pmList) {
                                        ms.delete();
                                    }
                                    // The adapter is cleared before the list so that the view and
                                    // the session agree once the dialog closes.
                                    chatAdapter.clear();
                                    session.pmList.clear();
                                    Analytics.onEvent(getActivity(),"secretary_clear_message");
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
                        DialogUtils.showConfirm(getActivity(), null, ResUtil.getString(R.string.sure_clear), callback);
                    } else {
                        if (popupWindow != null && !popupWindow.isShowing()){
                            if (actionBar != null) {
                                popupWindow.showAsDropDown(actionBar);
                                Analytics.onEvent(getActivity(),"pri_click_more");
                            }
                        }
                    }

                } catch (Exception e){
                }
                break;
            case R.id.et_sendmessage:
                listToButtom();
                // Tapping the input while the face panel is open closes it and resets the face
                // button, so the keyboard and the panel are not both shown.
                ViewUtil.goneView(faceView, false);
                face.changeFaceBtnStatus(false);
                break;
            case R.id.btn_send:
                sendMessage();
                break;
            default:
                super.onClick(v);
        }

    }

    /**
     * Sends the typed text. Empty text does nothing. If the session has no usable nid or cid yet
     * (for example it was set to null in loadSession), it first calls init with nid -1 and floor
     * 0, takes the returned session, and then sends. If that init fails, the dialog is dismissed
     * and the fragment closes.
     */
    private void sendMessage() {
        final String message = ViewUtil.getTextViewText(parent, R.id.et_sendmessage);
        if (!TextUtils.isEmpty(message)) {

            Analytics.onEvent(getActivity(),"pri_click_send_text");
            showProgress(null, null);
            // All three checks are needed: nid 0 or an empty cid means the server conversation
            // does not exist yet.
            if (session != null && session.nid != 0 && !TextUtils.isEmpty(session.cid)) {
                send(String.valueOf(session.nid), session.cid, message);
            } else {
                initSession(-1, 0, new BaseBrinetoListener() {
                    @Override
                    public void onRequestSucceed(Request<BrinetoResponse> request, BrinetoResponse data) {
                        super.onRequestSucceed(request, data);
                        session = GsonHelper.fromJson(data.data, Session.class);
                        send(String.valueOf(session.nid), session.cid, message);
                    }

                    @Override
                    public void onRequestFailed(Request<BrinetoResponse> request, BrinetoResponse data) {
                        super.onRequestFailed(request, data);
                        dismissProgressDialog();
                        finish();
                    }

                    @Override
                    public void onError(Request<BrinetoResponse> request, DescribableException error) {
                        super.onError(request, error);
                        dismissProgressDialog();
                        finish();
                    }
                });
            }
        }
    }

    /**
     * Posts the message and reports the outcome to analytics. The event type is "secretary" when
     * nid is -1 and "message" otherwise, and permission is "yes" when the stored block flag for
     * this phone is true. On success, the server's reply is parsed into a Message, stored,
     * appended and shown, and the input is cleared.
     */
    private void send(String nid, String cid, String message) {
        pmapi.send(nid, cid, message, new BaseBrinetoListener(this){
            @Override
            public void onRequestSucceed(Request<BrinetoResponse> request, BrinetoResponse data) {
                super.onRequestSucceed(request, data);
                if (session.nid == -1) {
                    if (userBlock.getBoolean(UserUtil.getUserPhone(), false)){
                        Analytics.onEvent(getActivity(), "pri_click_send_reply", new StrPair("state", "success"), new StrPair("type", "secretary"), new StrPair("permission", "yes"));
                    } else {
                        Analytics.onEvent(getActivity(), "pri_click_send_reply", new StrPair("state", "success"), new StrPair("type", "secretary"), new StrPair("permission", "no"));
                    }
                } else {
                    if (userBlock.getBoolean(UserUtil.getUserPhone(), false)){
                        Analytics.onEvent(getActivity(), "pri_click_send_reply", new StrPair("state", "success"), new StrPair("type", "message"), new StrPair("permission", "yes"));
                    } else {
                        Analytics.onEvent(getActivity(), "pri_click_send_reply", new StrPair("state", "success"), new StrPair("type", "message"), new StrPair("permission", "no"));
                    }
                }
                Message m = GsonHelper.fromJson(data.data, Message.class);
                // The message gets the session's cid, so that it is saved under this conversation
                // and matched later by onMessage and Session.loadFromDatabase.
                m.cid = session.cid;
                // userBlock is keyed by the user's phone, and true means blocked. This writes an
                // explicit false only when no true is stored.
                if (!userBlock.getBoolean(UserUtil.getUserPhone(), false)){
                    userBlock.put(UserUtil.getUserPhone(), false);
                }
                m.save();
                session.appendMessage(m);
                showSession();
                // The input is cleared only after success, so text that failed to send stays
                // available to resend.
                ViewUtil.setTextView(parent, R.id.et_sendmessage, null);
                if (!sessionSaved) {
                    session.save();  //保存秘书，密函
                    sessionSaved = true;
                }
            }

            @Override
            public void onRequestFailed(Request<BrinetoResponse> request, BrinetoResponse data) {
                super.onRequestFailed(request, data);
                if (session.nid == -1) {
                    if (userBlock.getBoolean(UserUtil.getUserPhone(), false)) {
                        Analytics.onEvent(getActivity(), "pri_click_send_reply", new StrPair("state", "fail"), new StrPair("type", "secretary"), new StrPair("permission", "yes"));
                    } else {
                        Analytics.onEvent(getActivity(), "pri_click_send_reply", new StrPair("state", "fail"), new StrPair("type", "secretary"), new StrPair("permission", "no"));
                    }
                } else {
                    if (userBlock.getBoolean(UserUtil.getUserPhone(), false)) {
                        Analytics.onEvent(getActivity(), "pri_click_send_reply", new StrPair("state", "fail"), new StrPair("type", "message"), new StrPair("permission", "yes"));
                    } else {
                        Analytics.onEvent(getActivity(), "pri_click_send_reply", new StrPair("state", "fail"), new StrPair("type", "message"), new StrPair("permission", "no"));
                    }
                }
            }

            @Override
            public void onError(Request<BrinetoResponse> request, DescribableException error) {
                super.onError(request, error);
                if (session.nid == -1) {
                    if (userBlock.getBoolean(UserUtil.getUserPhone(), false)){
                        Analytics.onEvent(getActivity(), "pri_click_send_reply", new StrPair("state", "fail"), new StrPair("type", "secretary"), new StrPair("permission", "yes"));
                    } else {
                        Analytics.onEvent(getActivity(), "pri_click_send_reply", new StrPair("state", "fail"), new StrPair("type", "secretary"), new StrPair("permission", "no"));
                    }
                } else {
                    if (userBlock.getBoolean(UserUtil.getUserPhone(), false)) {
                        Analytics.onEvent(getActivity(), "pri_click_send_reply", new StrPair("state", "fail"), new StrPair("type", "message"), new StrPair("permission", "yes"));
                    } else {
                        Analytics.onEvent(getActivity(), "pri_click_send_reply", new StrPair("state", "fail"), new StrPair("type", "message"), new StrPair("permission", "no"));
                    }
                }
            }
        });
    }

    /**
     * The first call builds the adapter and attaches it to the list; later calls reuse it through
     * swapData. Every call scrolls to the bottom afterwards.
     */
    private void showSession(){
        if (chatAdapter == null) {
            chatAdapter = new ChatAdapter(session, inflater, getActivity());
            listview.setAdapter(chatAdapter);
        } else {
            chatAdapter.swapData(session);
        }
        listToButtom();
    }

    /**
     * Resolves the session in one of three ways. A non-empty cid means it was stored before, so it
     * is read from the database. An nid of -1 with no messages and a null cid means no
     * conversation exists yet, so the list is shown with a null session and one is created on the
     * first send. Anything else asks the server through init with nid and toFloor, and the
     * fragment closes if that request fails.
     */
    private void loadSession(){
        if (!TextUtils.isEmpty(session.cid)) {
            session = Session.loadFromDatabase(session.cid);
            showSession();
        } else {
            if (session.nid == -1 && session.pmList == null && session.cid == null) {
                session = null;
                showSession();
            } else {
                initSession(session.nid, session.toFloor, new BaseBrinetoListener(this) {
                    @Override
                    public void onRequestFailed(Request<BrinetoResponse> request, BrinetoResponse data) {
                        super.onRequestFailed(request, data);
                        finish();
                    }

                    @Override
                    public void onRequestSucceed(Request<BrinetoResponse> request, BrinetoResponse data) {
                        super.onRequestSucceed(request, data);
                        session = GsonHelper.fromJson(data.data, Session.class);
                        // A local copy of the server's session wins because it holds the stored
                        // message history. Finding it also marks the session as saved, so send
                        // does not save it again.
                        Session local = Session.loadFromDatabase(session.cid);
                        if (local != null) {
                            session = local;
                            sessionSaved = true;
                        }
                        showSession();
                    }

                    @Override
                    public void onError(Request<BrinetoResponse> request, DescribableException error) {
                        super.onError(request, error);
                        finish();
                    }
                });
            }
        }
    }

    private void initSession(long nid, int toFloor, BaseApi.Listener<BrinetoResponse> listener){
        pmapi.init(nid, toFloor, listener);
    }


    /**
     * Only pushes whose cid matches the open conversation are handled. The session is reloaded
     * from the database, which implies the message is already stored there, and the last row is
     * selected at once, in addition to the delayed scroll done by showSession.
     */
    @Override
    public void onMessage(Message message) {
        if (session != null && TextUtils.equals(message.cid, session.cid)) {
            session = Session.loadFromDatabase(session.cid);
            showSession();
            listview.setSelection(chatAdapter.getCount() - 1);
            session.justUpdateSession();
        }
    }

    @Override
    public String getCid() {
        // Returns null while no session exists, for example after loadSession cleared it for a new
        // conversation.
        return session==null?null: session.cid;
    }

    @Override
    public void onResume(){
        super.onResume();
    }
    @Override
    public void onPause(){
        super.onPause();
        // Hides the keyboard so it does not stay open over whatever screen comes next.
        ViewUtil.hideKeyboard(newMessage);
    }
    /**
     * 显示popupwindow的初始化
     */
    private void initPopupWindow() {
        // The shield label is chosen once here from the stored flag. After that only the block and
        // unblock success handlers change it.
        final View v = inflater.inflate(R.layout.pm_select_bar,null);
        final TextView shield = (TextView) v.findViewById(R.id.pm_shield);

        if (userBlock.getBoolean(UserUtil.getUserPhone(), false)) {
            shield.setText(ResUtil.getString(R.string.pm_shield_unblock));
        } else {
            shield.setText(ResUtil.getString(R.string.pm_shield_block));
        }

        // A full-screen popup with a transparent background, set focusable and outside-touchable,
        // so a tap outside its content closes it.
        popupWindow = new PopupWindow(v, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        popupWindow.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        popupWindow.setFocusable(true);
        popupWindow.setTouchable(true);
        popupWindow.setOutsideTouchable(true);
        detailLayout = v.findViewById(R.id.detail_layout);
        // pm_popwindow_layout matches no case below, so a tap on it only reaches
        // dismissPopupWindow. Every entry closes the popup after starting its action, including
        // the dialogs.
        ViewUtil.setChildOnClickListener(v, new int[]{R.id.pm_detail, R.id.pm_shield, R.id.pm_report, R.id.pm_popwindow_layout}, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch (view.getId()) {
                    case R.id.pm_detail:
                        // Opens the feed only for a positive nid; no other nid has a detail page.
                        if (session.nid > 0) {
                            Analytics.onEvent(getActivity(), "pri_go_to_dtl");
                            NavHelper.openFeed(Chat.this, session.nid, 0, 1);
                        }
                        break;
                    case R.id.pm_report:
                        DialogUtils.ConfirmCallback callback = new DialogUtils.BaseConfirmCallback(){
                            @Override
                            public void onPositive(DialogInterface dialog) {
                                super.onPositive(dialog);
                                Analytics.onEvent(getActivity(), "pri_click_report");
                                // The toast is shown right after the request is started, without
                                // waiting for its result.
                                pmapi.report(session.cid, new BaseBrinetoListener() {
                                    @Override
                                    public void onRequestSucceed(Request<BrinetoResponse> request, BrinetoResponse data) {
                                        super.onRequestSucceed(request, data);
                                    }
                                });
                                ToastUtil.toast(getActivity(),ResUtil.getString(R.string.pm_report_toast));
                            }
                        };
                        DialogUtils.showDIYConfirm(getActivity(), null, getString(R.string.pm_report_question),callback,ResUtil.getString(R.string.pm_report_negative),ResUtil.getString(R.string.pm_report_positive));
                        break;
                    case R.id.pm_shield:
                        // Blocking asks for confirmation, while unblocking is sent directly. In
                        // both cases the stored flag and the label change only when the request
                        // succeeds, so a failed request leaves them unchanged.
                        if (!userBlock.getBoolean(UserUtil.getUserPhone(), false)){
                            callback = new DialogUtils.BaseConfirmCallback(){
                                @Override
                                public void onPositive(DialogInterface dialog) {
                                    super.onPositive(dialog);
                                    Analytics.onEvent(getActivity(), "pri_click_block");
                                    pmapi.block(session.cid, new BaseBrinetoListener() {
                                        @Override
                                        public void onRequestSucceed(Request<BrinetoResponse> request, BrinetoResponse data) {
                                            super.onRequestSucceed(request, data);
                                            ToastUtil.toast(getActivity(), ResUtil.getString(R.string.pm_shield_toast));
                                            shield.setText(ResUtil.getString(R.string.pm_shield_unblock));
                                            userBlock.put(UserUtil.getUserPhone(), true);
                                        }
                                    });
                                }
                            };
                            DialogUtils.showDIYConfirm(getActivity(), null, ResUtil.getString(R.string.pm_shield_notify), callback, ResUtil.getString(R.string.pm_shield_negative),ResUtil.getString(R.string.pm_shield_positive));
                        } else {
                            Analytics.onEvent(getActivity(), "pri_click_cancel_block");
                            pmapi.unblock(session.cid, new BaseBrinetoListener() {
                                @Override
                                public void onRequestSucceed(Request<BrinetoResponse> request, BrinetoResponse data) {
                                    super.onRequestSucceed(request, data);
                                    ToastUtil.toast(getActivity(), ResUtil.getString(R.string.pm_unshield_toast));
                                    shield.setText(ResUtil.getString(R.string.pm_shield_block));
                                    userBlock.put(UserUtil.getUserPhone(), false);
                                }
                            });
                        }
                        break;
                }
                dismissPopupWindow();
            }
        });
    }
    private void dismissPopupWindow(){
        if (popupWindow != null && popupWindow.isShowing()){
            popupWindow.dismiss();
        }
    }

    /**
     * 返回键的监听
     */
    @Override
    public boolean onBackPressed() {
        // An empty input closes the screen at once. Otherwise the user confirms before the typed
        // text is discarded. Both paths return true.
        if (newMessage.getText().toString().isEmpty()){
            ViewUtil.hideKeyboard(newMessage);
            finish();
        } else {
            DialogUtils.ConfirmCallback callback = new DialogUtils.BaseConfirmCallback(){
                @Override
                public void onPositive(DialogInterface dialog) {
                    super.onPositive(dialog);
                    finish();
                }
            };
            DialogUtils.showConfirm(getActivity(), ResUtil.getString(R.string.close), ResUtil.getString(R.string.close_sure),  callback);
        }
        return true;
    }
}
