/*
 * Abstract list fragment that fills a CustomListView with News pages fetched by a subclass's
 * loadData. onRefresh resets the page counter and asks for the first page, and onLoadMore
 * continues from the adapter's start values. A shared listener either replaces or appends the
 * adapter's rows, enables or disables load-more, and switches between the loading, list, empty and
 * failure views. The noInit flag is set once the list has shown data; after that, empty results
 * only toast and failures leave the list alone. When scrolling stops, only rows whose top lies
 * within a third of the display height of the list's top get setShowDanmu(true).
 */
package com.brineto.gossip.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.android.volley.Request;
import com.google.gson.JsonArray;
import com.google.gson.reflect.TypeToken;
import com.brineto.gossip.R;
import com.brineto.gossip.adapter.FeedsAdapter;
import com.brineto.gossip.exception.DescribableException;
import com.brineto.gossip.helper.GsonHelper;
import com.brineto.gossip.helper.QueryHelper;
import com.brineto.gossip.model.News;
import com.brineto.gossip.netapi.FeedApi;
import com.brineto.gossip.netapi.request.BaseBrinetoListener;
import com.brineto.gossip.netapi.request.BrinetoResponse;
import com.brineto.gossip.reuse.ReusingActivityHelper;
import com.brineto.gossip.ui.Guide;
import com.brineto.gossip.utils.App;
import com.brineto.gossip.utils.Pref;
import com.brineto.gossip.utils.ResUtil;
import com.brineto.gossip.utils.SystemUtil;
import com.brineto.gossip.utils.ToastUtil;
import com.brineto.gossip.utils.ViewUtil;
import com.brineto.gossip.widget.listvews.CustomListView;

import java.util.List;

