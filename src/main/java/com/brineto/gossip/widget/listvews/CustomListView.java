/*
 * Drives pull-to-refresh with a four-value state machine. Dragging moves between DONE,
 * PULL_TO_REFRESH and RELEASE_TO_REFRESH; releasing in RELEASE_TO_REFRESH enters REFRESHING and
 * calls the refresh listener, and onRefreshComplete returns to DONE. updateHeader and updateFooter
 * redraw the header and footer from the current fields after every relevant change. The view
 * registers itself as the list's scroll listener to trigger automatic loading, so callers supply
 * their own through setCustomOnScrollListener. A pull is ignored while more items are loading, and
 * a load is refused while refreshing.
 */
package com.brineto.gossip.widget.listvews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.brineto.gossip.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * ListView with a pull-to-refresh header (always exactly one header row, so item positions are
 * adapter index + 1) and a load-more footer that loads on reaching the end (auto load, on by
 * default) or on tap. Scroll events are forwarded to the CustomListViewOnScrollListener.
 */
public class CustomListView extends ListView implements AbsListView.OnScrollListener {

    public interface OnRefreshListener {
        void onRefresh();
    }

    public interface OnLoadMoreListener {
        void onLoadMore();
    }

    public interface CustomListViewOnScrollListener extends AbsListView.OnScrollListener {
    }

    /**
     * DONE hides the header, the two pull states follow the drag, and REFRESHING keeps the header
     * fully shown until onRefreshComplete.
     */
    private static final int DONE = 0, PULL_TO_REFRESH = 1, RELEASE_TO_REFRESH = 2, REFRESHING = 3;
    /** The header moves a third of the finger's distance. */
    private static final int RATIO = 3;

    private View headView, arrow, progress;
    private TextView tips, lastUpdated;
    private int headHeight;
    private View footView, loadingView;
    private TextView loadMoreText;

    private int state = DONE;
    /**
     * True while the current gesture began at, or has reached, the top of the list, so its
     * vertical movement counts as a pull. startY is the y where that happened.
     */
    private boolean recording;
    private int startY;
    private boolean loadingMore;
    /**
     * Set when the scroll state leaves idle and cleared when it triggers a load, so automatic
     * loading fires at most once until the next scroll begins, and never on list changes made
     * without scrolling.
     */
    private boolean userScrolled;
    /**
     * canLoadMore starts false, so the footer shows nothing until setCanLoadMore(true) is called
     * and a load listener is set.
     */
    private boolean canRefresh = true, canLoadMore, autoLoadMore = true;

    private OnRefreshListener refreshListener;
    private OnLoadMoreListener loadMoreListener;
    private CustomListViewOnScrollListener scrollListener;

    public CustomListView(Context context) {
        super(context);
        init(context);
    }

    public CustomListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CustomListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        headView = inflater.inflate(R.layout.head, this, false);
        arrow = headView.findViewById(R.id.head_arrowImageView);
        progress = headView.findViewById(R.id.head_progressBar);
        tips = (TextView) headView.findViewById(R.id.head_tipsTextView);
        lastUpdated = (TextView) headView.findViewById(R.id.head_lastUpdatedTextView);
        // The header has not been laid out yet, so it is measured unconstrained to learn the
        // height used to hide it behind a negative top padding.
        headView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        headHeight = headView.getMeasuredHeight();
        addHeaderView(headView, null, false);
        updateHeader();

