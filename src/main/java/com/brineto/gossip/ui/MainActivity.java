/*
 * Hosts the four bottom tabs as fragments that are created on first use and then hidden or shown.
 * It drives the publish flow: the popup leads to album (105) or camera (106, then crop 107), and
 * each path ends in CreateNew (109). On every resume it refreshes three badges: the profile badge
 * from local state, and unread messages and new feeds from server requests. Its handler sits in
 * App slot 0 and handles messages 1, 2, 7, 12 and 13. It reaches FeedPage through the handler in
 * App slot 1, sending 2, 6 and 9.
 */
package com.brineto.gossip.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.android.volley.Request;
import com.baidu.android.pushservice.PushConstants;
import com.baidu.android.pushservice.PushManager;
import com.brineto.gossip.R;
import com.brineto.gossip.adapter.FeedsAdapter;
import com.brineto.gossip.fragment.CheckIdentity;
import com.brineto.gossip.fragment.CreateNew;
import com.brineto.gossip.fragment.Discover;
import com.brineto.gossip.fragment.FeedPage;
import com.brineto.gossip.fragment.Feedback;
import com.brineto.gossip.fragment.ImageCrop;
import com.brineto.gossip.fragment.ImageList;
import com.brineto.gossip.fragment.MessageList;
import com.brineto.gossip.fragment.Profile;
import com.brineto.gossip.fragment.Settings;
import com.brineto.gossip.helper.BaiduLocateHelper;
import com.brineto.gossip.helper.GsonHelper;
import com.brineto.gossip.helper.ProfileHelper;
import com.brineto.gossip.helper.QueryHelper;
import com.brineto.gossip.helper.UpdateHelper;
import com.brineto.gossip.model.StrPair;
import com.brineto.gossip.netapi.FeedApi;
import com.brineto.gossip.netapi.MsgApi;
import com.brineto.gossip.netapi.request.BaseBrinetoListener;
import com.brineto.gossip.netapi.request.BrinetoResponse;
import com.brineto.gossip.receiver.PushDataDispatcher;
import com.brineto.gossip.reuse.ReusingActivityHelper;
import com.brineto.gossip.utils.Analytics;
import com.brineto.gossip.utils.App;
import com.brineto.gossip.utils.DialogUtils;
import com.brineto.gossip.utils.Pref;
import com.brineto.gossip.utils.ResUtil;
import com.brineto.gossip.utils.SystemUtil;
import com.brineto.gossip.utils.UserUtil;
import com.brineto.gossip.utils.ViewUtil;
import com.brineto.gossip.utils.WeakHandler;

import java.io.File;

/**
 * Main screen: tabs 0 FeedPage, 1 Discover, 2 MessageList, 3 Settings, the publish popup in the
 * middle, and badges for new feeds, unread messages and an unfinished profile. Its handler sits in
 * App slot 0.
 */
