/*
 * Runs the feed screen: a two-page ViewPager holding a newest-feeds page and a hot-feeds page, a
 * tab header above it, an action bar whose right icon opens a filter popup, and a Handler that
 * other code drives by message code. onCreateView finds the header views, builds the popup from
 * the scope, gender and time values stored in QueryHelper, fills the pager, and registers mHandler
 * in App handler slot 1. A filter choice stores the new value in QueryHelper, recolors the
 * options, logs it, and posts message 5 to slot 1, which lands back in mHandler and reloads both
 * pages. selectTab keeps currentPage in step with the pager, and the title double-tap reads it to
 * pick which page scrolls to the top. onDestroyView clears queued messages and frees slot 1 so a
 * later onCreateView can register again.
 */
package com.brineto.gossip.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.brineto.gossip.R;
import com.brineto.gossip.adapter.FeedFragmentPageAdapter;
import com.brineto.gossip.helper.QueryHelper;
import com.brineto.gossip.model.StrPair;
import com.brineto.gossip.ui.MainActivity;
import com.brineto.gossip.utils.Analytics;
import com.brineto.gossip.utils.App;
import com.brineto.gossip.utils.DialogUtils;
import com.brineto.gossip.utils.ResUtil;
import com.brineto.gossip.utils.ThreadPoolUtil;
import com.brineto.gossip.utils.UserUtil;
import com.brineto.gossip.utils.ViewUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Header, tab and banner clicks are routed to onClick below; ids it does not handle fall through
 * to BaseFragment.onClick.
 */
public class FeedPage extends BaseFragment {

    private ViewPager homeViewPager;
    private FeedFragmentPageAdapter homeViewPagerAdapter;

    /**
     * query4Time belongs to the popup, not the action bar, and selectTab shows it only while the
     * hot page is selected.
     */
    private View actionBar, query4Time;
    private TextView newText, hotText, sameSchool, sameCity, entireCountry, man, woman, allOfGender, oneDay, oneWeek, aMonth, allOfTime;
    private View newLine, hotLine;
    /**
     * Built once per view in initQueryPopupWindow and reused; onClick only shows it, and every
     * option path dismisses it through hiddenPopWindow.
     */
    private PopupWindow popupWindow;

    /**
     * The new-feeds dot. Message 2 shows it, message 8 hides it, and onPageSelected and the
     * new-tab click check whether it is visible before reloading page 0.
     */
    private View incPoint;
    private TextView feedNotify;
    private View parent;
    private AccelerateDecelerateInterpolator mSmoothInterpolator;

    //标题栏点击次数
    private static int count = 0;
    //第一次点击时的时间
    private static long firstClick = 0;

    /**
     * Pager index last passed to selectTab, where 0 is the newest page and 1 the hot page; the
     * title double-tap scrolls this page to the top.
     */
    private int currentPage;