        footView = inflater.inflate(R.layout.listfooter_more, this, false);
        loadMoreText = (TextView) footView.findViewById(R.id.load_more);
        loadingView = footView.findViewById(R.id.progress_bar_parent);
        footView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                startLoadMore();
            }
        });
        addFooterView(footView, null, false);
        updateFooter();
        // Registered on the superclass directly; forwarding to scrollListener happens in onScroll
        // and onScrollStateChanged.
        super.setOnScrollListener(this);
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        refreshListener = listener;
    }

    public void setOnLoadListener(OnLoadMoreListener listener) {
        loadMoreListener = listener;
        updateFooter();
    }

    public void setCustomOnScrollListener(CustomListViewOnScrollListener listener) {
        scrollListener = listener;
    }

    public void setCanRefresh(boolean canRefresh) {
        this.canRefresh = canRefresh;
    }

    public void setCanLoadMore(boolean canLoadMore) {
        this.canLoadMore = canLoadMore;
        updateFooter();
    }

    public void setAutoLoadMore(boolean autoLoadMore) {
        this.autoLoadMore = autoLoadMore;
        updateFooter();
    }

    /** Hides the refresh header and records the update time. */
    public void onRefreshComplete() {
        state = DONE;
        String time = new SimpleDateFormat("MM-dd HH:mm", Locale.getDefault()).format(new Date());
        lastUpdated.setText(getResources().getString(R.string.p2refresh_refresh_lasttime, time));
        lastUpdated.setVisibility(VISIBLE);
        updateHeader();
    }

    public void onLoadMoreComplete() {
        loadingMore = false;
        updateFooter();
    }

    private void startLoadMore() {
        // Refuses a second load while one is running, and any load during a refresh. Both a footer
        // tap and reaching the end come through here.
        if (canLoadMore && loadMoreListener != null && !loadingMore && state != REFRESHING) {
            loadingMore = true;
            updateFooter();
            loadMoreListener.onLoadMore();
        }
    }

    private void updateHeader() {
        arrow.setVisibility(state == REFRESHING ? GONE : VISIBLE);
        arrow.setRotation(state == RELEASE_TO_REFRESH ? 180 : 0);
        progress.setVisibility(state == REFRESHING ? VISIBLE : GONE);
        tips.setText(state == RELEASE_TO_REFRESH ? R.string.p2refresh_release_refresh
                : state == REFRESHING ? R.string.p2refresh_doing_head_refresh : R.string.p2refresh_pull_to_refresh);
        // The pull states get their padding in onTouchEvent from the drag distance, so only
        // REFRESHING and DONE fix it here: fully shown, or shifted up by the header's own height.
        if (state == REFRESHING) {
            headView.setPadding(0, 0, 0, 0);
        } else if (state == DONE) {
            headView.setPadding(0, -headHeight, 0, 0);
        }
    }

    /** The footer takes no room unless loading more is possible. */
    private void updateFooter() {
        boolean show = canLoadMore && loadMoreListener != null;
        loadingView.setVisibility(show && loadingMore ? VISIBLE : GONE);
        loadMoreText.setVisibility(show && !loadingMore ? VISIBLE : GONE);
        loadMoreText.setText(autoLoadMore ? R.string.p2refresh_end_load_more : R.string.p2refresh_end_click_load_more);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (canRefresh && refreshListener != null) {
            int y = (int) ev.getY();
            switch (ev.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // A pull can only start when the header row is the first visible item.
                    recording = getFirstVisiblePosition() == 0;
                    startY = y;
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Covers a drag that scrolls the list up to the top partway through: the pull
                    // is measured from the point where the top was reached.
                    if (!recording && getFirstVisiblePosition() == 0) {
                        recording = true;
                        startY = y;
                    }
                    if (recording && state != REFRESHING && !loadingMore) {
                        // Example with headHeight 60: a 150 px drag gives dy 50, so
                        // PULL_TO_REFRESH with padding -10, showing 50 px of header. A drag of 180
                        // px or more gives RELEASE_TO_REFRESH.
                        int dy = (y - startY) / RATIO;
                        int newState = dy <= 0 ? DONE : dy >= headHeight ? RELEASE_TO_REFRESH : PULL_TO_REFRESH;
                        if (newState != state) {
                            state = newState;
                            updateHeader();
                        }
                        if (state != DONE) {
                            headView.setPadding(0, dy - headHeight, 0, 0);
                            // Keeps the header row at the top while its padding changes.
                            setSelection(0);
                        }
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    recording = false;
                    // Only a release past the threshold refreshes; a shorter pull snaps the header
                    // back.
                    if (state == RELEASE_TO_REFRESH) {
                        state = REFRESHING;
                        updateHeader();
                        refreshListener.onRefresh();
                    } else if (state == PULL_TO_REFRESH) {
                        state = DONE;
                        updateHeader();
                    }
                    break;
            }
        }
        // Events always reach ListView as well, so normal scrolling keeps working around a pull.
        return super.onTouchEvent(ev);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollState != SCROLL_STATE_IDLE) {
            userScrolled = true;
        }
        if (scrollListener != null) {
            scrollListener.onScrollStateChanged(view, scrollState);
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // totalItemCount includes the header and footer, so this needs at least one adapter item.
        // The second test is true once the last row, the footer, is on screen.
        if (autoLoadMore && userScrolled && totalItemCount > getHeaderViewsCount() + getFooterViewsCount()
                && firstVisibleItem + visibleItemCount >= totalItemCount) {
            // Cleared before loading, so further onScroll calls in the same scroll do not repeat
            // the request.
            userScrolled = false;
            startLoadMore();
        }
        if (scrollListener != null) {
            scrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        }
    }
}