public class MainActivity extends BaseActivity implements WeakHandler.IHandler,
        UpdateHelper.OnVersionChecked {

    /**
     * New feeds found by the last check on resume; 0 once the home page showed them.
     */
    public static int feedsInc = 0;

    /**
     * TABS and PAGES are parallel arrays: index i of each is tab i, and TAG_PAGE + i tags that
     * page's fragment, so all three must keep the same order.
     */
    private static final int[] TABS = {R.id.main, R.id.discover, R.id.message, R.id.my};
    private static final Class<?>[] PAGES = {FeedPage.class, Discover.class, MessageList.class, Settings.class};
    private static final String TAG_PAGE = "main_page_";

    /**
     * A WeakHandler wrapping this activity, registered as App slot 0 so that messages posted there
     * reach handleMessage.
     */
    private Handler handler;
    /**
     * Saved under "tab" in onSaveInstanceState and restored in onCreate. onClick reads it to tell
     * a repeat tap on home from a tab switch.
     */
    private int currentTab;
    /**
     * Created once in onCreate. showCreateNew shows it, and it is dismissed by a backdrop tap, by
     * any result from CreateNew (109) and in onDestroy.
     */
    private PopupWindow pCreateNewWindow;
    /**
     * A fixed file in the external cache. Each camera shot overwrites it, and its path is handed
     * to ImageCrop.
     */
    private File takePhotoFile;
    /**
     * Topic the publish popup was opened for (message 13), or null.
     */
    private String popTagName;
    /**
     * Read only when popTagName is not null.
     */
    private long popTagId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Pages draw their own bars. The feed filter must be loaded before FeedPage builds its
        // views.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        QueryHelper.getInstance().init();
        super.onCreate(savedInstanceState);
        // Returning here skips the layout, the handler and the push setup. onDestroy still runs,
        // which is why it checks handler for null before touching App slot 0.
        if (handleLogout(getIntent())) {
            return;
        }
        setContentView(R.layout.activity_main);
        // Removed again in onDestroy.
        App.get().activities.add(this);
        // College, province name and the province list for the pages that read them (MoreCollege).
        ProfileHelper.init();
        handler = new WeakHandler(this);
        // onDestroy clears slot 0 only while it still holds this handler, so a newer MainActivity
        // that took the slot keeps it.
        App.get().setmHandler(handler, 0);
        // The push service binds this device (BaiduPushReceiver.onBind); a fix gives requests "loc".
        PushManager.startWork(getApplicationContext(), PushConstants.LOGIN_TYPE_API_KEY, getString(
                SystemUtil.isRelease() ? R.string.baidu_push_production_key : R.string.baidu_push_test_key));
        BaiduLocateHelper.initForCommonParamters();
        takePhotoFile = new File(App.get().getExternalCacheDir(), "take_photo_image.jpg");
        // One listener (this) serves all five nav buttons. onClick maps four of them to tabs and
        // issue to the popup.
        ViewUtil.setChildOnClickListener(findViewById(R.id.nav_buttons),
                new int[]{R.id.main, R.id.discover, R.id.issue, R.id.message, R.id.my}, this);
        initCreateNewPopupWindow();
        // A fresh start opens home (0). A recreated activity reopens the saved tab, falling back
        // to 0 if the key is missing.
        setTabPage(savedInstanceState == null ? 0 : savedInstanceState.getInt("tab", 0));
        // Runs after the first page is added, so the launching intent's push data is dispatched to
        // a screen that already has a page.
        PushDataDispatcher.handleDispatch(this, getIntent());
        UpdateHelper.checkUpdate(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stores the new intent so that later getIntent calls return it instead of the launching
        // one.
        setIntent(intent);
        if (!handleLogout(intent)) {
            PushDataDispatcher.handleDispatch(this, intent);
        }
    }

    /**
     * Code 102 (UserUtil.logout): back to the logged-out start screen.
     */
    private boolean handleLogout(Intent intent) {
        // A missing "code" extra reads as 0, so only an explicit 102 logs out.
        if (intent == null || intent.getIntExtra("code", 0) != 102) {
            return false;
        }
        // Welcome is started before finish, so the task is not left without a screen.
        startActivity(new Intent(this, Welcome.class));
        finish();
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        Analytics.onResume(this);
        // The badge calls are repeated on every resume because the profile state, unread count and
        // feed count may all have changed while the user was away.
        showMyNotify();
        loadUnread();
        checkNewFeeds();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Analytics.onPause(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("tab", currentTab);
    }

    @Override
    protected void onDestroy() {
        // The slot is left alone when another instance has already replaced it with its own
        // handler.
        if (handler != null && App.get().getmHandler(0) == handler) {
            App.get().setmHandler(null, 0);
        }
        App.get().activities.remove(this);
        // A popup still showing as the activity dies would leak its window.
        if (pCreateNewWindow != null && pCreateNewWindow.isShowing()) {
            pCreateNewWindow.dismiss();
        }
        super.onDestroy();
    }

    /**
     * 0 home, 1 discover, 2 messages, 3 mine. Pages are created on first use and kept.
     */
    public void setTabPage(int tab) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // Example: tab 2 while pages 0 and 2 exist hides 0 and shows 2. Pages 1 and 3 are skipped
        // because they were never created.
        for (int i = 0; i < TABS.length; i++) {
            Fragment page = fm.findFragmentByTag(TAG_PAGE + i);
            // Marks only the chosen tab button as selected, so the bar always matches the visible
            // page.
            findViewById(TABS[i]).setSelected(i == tab);
            if (i == tab) {
                if (page == null) {
                    // The page is created without arguments and attached under its tag, so later
                    // calls and a recreated activity can find it again.
                    ft.add(R.id.realtabcontent, Fragment.instantiate(this, PAGES[i].getName()), TAG_PAGE + i);
                } else {
                    ft.show(page);
                }
            } else if (page != null) {
                ft.hide(page);
            }
        }
        // Pushes can arrive after the state was saved.
        ft.commitAllowingStateLoss();
        // Updated right away although the commit runs later, so onClick and onSaveInstanceState
        // see the new tab at once.
        currentTab = tab;
    }

    /**
     * Also picks the sub page; on home, subPage 1 is the hot page of FeedPage.
     */
    public void setTabPage(int tab, int subPage) {
        setTabPage(tab);
        if (tab == 0 && subPage == 1) {
            Fragment feedPage = getSupportFragmentManager().findFragmentByTag(TAG_PAGE + 0);
            Handler feedHandler = App.get().getmHandler(1);
            // Message 6 is sent only when FeedPage exists, has its views and has registered slot
            // 1. In every other case the flag below is set instead.
            if (feedPage != null && feedPage.getView() != null && feedHandler != null) {
                feedHandler.sendEmptyMessage(6);
            } else {
                // FeedPage opens on the hot page when it builds its views.
                UserUtil.isOpenHot = true;
            }
        }
    }

    /**
     * Checks for a new version now, not only once a day.
     */
    public void checkUpdate() {
        UpdateHelper.checkUpdate(this, true);
    }

    @Override
    public void onNewVersion(UpdateHelper.Version vs, boolean isForce) {
        UpdateHelper.showNewVersion(this, vs, isForce);
    }

    /**
     * No new version needs no reaction here.
     */
    @Override
    public void onNoNewVersion() {
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.main:
                // Tapping the current home tab scrolls the feed to the top and reloads it.
                if (currentTab == 0 && App.get().getmHandler(1) != null) {
                    // Message 9 needs FeedPage's handler in slot 1. Without it, even a tap on the
                    // current home tab falls back to setTabPage(0).
                    App.get().getmHandler(1).sendEmptyMessage(9);
                } else {
                    setTabPage(0);
                }
                break;
            case R.id.discover:
                setTabPage(1);
                break;
            case R.id.message:
                setTabPage(2);
                break;
            case R.id.my:
                setTabPage(3);
                break;
            case R.id.issue:
                // The middle button passes no topic, which also clears any topic left from an
                // earlier message 13.
                showCreateNew(null, 0);
                break;
            default:
                super.onClick(v);
        }
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 1:
                loadUnread();
                break;
            case 2:
                // obj false: the new feeds were seen.
                if (Boolean.FALSE.equals(msg.obj)) {
                    // Only an explicit false resets the count and hides the home badge. true, null
                    // or any other obj leaves both as they are.
                    feedsInc = 0;
                    ViewUtil.goneView(findViewById(R.id.main_notify_count), false);
                }
                break;
            case 7:
                showMyNotify();
                break;
            case 12:
                // Message 12 opens Feedback with no arguments.
                startActivity(ReusingActivityHelper.builder(this).setFragment(Feedback.class, null).build());
                break;
            case 13:
                // Message 13 carries the topic name in "content" and its id in "tagId". A missing
                // tagId reads as 0.
                showCreateNew(msg.getData().getString("content"), msg.getData().getLong("tagId"));
                break;
        }
    }

    /**
     * The mine badge shows while the profile needs the user (status 2, 3 or 4) and Settings has not
     * opened it since the last change ("my_count_setting" keyed by phone).
     */
    private void showMyNotify() {
        int status = UserUtil.getUserStatus();
        // With the default of false, a phone never recorded here shows the badge whenever its
        // status qualifies.
        boolean seen = Pref.get("my_count_setting").getBoolean(UserUtil.getUserPhone(), false);
        // This range test assumes APPROVED_OR_LOCATION_SUCCEED through APPROVING are the
        // consecutive statuses 2 to 4. Example: status 3 not yet seen shows the badge, while
        // status 1 hides it.
        if (status >= UserUtil.APPROVED_OR_LOCATION_SUCCEED && status <= UserUtil.APPROVING && !seen) {
            ViewUtil.showView(findViewById(R.id.my_notify_count), false);
        } else {
            ViewUtil.goneView(findViewById(R.id.my_notify_count), false);
        }
    }

    private void loadUnread() {
        new MsgApi().unread(new BaseBrinetoListener() {
            @Override
            public void onRequestSucceed(Request<BrinetoResponse> request, BrinetoResponse data) {
                super.onRequestSucceed(request, data);
                // The count is read as {size}, like /msg/urSize.
                int size = data.data != null && data.data.isJsonObject()
                        ? GsonHelper.getInt(data.data.getAsJsonObject(), "size", 0) : 0;
                TextView count = (TextView) findViewById(R.id.message_notify_count);
                if (size > 0) {
                    count.setText(String.valueOf(size));
                    ViewUtil.showView(count, false);
                } else {
                    ViewUtil.goneView(count, false);
                }
            }
        });
    }

    /**
     * Asks how many feeds arrived after the newest one the home page loaded; more than 0 shows
     * the home badge and FeedPage's dot (message 2).
     */
    private void checkNewFeeds() {
        // Long.MAX_VALUE as the latest nid skips the request, since there is no newest loaded feed
        // to count from.
        if (FeedsAdapter.getLatestNid() == Long.MAX_VALUE) {
            return;
        }
        new FeedApi().inc(FeedsAdapter.getLatestNid(), FeedsAdapter.getLatestRt(), new BaseBrinetoListener() {
            @Override
            public void onRequestSucceed(Request<BrinetoResponse> request, BrinetoResponse data) {
                super.onRequestSucceed(request, data);
                // Each check overwrites feedsInc. A result of 0 does not hide a badge that is
                // already showing; only message 2 with false does that.
                feedsInc = GsonHelper.getInt(data.data.getAsJsonObject(), "inc", 0);
                if (feedsInc > 0) {
                    ViewUtil.showView(findViewById(R.id.main_notify_count), false);
                    if (App.get().getmHandler(1) != null) {
                        // FeedPage is told only when its handler is registered in slot 1.
                        // Otherwise only the tab badge shows the new feeds.
                        App.get().getmHandler(1).sendEmptyMessage(2);
                    }
                }
            }
        });
    }

    private void initCreateNewPopupWindow() {
        View cnLayout = getLayoutInflater().inflate(R.layout.create_new_popup_window, null);
        // The popup covers the whole screen. Being focusable lets it receive Back, and outside
        // touches reach it.
        pCreateNewWindow = new PopupWindow(cnLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        pCreateNewWindow.setFocusable(true);
        pCreateNewWindow.setTouchable(true);
        pCreateNewWindow.setOutsideTouchable(true);
        pCreateNewWindow.setBackgroundDrawable(null);
        // cn_control and the backdrop cn_popwindow_layout fall to the default branch and close the
        // popup.
        ViewUtil.setChildOnClickListener(cnLayout,
                new int[]{R.id.cn_album, R.id.cn_photo, R.id.cn_text, R.id.cn_control, R.id.cn_popwindow_layout},
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        switch (view.getId()) {
                            case R.id.cn_album:
                                Analytics.onEvent(MainActivity.this, "pub_method_click_picture");
                                // ImageList answers 105 with "cropImagePath", handled in
                                // onActivityResult.
                                startActivityForResult(ReusingActivityHelper.builder(MainActivity.this)
                                        .setFragment(ImageList.class, null).build(), 105);
                                break;
                            case R.id.cn_photo:
                                Analytics.onEvent(MainActivity.this, "pub_method_click_camera");
                                Intent take = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                // With EXTRA_OUTPUT the camera writes straight into takePhotoFile,
                                // so onActivityResult checks that the file exists instead of
                                // reading the result data.
                                take.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(takePhotoFile));
                                startActivityForResult(take, 106);
                                break;
                            case R.id.cn_text:
                                Analytics.onEvent(MainActivity.this, "pub_method_click_text");
                                // Text mode: no image url is passed.
                                openCreateNew(false, null);
                                break;
                            default:
                                dismissCreateNew();
                                break;
                        }
                    }
                });
    }

    /**
     * Status 1 gets the publish popup (for the given topic when tagName is set); status 2 is asked
     * to complete the profile, 3 and 4 to verify the college; others get nothing.
     */
    private void showCreateNew(String tagName, long tagId) {
        // The topic is stored before the status check, so that openCreateNew, reached later from
        // the popup, attaches it.
        popTagName = tagName;
        popTagId = tagId;
        switch (UserUtil.getUserStatus()) {
            case UserUtil.NORMAL_USER:
                // A second request while the popup is showing is ignored.
                if (!pCreateNewWindow.isShowing()) {
                    View anchor = findViewById(R.id.realtabcontent);
                    pCreateNewWindow.showAtLocation(anchor, Gravity.CENTER, 0, 0);
                }
                break;
            case UserUtil.APPROVED_OR_LOCATION_SUCCEED:
                // The status-2 user gets a confirm dialog whose positive button opens Profile to
                // complete the profile.
                DialogUtils.showConfirm(this, "需完善院系", ResUtil.getString(R.string.complete_sure),
                        new DialogUtils.BaseConfirmCallback() {
                            @Override
                            public void onPositive(DialogInterface dialog) {
                                super.onPositive(dialog);
                                startActivity(ReusingActivityHelper.builder(MainActivity.this)
                                        .setFragment(Profile.class, new Bundle()).build());
                            }
                        });
                break;
            case UserUtil.UNAPPROVED:
            // Both the unverified and the pending status get the same prompt, which opens
            // CheckIdentity.
            case UserUtil.APPROVING:
                DialogUtils.showConfirm(this, "尚未验证学校", ResUtil.getString(R.string.verify_college_create_new_sure),
                        new DialogUtils.BaseConfirmCallback() {
                            @Override
                            public void onPositive(DialogInterface dialog) {
                                super.onPositive(dialog);
                                startActivity(ReusingActivityHelper.builder(MainActivity.this)
                                        .setFragment(CheckIdentity.class, new Bundle()).build());
                            }
                        });
                break;
        }
    }

    private void dismissCreateNew() {
        if (pCreateNewWindow != null && pCreateNewWindow.isShowing()) {
            pCreateNewWindow.dismiss();
        }
    }

    /**
     * CreateNew with the picked image (url) or in text mode, tied to the popup's topic if any.
     */
    private void openCreateNew(boolean isImageFeed, String url) {
        Bundle args = new Bundle();
        // These argument keys ("isImageFeed", "url", "tagIds", "tagName") are the ones this method
        // hands to CreateNew.
        args.putBoolean("isImageFeed", isImageFeed);
        if (isImageFeed) {
            args.putString("url", url);
        }
        if (popTagName != null) {
            args.putLong("tagIds", popTagId);
            args.putString("tagName", popTagName);
        }
        // Any result for 109 closes the popup, even a cancelled post.
        startActivityForResult(ReusingActivityHelper.builder(this).setFragment(CreateNew.class, args).build(), 109);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results of the pages' own requests are routed to them by the support library.
        super.onActivityResult(requestCode, resultCode, data);
        // Only 105, 106, 107 and 109 are acted on here. Other codes stop after super.
        switch (requestCode) {
            case 105:
            case 107:
                // Album (105) and cropper (107) both return "cropImagePath".
                if (resultCode == RESULT_OK && data != null && data.hasExtra("cropImagePath")) {
                    openCreateNew(true, data.getStringExtra("cropImagePath"));
                }
                break;
            case 106:
                // A successful shot goes on to ImageCrop. Its 107 result then follows the same
                // path as an album pick.
                if (resultCode == RESULT_OK && takePhotoFile.exists()) {
                    Analytics.onEvent(this, "pic_choose_pic", new StrPair("type", "take_photo"));
                    Bundle args = new Bundle();
                    args.putString("url", takePhotoFile.getAbsolutePath());
                    startActivityForResult(ReusingActivityHelper.builder(this)
                            .setFragment(ImageCrop.class, args).build(), 107);
                }
                break;
            case 109:
                // The popup is closed whether CreateNew posted or was cancelled.
                dismissCreateNew();
                break;
        }
    }
}