    /**
     * Only onPageSelected does anything. It keeps the tab header and currentPageHelper matched to
     * the page the user swiped to.
     */
    class PageScrollListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrolled(int position, float positionOffset,
                                   int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int index){
            switch (index) {
                case 0:
                    currentPageHelper.setCurrentPage(2);
                    selectTab(index);
                    // When the user returns to page 0 while the dot is showing and the NewsFeeds
                    // list is already scrolled to its first row, page 0 is reloaded and the slot-0
                    // handler gets what=2 with obj false. The dot itself stays visible until a
                    // message 8 arrives.
                    if (incPoint.getVisibility() == View.VISIBLE && homeViewPagerAdapter.getItem(0) instanceof NewsFeeds && ((NewsFeeds) homeViewPagerAdapter.getItem(0)).getListView().getFirstVisiblePosition() == 0) {
                        homeViewPagerAdapter.update(0);
                        Message msg = new Message();
                        msg.what = 2;
                        msg.obj = false;
                        // Slot 0 may hold no handler; in that case the message is dropped without
                        // an error.
                        if (App.get() != null && App.get().getmHandler(0) != null) {
                            App.get().getmHandler(0).sendMessage(msg);
                        }
                    }
                    break;
                case 1:
                    currentPageHelper.setCurrentPage(3);
                    selectTab(index);
                    break;
            }

        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }

    };

    /**
     * Created with the no-argument constructor while the fragment is being constructed, so it runs
     * messages on that thread's Looper. Other components reach it through App slot 1, where
     * onCreateView registers it.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 2:
                    // 显示新动态红点
                    incPoint.setVisibility(View.VISIBLE);
                    break;
                case 8:
                    // 收到新动态数量
                    int newFeedCount = (Integer) msg.obj;
                    if (newFeedCount >= 0) {
                        if (newFeedCount > 0) {
                            ViewUtil.showView(parent.findViewById(R.id.new_feed_notify_layout), false);
                            // The banner is shown even when the fragment is detached; only setting
                            // its text waits for isAdded.
                            if (isAdded())
                                feedNotify.setText(ResUtil.getString(R.string.new_feed_notify, newFeedCount));
                            // The scheduled executor runs this task off the main thread, so it
                            // hands the hide back to the UI thread. It skips the hide when the
                            // fragment no longer has an activity.
                            ThreadPoolUtil.getInstance().scheduled().schedule(new Runnable() {
                                @Override
                                public void run() {
                                    Activity activity = getActivity();
                                    if (activity == null)
                                        return;
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            ViewUtil.goneView(parent.findViewById(R.id.new_feed_notify_layout), false);
                                        }
                                    });
                                }
                            }, 3, TimeUnit.SECONDS);
                        }
                        // This runs for zero as well as positive counts, so the dot clears even
                        // when there is nothing new to announce.
                        incPoint.setVisibility(View.INVISIBLE);
                        Message msg1 = Message.obtain();
                        msg1.what = 2;
                        msg1.obj = false;
                        if (App.get() != null && App.get().getmHandler(0) != null) {
                            App.get().getmHandler(0).sendMessage(msg1);
                        }
                    }
                    break;
                case 11:
                    // Codes 11 and 10 carry an Integer in obj. 11 sets the time label on the hot
                    // tab and 10 sets the scope title in the action bar.
                    changeTitleBarTitle((Integer) msg.obj);
                    break;
                case 10:
                    changeActionBarTitle((Integer) msg.obj);
                    break;
                case 9:
                    // Code 9 scrolls the page currently shown to the top and reloads only that
                    // page.
                    if (homeViewPager.getCurrentItem() == 0) {
                        homeViewPagerAdapter.scrollToTop(0);
                        homeViewPagerAdapter.update(0);
                    } else {
                        homeViewPagerAdapter.scrollToTop(1);
                        homeViewPagerAdapter.update(1);
                    }
                    break;
                case 5:
                    // Code 5 is what refreshFeeds posts after a filter change; it reloads both
                    // pages.
                    updateFeeds();
                    break;
                case 6:
                    // Code 6 jumps to the hot page. The adapter check keeps it from running before
                    // onCreateView has built the pager.
                    if (homeViewPagerAdapter != null) {
                        homeViewPager.setCurrentItem(1);
                        selectTab(1);
                    }
                    break;
                case 14:
                    // Code 14 hides the action bar over 1000 ms only if it is VISIBLE. Code 15
                    // shows it over 500 ms only if it is GONE, so an INVISIBLE bar is left as it
                    // is.
                    if (actionBar != null && actionBar.getVisibility() == View.VISIBLE) {
                        ViewUtil.goneView(actionBar, true, 1000);
                    }
                    break;
                case 15:
                    if (actionBar != null && actionBar.getVisibility() == View.GONE) {
                        ViewUtil.showView(actionBar, true, 500);
                    }
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The header views must be found before initQueryPopupWindow runs, because its title calls
        // use hotText and parent through changeTitleBarTitle and setCustomActionBar.
        parent = inflater.inflate(R.layout.feedpage, container, false);
        actionBar = parent.findViewById(R.id.actionbar);
        newText = (TextView) parent.findViewById(R.id.new_text);
        hotText = (TextView) parent.findViewById(R.id.hot_text);
        newLine = parent.findViewById(R.id.new_line);
        hotLine = parent.findViewById(R.id.hot_line);
        incPoint = parent.findViewById(R.id.inc_point);
        feedNotify = (TextView) parent.findViewById(R.id.new_feed_notify);

        // The two tabs and the new-feeds banner share this fragment's onClick.
        ViewUtil.setChildOnClickListener(parent, new int[]{R.id.new_layout, R.id.hot_layout, R.id.new_feed_notify_layout}, this);
        initQueryPopupWindow();

        homeViewPager = (ViewPager) parent.findViewById(R.id.viewpager);
        // After the fragment is recreated, the child FragmentManager already holds the restored
        // pages. Reusing that list keeps a second NewsFeeds and HotFeeds from being added. New
        // instances are built only when the manager holds none.
        FragmentManager fm = getChildFragmentManager();
        homeViewPagerAdapter = new FeedFragmentPageAdapter(fm);
        List<Fragment> fragments = fm.getFragments();
        if (fragments == null || fragments.isEmpty()) {
            fragments = new ArrayList<>();
            fragments.add(new NewsFeeds());
            fragments.add(new HotFeeds());
        }
        homeViewPagerAdapter.setFragments(fragments);
        homeViewPager.setAdapter(homeViewPagerAdapter);
        // The page listener is attached only later, so this first selection does not reach
        // onPageSelected, and selectTab is called directly.
        homeViewPager.setCurrentItem(0);
        selectTab(0);
        // With only two pages, a limit of 1 keeps both child fragments alive while the user
        // switches between them.
        homeViewPager.setOffscreenPageLimit(1);
        homeViewPager.setOnPageChangeListener(new PageScrollListener());
        homeViewPager.bringToFront();
        // Lets refreshFeeds and other senders reach mHandler through slot 1; onDestroyView undoes
        // this.
        App.get().setmHandler(mHandler, 1);

        // isOpenHot is a one-shot flag. It opens the hot page once and is then cleared, so a later
        // recreation opens on the newest page.
        if (UserUtil.isOpenHot) {
            homeViewPager.setCurrentItem(1);
            selectTab(1);
            UserUtil.isOpenHot = false;
        } else {
            homeViewPager.setCurrentItem(0);
            selectTab(0);
        }

        return parent;
    }

    private void initQueryPopupWindow(){
        // getActivity() must be non-null here, which holds during onCreateView.
        View popupView = ((LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.popupwindow_query, null);
        // A full-screen transparent, focusable window with outside touches enabled. Back or an
        // outside tap can close it, and a tap on pop_query_parent closes it through the listener's
        // default branch.
        popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popupWindow.setFocusable(true);
        popupWindow.setTouchable(true);
        popupWindow.setOutsideTouchable(true);
        query4Time = popupView.findViewById(R.id.query4time);
        sameCity = (TextView) popupView.findViewById(R.id.same_city);
        sameSchool = (TextView) popupView.findViewById(R.id.same_school);
        entireCountry = (TextView) popupView.findViewById(R.id.entire_country);
        man = (TextView) popupView.findViewById(R.id.man);
        woman = (TextView) popupView.findViewById(R.id.woman);
        allOfGender = (TextView) popupView.findViewById(R.id.all_of_gender);
        oneDay = (TextView) popupView.findViewById(R.id.one_day);
        oneWeek = (TextView) popupView.findViewById(R.id.one_week);
        aMonth = (TextView) popupView.findViewById(R.id.a_month);
        allOfTime = (TextView) popupView.findViewById(R.id.all_of_time);

        // The title calls run first, and changeActionBarTitle may show the entire-country title
        // for restricted users. The three switches below then recolor the options from the stored
        // values, so their colors are the ones left on screen.
        changeActionBarTitle(QueryHelper.getInstance().getQuery("scope"));
        changeTitleBarTitle(QueryHelper.getInstance().getQuery("time"));

        // Scope 0 is same school, 1 same city and 2 entire country. The default branch also
        // catches any value outside 1 and 2.
        switch (QueryHelper.getInstance().getQuery("scope")) {
            case 1:
                sameCity.setTextColor(ResUtil.getColor(R.color.ab));
                sameSchool.setTextColor(ResUtil.getColorStateList(R.color.query_color));
                entireCountry.setTextColor(ResUtil.getColorStateList(R.color.query_color));
                break;
            case 2:
                entireCountry.setTextColor(ResUtil.getColor(R.color.ab));
                sameSchool.setTextColor(ResUtil.getColorStateList(R.color.query_color));
                sameCity.setTextColor(ResUtil.getColorStateList(R.color.query_color));
                break;
            default:
                sameSchool.setTextColor(ResUtil.getColor(R.color.ab));
                sameCity.setTextColor(ResUtil.getColorStateList(R.color.query_color));
                entireCountry.setTextColor(ResUtil.getColorStateList(R.color.query_color));
        }
        // Gender 1 is man, 2 woman and 0 all; the default branch catches any other value.
        switch (QueryHelper.getInstance().getQuery("gender")) {
            case 1:
                man.setTextColor(ResUtil.getColor(R.color.ab));
                woman.setTextColor(ResUtil.getColorStateList(R.color.query_color));
                allOfGender.setTextColor(ResUtil.getColorStateList(R.color.query_color));
                break;
            case 2:
                woman.setTextColor(ResUtil.getColor(R.color.ab));
                man.setTextColor(ResUtil.getColorStateList(R.color.query_color));
                allOfGender.setTextColor(ResUtil.getColorStateList(R.color.query_color));
                break;
            default:
                allOfGender.setTextColor(ResUtil.getColor(R.color.ab));
                man.setTextColor(ResUtil.getColorStateList(R.color.query_color));
                woman.setTextColor(ResUtil.getColorStateList(R.color.query_color));
        }
        // Time 1 is one day, 2 one week, 3 a month and 0 all of time; the default branch catches
        // any other value.
        switch (QueryHelper.getInstance().getQuery("time")) {
            case 1:
                oneDay.setTextColor(ResUtil.getColor(R.color.ab));
                oneWeek.setTextColor(ResUtil.getColorStateList(R.color.query_color));
                aMonth.setTextColor(ResUtil.getColorStateList(R.color.query_color));
                allOfTime.setTextColor(ResUtil.getColorStateList(R.color.query_color));
                break;
            case 2:
                oneWeek.setTextColor(ResUtil.getColor(R.color.ab));
                oneDay.setTextColor(ResUtil.getColorStateList(R.color.query_color));
                aMonth.setTextColor(ResUtil.getColorStateList(R.color.query_color));
                allOfTime.setTextColor(ResUtil.getColorStateList(R.color.query_color));
                break;
            case 3:
                aMonth.setTextColor(ResUtil.getColor(R.color.ab));
                oneDay.setTextColor(ResUtil.getColorStateList(R.color.query_color));
                oneWeek.setTextColor(ResUtil.getColorStateList(R.color.query_color));
                allOfTime.setTextColor(ResUtil.getColorStateList(R.color.query_color));
                break;
            default:
                allOfTime.setTextColor(ResUtil.getColor(R.color.ab));
                oneDay.setTextColor(ResUtil.getColorStateList(R.color.query_color));
                oneWeek.setTextColor(ResUtil.getColorStateList(R.color.query_color));
                aMonth.setTextColor(ResUtil.getColorStateList(R.color.query_color));
        }
        // Each option follows the same steps. If it is already selected, the popup just closes.
        // Otherwise the value is stored in QueryHelper, the option colors are updated, the new
        // filter is logged, and the feeds are refreshed.
        ViewUtil.setChildOnClickListener(popupView, new int[]{R.id.same_city, R.id.same_school, R.id.entire_country, R.id.man, R.id.woman, R.id.all_of_gender, R.id.one_day, R.id.one_week, R.id.a_month, R.id.all_of_time, R.id.pop_query_parent}, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.same_school:
                        // 这些状态的用户不能按学校筛选
                        if (UserUtil.getUserStatus() == UserUtil.APPROVING || UserUtil.getUserStatus() == UserUtil.UNAPPROVED || UserUtil.getUserStatus() == UserUtil.NOT_DATA) {
                            DialogUtils.ConfirmCallback callback = new DialogUtils.BaseConfirmCallback() {
                                @Override
                                public void onPositive(DialogInterface dialog) {
                                    super.onPositive(dialog);
                                    hiddenPopWindow();
                                }
                            };
                            DialogUtils.showSingleConfirm(getActivity(), "提示", getString(R.string.not_same_school), callback);
                            return;
                        }
                        // Picking the scope already in use changes nothing and only closes the
                        // popup.
                        if (QueryHelper.getInstance().getQuery("scope") == 0) {
                            hiddenPopWindow();
                            return;
                        }
                        changeActionBarTitle(0);
                        QueryHelper.getInstance().setQueryParam("scope", 0, true);
                        sameSchool.setTextColor(ResUtil.getColor(R.color.ab));
                        sameCity.setTextColor(ResUtil.getColorStateList(R.color.query_color));
                        entireCountry.setTextColor(ResUtil.getColorStateList(R.color.query_color));
                        analyticsQuery();
                        // The reload goes through App slot 1 rather than calling updateFeeds
                        // directly, so nothing reloads if the slot holds no handler.
                        refreshFeeds();
                        break;
                    case R.id.same_city:
                        // 这些状态的用户不能按城市筛选
                        if (UserUtil.getUserStatus() == UserUtil.APPROVING || UserUtil.getUserStatus() == UserUtil.UNAPPROVED || UserUtil.getUserStatus() == UserUtil.NOT_DATA) {
                            DialogUtils.ConfirmCallback callback = new DialogUtils.BaseConfirmCallback() {
                                @Override
                                public void onPositive(DialogInterface dialog) {
                                    super.onPositive(dialog);
                                    hiddenPopWindow();
                                }
                            };
                            DialogUtils.showSingleConfirm(getActivity(), "提示", getString(R.string.not_same_school), callback);
                            return;
                        }
                        if (QueryHelper.getInstance().getQuery("scope") == 1) {
                            hiddenPopWindow();
                            return;
                        }
                        changeActionBarTitle(1);
                        QueryHelper.getInstance().setQueryParam("scope", 1, true);
                        sameCity.setTextColor(ResUtil.getColor(R.color.ab));
                        sameSchool.setTextColor(ResUtil.getColorStateList(R.color.query_color));
                        entireCountry.setTextColor(ResUtil.getColorStateList(R.color.query_color));
                        analyticsQuery();
                        refreshFeeds();
                        break;
                    case R.id.entire_country:
                        // Entire country needs no status check, since changeActionBarTitle already
                        // limits restricted users to that scope.
                        if (QueryHelper.getInstance().getQuery("scope") == 2) {
                            hiddenPopWindow();
                            return;
                        }
                        changeActionBarTitle(2);
                        QueryHelper.getInstance().setQueryParam("scope", 2, true);
                        entireCountry.setTextColor(ResUtil.getColor(R.color.ab));
                        sameSchool.setTextColor(ResUtil.getColorStateList(R.color.query_color));
                        sameCity.setTextColor(ResUtil.getColorStateList(R.color.query_color));
                        analyticsQuery();
                        refreshFeeds();
                        break;
                    // Gender choices change no title; only the popup colors and the stored value
                    // move.
                    case R.id.man:
                        if (QueryHelper.getInstance().getQuery("gender") == 1) {
                            hiddenPopWindow();
                            return;
                        }
                        QueryHelper.getInstance().setQueryParam("gender", 1, true);
                        man.setTextColor(ResUtil.getColor(R.color.ab));
                        woman.setTextColor(ResUtil.getColorStateList(R.color.query_color));
                        allOfGender.setTextColor(ResUtil.getColorStateList(R.color.query_color));
                        analyticsQuery();
                        refreshFeeds();
                        break;
                    case R.id.woman:
                        if (QueryHelper.getInstance().getQuery("gender") == 2) {
                            hiddenPopWindow();
                            return;
                        }
                        QueryHelper.getInstance().setQueryParam("gender", 2, true);
                        woman.setTextColor(ResUtil.getColor(R.color.ab));
                        man.setTextColor(ResUtil.getColorStateList(R.color.query_color));
                        allOfGender.setTextColor(ResUtil.getColorStateList(R.color.query_color));
                        analyticsQuery();
                        refreshFeeds();
                        break;
                    case R.id.all_of_gender:
                        if (QueryHelper.getInstance().getQuery("gender") == 0) {
                            hiddenPopWindow();
                            return;
                        }
                        QueryHelper.getInstance().setQueryParam("gender", 0, true);
                        allOfGender.setTextColor(ResUtil.getColor(R.color.ab));
                        man.setTextColor(ResUtil.getColorStateList(R.color.query_color));
                        woman.setTextColor(ResUtil.getColorStateList(R.color.query_color));
                        analyticsQuery();
                        refreshFeeds();
                        break;
                    case R.id.one_day:
                        if (QueryHelper.getInstance().getQuery("time") == 1) {
                            hiddenPopWindow();
                            return;
                        }
                        // Time choices also relabel the hot tab through changeTitleBarTitle.
                        QueryHelper.getInstance().setQueryParam("time", 1, true);
                        changeTitleBarTitle(1);
                        oneDay.setTextColor(ResUtil.getColor(R.color.ab));
                        oneWeek.setTextColor(ResUtil.getColorStateList(R.color.query_color));
                        aMonth.setTextColor(ResUtil.getColorStateList(R.color.query_color));
                        allOfTime.setTextColor(ResUtil.getColorStateList(R.color.query_color));
                        analyticsQuery();
                        refreshFeeds();
                        break;
                    case R.id.one_week:
                        if (QueryHelper.getInstance().getQuery("time") == 2) {
                            hiddenPopWindow();
                            return;
                        }
                        QueryHelper.getInstance().setQueryParam("time", 2, true);
                        changeTitleBarTitle(2);
                        oneWeek.setTextColor(ResUtil.getColor(R.color.ab));
                        oneDay.setTextColor(ResUtil.getColorStateList(R.color.query_color));
                        aMonth.setTextColor(ResUtil.getColorStateList(R.color.query_color));
                        allOfTime.setTextColor(ResUtil.getColorStateList(R.color.query_color));
                        analyticsQuery();
                        refreshFeeds();
                        break;
                    case R.id.a_month:
                        if (QueryHelper.getInstance().getQuery("time") == 3) {
                            hiddenPopWindow();
                            return;
                        }
                        QueryHelper.getInstance().setQueryParam("time", 3, true);
                        changeTitleBarTitle(3);
                        aMonth.setTextColor(ResUtil.getColor(R.color.ab));
                        oneDay.setTextColor(ResUtil.getColorStateList(R.color.query_color));
                        oneWeek.setTextColor(ResUtil.getColorStateList(R.color.query_color));
                        allOfTime.setTextColor(ResUtil.getColorStateList(R.color.query_color));
                        analyticsQuery();
                        refreshFeeds();
                        break;
                    case R.id.all_of_time:
                        if (QueryHelper.getInstance().getQuery("time") == 0) {
                            hiddenPopWindow();
                            return;
                        }
                        QueryHelper.getInstance().setQueryParam("time", 0, true);
                        changeTitleBarTitle(0);
                        allOfTime.setTextColor(ResUtil.getColor(R.color.ab));
                        oneDay.setTextColor(ResUtil.getColorStateList(R.color.query_color));
                        oneWeek.setTextColor(ResUtil.getColorStateList(R.color.query_color));
                        aMonth.setTextColor(ResUtil.getColorStateList(R.color.query_color));
                        analyticsQuery();
                        refreshFeeds();
                        break;
                    default:
                        // Covers pop_query_parent, so a tap on the popup background closes it.
                        hiddenPopWindow();
                        break;
                }
                // Reached by every branch that ends with break, so each new choice closes the
                // popup. Branches that already closed it make this call a no-op, because
                // hiddenPopWindow checks isShowing.
                hiddenPopWindow();
            }
        });
    }

    /**
     * Posts code 5 to whatever handler is in slot 1, normally this fragment's mHandler, which then
     * calls updateFeeds.
     */
    private void refreshFeeds() {
        if (App.get() != null && App.get().getmHandler(1) != null) {
            App.get().getmHandler(1).sendEmptyMessage(5);
        }
    }

    /**
     * Safe to call repeatedly: it only dismisses a window that exists and is showing.
     */
    public void hiddenPopWindow() {
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.left:
                break;
            case R.id.title:
                // 如果第一次点击距离现在大于0.5秒,说明不是双击,重置所有数值
                if (firstClick != 0 && System.currentTimeMillis() - firstClick > 500) {
                    count = 0;
                }
                count++;
                if (count == 1) {
                    firstClick = System.currentTimeMillis();
                } else if (count == 2) {
                    long secondClick = System.currentTimeMillis();
                    // 如果第一次点击距离第二次点击时间小于0.5秒,说明是双击事件触发
                    if (secondClick - firstClick < 500) {
                        Analytics.onEvent(getActivity(), "main_double_click");
                        if (homeViewPagerAdapter != null)
                            homeViewPagerAdapter.scrollToTop(currentPage);
                    }
                    count = 0;
                    firstClick = 0;
                }
                break;
            // Opens the filter popup below the action bar. The null checks cover clicks that
            // arrive before the views exist, and a popup already showing is not shown again.
            case R.id.right:
                if (popupWindow == null || actionBar == null)
                    return;
                if (!popupWindow.isShowing()) {
                    Analytics.onEvent(getActivity(), "main_click_filter", new StrPair("state", UserUtil.getUserStatusString()));
                    popupWindow.showAsDropDown(actionBar);
                }
                break;
            case R.id.new_layout:
                selectTab(0);
                // Reloads page 0 only while the dot is visible and the user is either on page 0
                // already or on the hot page with the NewsFeeds list at its first row. The slot-0
                // handler is told with what=2 and obj false, and page 0 is reloaded and scrolled
                // to the top.
                if (incPoint.getVisibility() == View.VISIBLE && ((homeViewPager.getCurrentItem() == 1 && homeViewPagerAdapter.getItem(0) instanceof NewsFeeds && ((NewsFeeds) homeViewPagerAdapter.getItem(0)).getListView().getFirstVisiblePosition() == 0) || homeViewPager.getCurrentItem() == 0)) {
                    Message msg = Message.obtain();
                    msg.what = 2;
                    msg.obj = false;
                    if (App.get() != null && App.get().getmHandler(0) != null) {
                        App.get().getmHandler(0).sendMessage(msg);
                    }
                    homeViewPagerAdapter.update(0);
                    homeViewPagerAdapter.scrollToTop(0);
                }
                homeViewPager.setCurrentItem(0);
                // A feedsInc above zero is logged as a renewal click and anything else as a normal
                // click.
                if (MainActivity.feedsInc > 0) {
                    Analytics.onEvent(getActivity(), "main_click_new_tab", new StrPair("state", "renewal"));
                } else {
                    Analytics.onEvent(getActivity(), "main_click_new_tab", new StrPair("state", "normal"));
                }
                break;
            case R.id.hot_layout:
                homeViewPager.setCurrentItem(1);
                selectTab(1);
                break;
            case R.id.new_feed_notify_layout:
                // Lets a tap hide the banner before its 3-second timer does; the timer still runs
                // later on the hidden view.
                ViewUtil.goneView(parent.findViewById(R.id.new_feed_notify_layout), false);
                break;
            default:
                super.onClick(v);
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results are handed to every child fragment in the child manager; nothing happens when
        // that list is null or empty.
        if (getChildFragmentManager() != null && getChildFragmentManager().getFragments() != null && !getChildFragmentManager().getFragments().isEmpty()) {
            for (Fragment fragment : getChildFragmentManager().getFragments()) {
                fragment.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    private void selectTab(int index) {
        // currentPage is stored before the null guard, so the double-tap target is right even if
        // this runs before the header views are found. An index other than 0 or 1 changes only
        // currentPage.
        currentPage = index;
        if (newText == null || newLine == null || hotText == null || hotLine == null)
            return;
        switch (index) {
            case 0:
                // The time-filter row in the popup is hidden on the newest page and shown on the
                // hot page.
                ViewUtil.goneView(query4Time, false);
                newText.setTextColor(ResUtil.getColor(R.color.ab));
                newLine.setBackgroundResource(R.color.ab);
                hotText.setTextColor(ResUtil.getColor(R.color.text_black_3));
                hotLine.setBackgroundResource(android.R.color.transparent);
                break;
            case 1:
                ViewUtil.showView(query4Time, false);
                hotText.setTextColor(ResUtil.getColor(R.color.ab));
                hotLine.setBackgroundResource(R.color.ab);
                newText.setTextColor(ResUtil.getColor(R.color.text_black_3));
                newLine.setBackgroundResource(android.R.color.transparent);
                break;
        }

    }

    /**
     * Sets the hot tab label from the time code and highlights the matching time option. It needs
     * hotText and the popup views to exist, and does nothing while the fragment is detached. Code
     * 0 and any unknown code show all of time.
     */
    private void changeTitleBarTitle(int code) {
        if (isAdded())
            switch (code) {
                case 1:
                    hotText.setText(ResUtil.getString(R.string.daily_hottest));
                    oneDay.setTextColor(ResUtil.getColor(R.color.ab));
                    allOfTime.setTextColor(ResUtil.getColorStateList(R.color.query_color));
                    oneWeek.setTextColor(ResUtil.getColorStateList(R.color.query_color));
                    aMonth.setTextColor(ResUtil.getColorStateList(R.color.query_color));
                    break;
                case 2:
                    hotText.setText(ResUtil.getString(R.string.hot_week));
                    oneWeek.setTextColor(ResUtil.getColor(R.color.ab));
                    oneDay.setTextColor(ResUtil.getColorStateList(R.color.query_color));
                    allOfTime.setTextColor(ResUtil.getColorStateList(R.color.query_color));
                    aMonth.setTextColor(ResUtil.getColorStateList(R.color.query_color));
                    break;
                case 3:
                    hotText.setText(ResUtil.getString(R.string.hot_month));
                    aMonth.setTextColor(ResUtil.getColor(R.color.ab));
                    oneDay.setTextColor(ResUtil.getColorStateList(R.color.query_color));
                    oneWeek.setTextColor(ResUtil.getColorStateList(R.color.query_color));
                    allOfTime.setTextColor(ResUtil.getColorStateList(R.color.query_color));
                    break;
                default:
                    hotText.setText(ResUtil.getString(R.string.hot_all_of_time));
                    allOfTime.setTextColor(ResUtil.getColor(R.color.ab));
                    oneDay.setTextColor(ResUtil.getColorStateList(R.color.query_color));
                    oneWeek.setTextColor(ResUtil.getColorStateList(R.color.query_color));
                    aMonth.setTextColor(ResUtil.getColorStateList(R.color.query_color));
                    break;
            }
    }

    private void changeActionBarTitle(int code) {
        // 这些状态的用户只能看全国
        if (UserUtil.getUserStatus() == UserUtil.APPROVING || UserUtil.getUserStatus() == UserUtil.UNAPPROVED || UserUtil.getUserStatus() == UserUtil.NOT_DATA) {
            // Only the displayed title and colors are forced to entire country; the scope stored
            // in QueryHelper is not changed.
            code = 2;
        }
        if (isAdded())
            switch (code) {
                case 1:
                    setCustomActionBar(ResUtil.getString(R.string.same_city), 0, R.drawable.filter);
                    sameCity.setTextColor(ResUtil.getColor(R.color.ab));
                    sameSchool.setTextColor(ResUtil.getColorStateList(R.color.query_color));
                    entireCountry.setTextColor(ResUtil.getColorStateList(R.color.query_color));
                    break;
                case 2:
                    setCustomActionBar(ResUtil.getString(R.string.entire_country), 0, R.drawable.filter);
                    entireCountry.setTextColor(ResUtil.getColor(R.color.ab));
                    sameCity.setTextColor(ResUtil.getColorStateList(R.color.query_color));
                    sameSchool.setTextColor(ResUtil.getColorStateList(R.color.query_color));
                    break;
                default:
                    setCustomActionBar(ResUtil.getString(R.string.same_school), 0, R.drawable.filter);
                    sameSchool.setTextColor(ResUtil.getColor(R.color.ab));
                    sameCity.setTextColor(ResUtil.getColorStateList(R.color.query_color));
                    entireCountry.setTextColor(ResUtil.getColorStateList(R.color.query_color));
                    break;
            }
    }

    /**
     * Writes the title text and binds left, title and right to this fragment's onClick. An icon id
     * of 0 clears that image, and every scope title here passes 0 for left, so the left icon is
     * always blank.
     */
    protected void setCustomActionBar(String title, int left, int right) {
        ViewUtil.setTextView(parent, R.id.title, title);
        ViewUtil.setChildOnClickListener(parent, new int[]{R.id.left, R.id.title, R.id.right}, this);
        ImageView iv = (ImageView) parent.findViewById(R.id.left);
        if (left != 0) {
            iv.setImageResource(left);
        } else {
            iv.setImageBitmap(null);
        }
        iv = (ImageView) parent.findViewById(R.id.right);
        if (right != 0) {
            iv.setImageResource(right);
        } else {
            iv.setImageBitmap(null);
        }
    }

    private void analyticsQuery() {
        // Called after setQueryParam in each branch, so it logs the newly stored scope, gender and
        // time.
        Analytics.onEvent(getActivity(), "main_filter_state"
                , new StrPair("range", String.valueOf(QueryHelper.getInstance().getQuery("scope")))
                , new StrPair("sex", String.valueOf(QueryHelper.getInstance().getQuery("gender")))
                , new StrPair("time", String.valueOf(QueryHelper.getInstance().getQuery("time")) )
        );
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs after any setCurrentPage from onPageSelected, so on resume this value replaces the
        // page-specific one.
        currentPageHelper.setCurrentPage(7);
    }

    public void updateFeeds() {
        // Needs homeViewPagerAdapter, so it only works after onCreateView; message 5 is its usual
        // caller.
        homeViewPagerAdapter.update(0);
        homeViewPagerAdapter.update(1);
    }

    @Override
    public void onDestroyView() {
        if (mHandler != null) {
            // Drops queued messages so that none of them touches this fragment's views after they
            // are destroyed, and frees slot 1 if it still holds this handler; onCreateView
            // registers it again.
            mHandler.removeCallbacksAndMessages(null);
            if (App.get() != null && App.get().getmHandler(1) == mHandler)
                App.get().setmHandler(null, 1);
        } else {
            if (App.get() != null && App.get().getmHandler(1) != null)
                App.get().getmHandler(1).removeCallbacksAndMessages(null);
        }
        // The handler cleanup runs before the superclass tears the view down.
        super.onDestroyView();
    }
}