public abstract class BaseFeedsFragment extends BaseFragment implements
        CustomListView.OnRefreshListener, CustomListView.OnLoadMoreListener,
        AdapterView.OnItemClickListener {
    protected CustomListView customListView;

    /**
     * Counts page responses since onRefresh last set it to 0, and is passed as the page argument
     * of the next load-more request.
     */
    protected int currentPage;

    protected FeedsAdapter adapter;
    /**
     * True when the last idle scroll was at the top of the list or left the previously recorded
     * row range; false when it settled inside that range.
     */
    protected boolean scrollChange;

    protected View parent;

    /**
     * Set once a response leaves more than one item in the adapter. Afterwards showEmpty only
     * toasts and showLoadFailed returns early, so an existing list is never swapped for the empty
     * view.
     */
    protected boolean noInit;

    /**
     * Visible row range recorded by the last idle scroll that set scrollChange to true.
     */
    protected int firstVisibleRow;
    protected int lastVisibleRow;

    /**
     * Vertical window for setShowDanmu, set in onCreateView to plus and minus a third of the
     * display height. For example, a 1920-pixel display gives 640 and -640 through integer
     * division.
     */
    protected int MAX_SHOW_Y;
    protected int MIN_SHOW_Y;

    /**
     * Looked up lazily from parent by showLoading, showEmpty, getEmptyView or showLoadFailed the
     * first time one of them needs it.
     */
    private View loading;
    private View empty;

    public ListView getListView() {
        return customListView;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated root is kept in parent because network callbacks and the show methods find
        // child views through it later.
        parent = inflater.inflate(R.layout.fragment_friendfeed, container, false);

        WindowManager wm = (WindowManager) App.get().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        Point size = new Point();
        display.getSize(size);
        // Rows whose top falls strictly between MIN_SHOW_Y and MAX_SHOW_Y are the ones shown with
        // danmu on.
        MIN_SHOW_Y = -size.y / 3;
        MAX_SHOW_Y = size.y / 3;

        customListView = (CustomListView) parent.findViewById(R.id.list_view);
        customListView.setOnRefreshListener(this);
        customListView.setOnLoadListener(this);
        customListView.setOnItemClickListener(this);

        // An adapter that already exists on this fragment instance is reused when the view is
        // recreated, so its rows survive and the check below skips a new refresh.
        if (adapter == null) {
            adapter = new FeedsAdapter(this, inflater);
        }
        customListView.setAdapter(adapter);

        customListView.setCustomOnScrollListener(new CustomListView.CustomListViewOnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Runs only once scrolling stops: first decide whether the visible range moved,
                // then re-evaluate every visible row.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    // Staying inside the recorded range (and not at the top) leaves scrollChange
                    // false, otherwise the new range is recorded. For example, with 3..8 recorded,
                    // a view of 4..7 gives false, while 5..10 gives true and records 5..10.
                    if (customListView.getFirstVisiblePosition() != 0
                            && (customListView.getFirstVisiblePosition() >= firstVisibleRow && customListView
                            .getLastVisiblePosition() <= lastVisibleRow)) {
                        scrollChange = false;
                    } else {
                        scrollChange = true;
                        firstVisibleRow = customListView.getFirstVisiblePosition();
                        lastVisibleRow = customListView.getLastVisiblePosition();
                    }

                    // position 0 is the list header, so adapter indexes are shifted by one
                    for (int i = customListView.getFirstVisiblePosition(); i <= customListView
                            .getLastVisiblePosition(); i++) {
                        // Position 0 is skipped and i - 1 turns a list position into an adapter
                        // index.
                        if (i != 0) {
                            if (adapter.isNormalNews(i - 1)) {
                                // getChildAt takes an index among the visible children, which is
                                // why the first visible position is subtracted.
                                View v = customListView.getChildAt(i - customListView.getFirstVisiblePosition());
                                // Binding the row with the flag off yields its current top. If
                                // that top is strictly inside MIN_SHOW_Y..MAX_SHOW_Y, the row is
                                // bound again with the flag on. With bounds of -640..640, a row at
                                // top 700 stays off and one at 200 is turned on.
                                adapter.setShowDanmu(false);
                                int top = adapter.getView(i - 1, v, customListView).getTop();
                                if (top < MAX_SHOW_Y && top > MIN_SHOW_Y) {
                                    adapter.setShowDanmu(true);
                                    adapter.getView(i - 1, v, customListView);
                                }
                            }
                        }
                    }
                } else {
                    // Any non-idle state, whether a touch scroll or a fling, turns the flag off
                    // for rows bound during the motion.
                    adapter.setShowDanmu(false);
                }

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {
                // lastVisibleItemPosition moves only after a jump of more than one row, so small
                // moves add up. Starting from 10, reaching 11 sends nothing, while reaching 12
                // sends what=14 and stores 12. Backward jumps send what=15 to handler 1 instead.
                if (firstVisibleItem - lastVisibleItemPosition > 1) {
                    if (App.get() != null && App.get().getmHandler(1) != null) {
                        App.get().getmHandler(1).sendEmptyMessage(14);
                    }
                } else if (lastVisibleItemPosition - firstVisibleItem > 1) {
                    if (App.get() != null && App.get().getmHandler(1) != null) {
                        App.get().getmHandler(1).sendEmptyMessage(15);
                    }
                } else {
                    return;
                }

                lastVisibleItemPosition = firstVisibleItem;
            }
        });

        // Fewer than two items counts as no content, the same threshold the response handlers use,
        // so the spinner is shown and a refresh starts.
        if (adapter.getCount() < 2) {
            showLoading();

            onRefresh();
        }

        return parent;
    }

    /**
     * Reference position for onScroll's jump detection; it starts at 0.
     */
    private int lastVisibleItemPosition;

    @Override
    public void onDestroy() {
        if (adapter != null) {
            adapter.stopAllDanmus();
        }
        super.onDestroy();
    }

    /**
     * Fixes the page size at 20 and supplies a listener that applies the result. The refresh flag
     * chooses between replacing and appending rows and picks which completion callback the list
     * receives.
     */
    protected void loadData(long nid, long t, long time, final int page, final boolean refresh) {
        loadData(nid, t, 20, time, page, new BaseBrinetoListener(this) {
            @Override
            public void onRequestSucceed(Request<BrinetoResponse> request, BrinetoResponse response) {
                super.onRequestSucceed(request, response);
                // Drops the response when no view was ever inflated or no response object arrived.
                if (null == parent || null == response) {
                    return;
                }
                // The page counter advances before any parsing, so a response later discarded by
                // the query check still counts as a page.
                currentPage++;
                JsonArray newsObj = response.data.getAsJsonObject().getAsJsonArray("news")
                        .getAsJsonArray();
                boolean isEnd = response.data.getAsJsonObject().get("isEnd").getAsBoolean();
                String queryParam = response.data.getAsJsonObject().get("q") == null ? null :
                        response.data.getAsJsonObject().get("q").getAsString();

                // A response whose non-empty q does not match QueryHelper is discarded, so only
                // results for the current query reach the list. An absent or empty q always
                // passes.
                if (!TextUtils.isEmpty(queryParam) && !QueryHelper.getInstance().match(queryParam)) {
                    return;
                }

                // The accepted q, possibly null, becomes the current query, and its time value is
                // posted to the title bar as what=11.
                QueryHelper.getInstance().setQueryParam(queryParam);
                sendMsg2ChangeTitleBarTitle(queryParam);

                List<News> listNews = GsonHelper.fromJson(newsObj, new TypeToken<List<News>>() {
                }.getType());
                // When parsing yields null, nothing below runs: neither the rows nor the views nor
                // the pull indicators change.
                if (null != listNews) {
                    // For NewsFeeds on a refresh, FeedApi.inc is called with the stored latest nid
                    // and rt, and the returned inc is posted as what=8 to handler 1. The arguments
                    // are read here, before the loop below overwrites them, so they still hold the
                    // values from before this response.
                    if (BaseFeedsFragment.this instanceof NewsFeeds) {
                        if (refresh) {
                            FeedApi api = new FeedApi();
                            api.inc(FeedsAdapter.getLatestNid(), FeedsAdapter.getLatestRt(), new BaseBrinetoListener() {
                                @Override
                                public void onRequestSucceed(Request<BrinetoResponse> request, BrinetoResponse response) {
                                    super.onRequestSucceed(request, response);
                                    int inc = response.data.getAsJsonObject().get("inc").getAsInt();
                                    if (App.get() != null && App.get().getmHandler(1) != null) {
                                        Message msg = Message.obtain();
                                        msg.what = 8;
                                        msg.obj = inc;
                                        App.get().getmHandler(1).sendMessage(msg);
                                    }
                                }
                            });
                        }
                    }

                    // Records the first item with a positive nid as the latest one for later inc
                    // calls. Items whose nid is 0 or below are skipped, and a response with only
                    // such items leaves the stored values unchanged.
                    if (!listNews.isEmpty() && (BaseFeedsFragment.this instanceof NewsFeeds)) {
                        if (refresh) {
                            for (News n : listNews) {
                                if (n.getNid() > 0) {
                                    FeedsAdapter.setLatestNid(n.getNid());
                                    FeedsAdapter.setLatestRt(n.getRt());
                                    break;
                                }
                            }
                        }
                    }

                    if (customListView == null) {
                        customListView = (CustomListView) parent.findViewById(R.id.list_view);
                    }
                    // Load-more stays enabled until the server reports isEnd.
                    customListView.setCanLoadMore(!isEnd);

                    int st = response.data.getAsJsonObject().get("st").getAsInt();
                    // A refresh stores st and replaces the adapter contents, while a load-more
                    // appends. Each path closes its own pull indicator.
                    if (refresh) {
                        adapter.setSt(st);
                        adapter.updateList(listNews);
                        customListView.onRefreshComplete();
                    } else {
                        adapter.addList(listNews, customListView);
                        customListView.onLoadMoreComplete();
                    }
                    // More than one item means there is content: the list is shown and noInit is
                    // set. Otherwise showEmpty shows the empty view, or only a toast once noInit
                    // is set.
                    if (adapter.getCount() > 1) {
                        showListView();

                        noInit = true;
                    } else {
                        showEmpty(ResUtil.getString(R.string.empty_text));
                    }
                }
            }

            @Override
            public void onRequestFailed(Request<BrinetoResponse> request, BrinetoResponse response) {
                super.onRequestFailed(request, response);
                // A response with a non-zero code closes the matching indicator. The failure view
                // appears only when the adapter is missing or has fewer than two items.
                if (refresh) {
                    customListView.onRefreshComplete();
                } else {
                    customListView.onLoadMoreComplete();
                }
                if (null == adapter || adapter.getCount() < 2) {
                    showLoadFailed();
                }
            }

            @Override
            public void onError(Request<BrinetoResponse> request, DescribableException e) {
                // The base class has already toasted the exception message; the rest mirrors the
                // failed-response path.
                super.onError(request, e);
                if (customListView == null) {
                    customListView = (CustomListView) parent.findViewById(R.id.list_view);
                }
                if (refresh) {
                    customListView.onRefreshComplete();
                } else {
                    customListView.onLoadMoreComplete();
                }
                if (null == adapter || adapter.getCount() < 2) {
                    showLoadFailed();
                }
            }
        });
    }

    /**
     * Subclasses build and send the actual request from these values and must deliver the outcome
     * to listener.
     */
    protected abstract void loadData(long nid, long t, int count, long time, int page,
                                     BaseBrinetoListener listener);

    @Override
    public void onLoadMore() {
        // Continues from the adapter's start nid, t and time, passing the current page count.
        loadData(adapter.getStartNid(), adapter.getStartT(), adapter.getStartTime(), currentPage, false);

        Guide.GuideHelper.showReplyGuide(this);
        // Once more than one page has loaded in NewsFeeds or HotFeeds, the publish guide is shown
        // on every load-more until its button calls Guide.GuideHelper.set("publish", true). The
        // flag is read from the guide_helper_pref preferences.
        if ((this instanceof NewsFeeds || this instanceof HotFeeds)
                && currentPage > 1) {
            SharedPreferences pref = Pref.get("guide_helper_pref");
            if (!pref.getBoolean("publish", false)) {
                final RelativeLayout guidePublishLayout = (RelativeLayout) parent
                        .findViewById(R.id.guide_publish);
                ViewUtil.showView(guidePublishLayout, false);
                parent.findViewById(R.id.get).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Guide.GuideHelper.set("publish", true);
                        ViewUtil.goneView(guidePublishLayout, false);
                    }
                });
            }
        }
    }

    @Override
    public void onRefresh() {
        // Resets paging and passes Long.MAX_VALUE for nid and t and the current time instead of
        // adapter values, so a refresh does not depend on what is already loaded.
        currentPage = 0;
        if (SystemUtil.isNetworkAvailable()) {
            loadData(Long.MAX_VALUE, Long.MAX_VALUE, System.currentTimeMillis(), currentPage, true);
        } else {
            // No request is sent when offline, so the indicator is closed here and the failure
            // view is shown (or nothing happens once noInit is set).
            ToastUtil.toastError(this, R.string.no_network);
            customListView.onRefreshComplete();
            showLoadFailed();
        }
    }

    /**
     * Only one of loading, list and empty is visible at a time; each show method hides the other
     * two.
     */
    protected void showLoading() {
        if (null == loading) {
            loading = parent.findViewById(R.id.loading);
        }

        ViewUtil.showView(loading, false);
        ViewUtil.goneView(customListView, false);
        ViewUtil.goneView(empty, false);
    }

    protected void showListView() {
        ViewUtil.showView(customListView, false);
        ViewUtil.goneView(loading, false);
        ViewUtil.goneView(empty, false);
    }

    protected void showEmpty(String text) {
        // Before the first successful load, the text goes into the empty view and tapping it
        // retries through onClick. Afterwards only a toast appears, so the list stays visible.
        if (noInit) {
            ToastUtil.toastError(this, text);
        } else {
            if (null == empty) {
                empty = parent.findViewById(R.id.empty);
            }

            ViewUtil.setTextView(empty, R.id.empty_text, text);
            ViewUtil.setChildOnClickListener(empty, R.id.empty_text, this);

            ViewUtil.showView(empty, false);
            ViewUtil.goneView(loading, false);
            ViewUtil.goneView(customListView, false);
        }
    }

    /**
     * Lets subclasses reach the empty view, resolving it from parent on first use.
     */
    protected View getEmptyView() {
        if (null == empty) {
            empty = parent.findViewById(R.id.empty);
        }
        return empty;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // List positions include row 0 before the adapter's items, so the adapter index is
        // position - 1. Only normal news opens FeedDetail, with request code 111 and the index so
        // the result can update that row.
        News news = (News) adapter.getItem(position - 1);

        if (adapter.isNormalNews(position - 1)) {
            Bundle args = new Bundle();
            args.putLong("nid", news.getNid());
            args.putString("newsfrom", news.getFrom());
            args.putInt("position", position - 1);
            startActivityForResult(ReusingActivityHelper.builder(this)
                    .setFragment(FeedDetail.class, args)
                    .build(), 111);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (data != null) {
            // Results from the detail screen either remove the row at the returned position
            // (skipped when it is missing or -1) or replace a row with the returned News.
            switch (resultCode) {
                case 19870813: // 删除新闻
                    int mPosition = data.getIntExtra("position", -1);
                    if (mPosition >= 0) {
                        adapter.removeNews(mPosition);
                    }
                    break;
                case 19870814:
                    News newNews = (News) data.getSerializableExtra("I am a news, hahaha!");
                    if (newNews != null) {
                        adapter.updateNews(newNews);
                    }
                    break;
            }
        }
    }

    /**
     * Reloads from the first page and jumps back to the top of the list.
     */
    public void update() {
        onRefresh();
        scrollToTop();
    }

    public void scrollToTop() {
        if (null != customListView) {
            customListView.setSelection(0);
        }
    }

    /**
     * Turns the query's time value into an int for the title-bar message.
     */
    private void sendMsg2ChangeTitleBarTitle(String queryParam) {
        sendMsg2ChangeTitleBarTitle(QueryHelper.getInstance().getQuery(queryParam, "time"));
    }

    private void sendMsg2ChangeTitleBarTitle(int timeTagNum) {
        if (App.get() != null && App.get().getmHandler(1) != null) {
            Message msg = Message.obtain();
            msg.obj = timeTagNum;
            msg.what = 11;
            App.get().getmHandler(1).sendMessage(msg);
        }
    }

    protected void showLoadFailed() {
        // Once data has been shown, a failure leaves the current list in place.
        if (noInit) {
            return;
        }

        if (null == empty) {
            empty = parent.findViewById(R.id.empty);
        }

        // Turns the empty view into a retry screen: error text, a reload action that shows the
        // spinner and refreshes, the guide line hidden and the no-network image.
        ViewUtil.setTextView(empty, R.id.empty_text, R.string.network_error);
        View empty_action = ViewUtil.setTextView(empty, R.id.empty_action, R.string.reload);
        empty_action.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLoading();
                onRefresh();
            }
        });
        ViewUtil.showView(empty_action, false);
        ViewUtil.goneView(empty.findViewById(R.id.guide_line), false);
        ImageView empty_image = (ImageView) empty.findViewById(R.id.empty_image);
        empty_image.setImageResource(R.drawable.no_network);

        ViewUtil.showView(empty, false);
        ViewUtil.goneView(loading, false);
        ViewUtil.goneView(customListView, false);
    }

    @Override
    public void onClick(View v) {
        // Tapping the empty text, wired up in showEmpty, retries. Any other id, such as the action
        // bar's left button, goes to BaseFragment.
        switch (v.getId()) {
            case R.id.empty_text: {
                showLoading();
                onRefresh();
            }
            break;
            default:
                super.onClick(v);
                break;
        }
    }
}
