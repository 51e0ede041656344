/*
 * Lays out each item of an adapter as a child page as wide and tall as this view, with page i
 * placed at x = i × width, and shows one page by scrolling horizontally to it. Touch handling
 * drags the scroll position by hand, and on release a Scroller animates to the nearest page or to
 * the neighbouring page after a fast fling. The current page index is shared by layout, selection,
 * touch and adapter rebinding. Every scroll change reports a fractional page position to the
 * attached indicator.
 */
package com.brineto.gossip.widget.viewflow;

import android.content.Context;
import android.content.res.Configuration;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Scroller;

/**
 * Shows the adapter's views as full-size pages side by side, one at a time; a horizontal swipe
 * moves to the next or previous page and the attached CircleFlowIndicator follows.
 */
public class ViewFlow_Master extends AdapterView<Adapter> {
    /**
     * Fling speed in pixels per second (velocity is computed per 1000 ms) above which a release
     * turns to the neighbouring page instead of the nearest one.
     */
    private static final int SNAP_VELOCITY = 600;

    private Adapter adapter;
    /**
     * Index of the shown page; it matches the child index because populate adds exactly one child
     * per adapter item.
     */
    private int current;
    private final Scroller scroller;
    private VelocityTracker velocityTracker;
    private final int touchSlop;
    private float lastX, downX;
    private boolean dragging;
    private CircleFlowIndicator indicator;

    /**
     * Any data change or invalidation rebinds every page, not only the changed items.
     */
    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            populate();
        }

        @Override
        public void onInvalidated() {
            populate();
        }
    };

    public ViewFlow_Master(Context context) {
        this(context, null);
    }

    public ViewFlow_Master(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroller = new Scroller(context);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public Adapter getAdapter() {
        return adapter;
    }

    @Override
    public void setAdapter(Adapter adapter) {
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(observer);
        }
        this.adapter = adapter;
        // A new adapter always starts on its first page.
        current = 0;
        if (adapter != null) {
            adapter.registerDataSetObserver(observer);
        }
        populate();
    }

    public void setFlowIndicator(CircleFlowIndicator indicator) {
        this.indicator = indicator;
        updateIndicator();
    }

    @Override
    public View getSelectedView() {
        // Returns null while no pages are bound, for example when current is 0 and there are no
        // children.
        return current < getChildCount() ? getChildAt(current) : null;
    }

    @Override
    public void setSelection(int position) {
        // Clamps to the bound pages; with no children, getChildCount() - 1 is -1, so the result is
        // 0.
        current = Math.max(0, Math.min(position, getChildCount() - 1));
        // Stops any running snap animation so it does not pull the view away from the jump that
        // follows.
        scroller.forceFinished(true);
        scrollTo(current * getWidth(), 0);
        updateIndicator();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        requestLayout();
    }

    /** (Re)binds every page, handing the old page views back to the adapter for reuse. */
    private void populate() {
        // Keeps the old children so the adapter can reuse the one at the same index as its
        // convertView.
        View[] old = new View[getChildCount()];
        for (int i = 0; i < old.length; i++) {
            old[i] = getChildAt(i);
        }
        removeAllViewsInLayout();
        int count = adapter == null ? 0 : adapter.getCount();
        for (int i = 0; i < count; i++) {
            View child = adapter.getView(i, i < old.length ? old[i] : null, this);
            LayoutParams lp = child.getLayoutParams();
            // Children without layout params get MATCH_PARENT in both directions; onMeasure sizes
            // them exactly anyway.
            addViewInLayout(child, -1, lp != null ? lp : new LayoutParams(LayoutParams.MATCH_PARENT,
                    LayoutParams.MATCH_PARENT), true);
        }
        // Keeps current valid when the data shrinks; for example, with 5 pages on page 4 and 2
        // items left, current becomes 1, and an empty adapter gives 0.
        if (current >= count) {
            current = Math.max(0, count - 1);
        }
        updateIndicator();
        requestLayout();
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Pages size themselves from this view's size, so they are rebound once it is known.
        post(new Runnable() {
            @Override
            public void run() {
                populate();
            }
        });
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int h = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        setMeasuredDimension(w, h);
        for (int i = 0; i < getChildCount(); i++) {
            // Every page is measured to exactly this view's size, whatever its own layout params
            // ask for.
            getChildAt(i).measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int w = r - l;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.layout(i * w, 0, (i + 1) * w, child.getMeasuredHeight());
        }
        // Snapping to the current page is skipped during a drag or snap animation, so a relayout
        // does not make the page jump mid-gesture.
        if (scroller.isFinished() && !dragging) {
            scrollTo(current * w, 0);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = ev.getX();
                // A touch that lands during a snap animation is taken over at once, so the user
                // can catch the moving page.
                dragging = !scroller.isFinished();
                break;
            case MotionEvent.ACTION_MOVE:
                // Takes the gesture from the children only after the finger has moved horizontally
                // past the system touch slop; lastX is reset so the drag starts from here without
                // a jump.
                if (Math.abs(ev.getX() - downX) > touchSlop) {
                    dragging = true;
                    lastX = ev.getX();
                }
                break;
            // UP and CANCEL end any intercept.
            default:
                dragging = false;
                break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (getChildCount() == 0) {
            return false;
        }
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(ev);
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                scroller.forceFinished(true);
                downX = lastX = ev.getX();
                break;
            case MotionEvent.ACTION_MOVE:
                int max = (getChildCount() - 1) * getWidth();
                // Moving the finger left increases scrollX; the result is clamped between the
                // first page (0) and the last page ((count − 1) × width).
                int x = getScrollX() + (int) (lastX - ev.getX());
                scrollTo(Math.max(0, Math.min(max, x)), 0);
                lastX = ev.getX();
                dragging = true;
                // Stops ancestors from taking the horizontal drag away once it has started.
                getParent().requestDisallowInterceptTouchEvent(true);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                velocityTracker.computeCurrentVelocity(1000);
                float velocity = velocityTracker.getXVelocity();
                // Nearest page by rounding; for example, with width 1000, scrollX 1800 gives (1800
                // + 500) / 1000 = 2. Math.max avoids dividing by zero before layout.
                int page = (getScrollX() + getWidth() / 2) / Math.max(1, getWidth());
                // A positive velocity means the finger moved right. In the example above, on page
                // 2 with velocity 800 and scrollX 1800 < 2000, the view goes back to page 1.
                if (velocity > SNAP_VELOCITY && getScrollX() < current * getWidth()) {
                    page = current - 1;
                } else if (velocity < -SNAP_VELOCITY && getScrollX() > current * getWidth()) {
                    page = current + 1;
                }
                snapToPage(page);
                // The tracker is recycled at the end of every gesture and obtained again at the
                // next one.
                velocityTracker.recycle();
                velocityTracker = null;
                dragging = false;
                break;
        }
        return true;
    }

    private void snapToPage(int page) {
        current = Math.max(0, Math.min(page, getChildCount() - 1));
        int dx = current * getWidth() - getScrollX();
        // The animation takes 2 ms per pixel, capped at 600 ms; dx = −100 gives 200 ms and dx =
        // −800 gives 600 ms.
        scroller.startScroll(getScrollX(), 0, dx, 0, Math.min(Math.abs(dx) * 2, 600));
        invalidate();
    }

    @Override
    public void computeScroll() {
        // Called on each frame; postInvalidate keeps the frames coming until the scroller
        // finishes.
        if (scroller.computeScrollOffset()) {
            scrollTo(scroller.getCurrX(), 0);
            postInvalidate();
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // The indicator follows every pixel of scrolling, whether from a drag, an animation or
        // scrollTo.
        updateIndicator();
    }

    private void updateIndicator() {
        if (indicator != null) {
            // The fractional page index, for example scrollX 1500 with width 1000 gives 1.5;
            // before the view has a width, the whole index current is used.
            float position = getWidth() > 0 ? getScrollX() / (float) getWidth() : current;
            indicator.setPosition(adapter == null ? 0 : adapter.getCount(), position);
        }
    }
}
