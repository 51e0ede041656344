/*
 * Plays a post's comments as floating bubbles, driven by a fixed-rate timer on a background
 * executor whose ticks post showNext to the UI thread. showNext takes the comment at next, adds
 * its bubble unless one is already on screen, advances next and copies it into the News. addBubble
 * places each bubble clamped inside the view and fades out the oldest beyond the cap. stop,
 * showSingleDanmu and startFromIndex all clear the view first, and a single bubble requested
 * before layout waits in pending until onLayout sees a width.
 */
package com.brineto.gossip.danmu;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brineto.gossip.R;
import com.brineto.gossip.face.FaceConversionUtil;
import com.brineto.gossip.model.Comment;
import com.brineto.gossip.model.News;
import com.brineto.gossip.utils.DanmuThreadPoolUtil;
import com.brineto.gossip.utils.ViewUtil;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * Overlay over a post that plays its comments as floating bubbles (layout danmu), each placed
 * with its avatar at the comment's position ("x,y" fractions of this view's width and height).
 * Playback shows the next comment every INTERVAL ms (unless its bubble is still up), keeps at
 * most MAX_SHOWN on screen, loops over the list and stores the next index in the News
 * (startDanmuIndex). Its timer runs on the News' executor from DanmuThreadPoolUtil, so clearing
 * that executor stops it.
 */
public class DanmuGroupView extends RelativeLayout {
    private static final long INTERVAL = 1500;
    private static final int MAX_SHOWN = 4;
    /**
     * Added to the current time to give each cached avatar's absolute expiry.
     */
    private static final long AVATAR_EXPIRY = 2592000000L;

    public interface DanmuGroupClickListener {
        void onCommentClick(Comment comment, int index);
    }

    public interface DanmuGroupLongClickListener {
        void onCommentLongClick(Comment comment, int index);
    }

    private News news;
    private List<Comment> comments;
    /**
     * Index of the comment for the next tick; it may run past the end, and showNext wraps it to 0.
     */
    private int next;
    /**
     * Handle of the scheduled timer, null when not playing; cancelling it stops further ticks.
     */
    private Future<?> task;
    /**
     * A single-bubble request held until the view has a width to place it in.
     */
    private Runnable pending;
    /**
     * Bubbles in the order shown, oldest first, used for the on-screen cap and the duplicate
     * check; bubbles fading out have already left it.
     */
    private final LinkedList<View> shown = new LinkedList<View>();
    private DanmuGroupClickListener clickListener;
    private DanmuGroupLongClickListener longClickListener;

    private final Runnable showNext = new Runnable() {
        @Override
        public void run() {
            // Zero width means not laid out yet; the tick returns without advancing next, so no
            // comment is skipped.
            if (comments == null || comments.isEmpty() || getWidth() == 0) {
                return;
            }
            // Wraps after the last comment and repairs an out-of-range start; with 5 comments,
            // next 5 becomes 0.
            if (next < 0 || next >= comments.size()) {
                next = 0;
            }
            if (!isShown(comments.get(next))) {
                addBubble(next);
            }
            next++;
            if (news != null) {
                // Kept in the News so the position outlives this view.
                news.setStartDanmuIndex(next);
            }
        }
    };

    public DanmuGroupView(Context context) {
        super(context);
    }

    public DanmuGroupView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DanmuGroupView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setDanmuClickListener(DanmuGroupClickListener listener) {
        clickListener = listener;
    }

    public void setDanmuLongClickListener(DanmuGroupLongClickListener listener) {
        longClickListener = listener;
    }

    public void setComments(News news, List<Comment> comments) {
        this.news = news;
        this.comments = comments;
    }

    public News getNews() {
        return news;
    }

    public List<Comment> getComments() {
        return comments;
    }

    /** Starts (or resumes) playback at index; an index out of range starts at 0. */
    public void startFromIndex(int index) {
        // Stopping first keeps two timers from running at once and clears the old bubbles.
        stop();
        if (comments == null || comments.isEmpty()) {
            return;
        }
        next = index;
        try {
            // The tick runs off the UI thread and only posts showNext, because views may be
            // touched only on the UI thread. Initial delay 0 shows the first comment at once, then
            // one every INTERVAL.
            task = DanmuThreadPoolUtil.getInstance().getScheduledExecutor(news).scheduleAtFixedRate(new Runnable() {
                @Override
                public void run() {
                    post(showNext);
                }
            }, 0, INTERVAL, TimeUnit.MILLISECONDS);
        } catch (RuntimeException e) {
            // The executor was shut down meanwhile; nothing plays until the next start.
            task = null;
        }
    }

    /** Stops playback and removes every bubble. */
    public void stop() {
        if (task != null) {
            // false does not interrupt a tick already running; showNext callbacks already posted
            // are dropped by removeCallbacks below.
            task.cancel(false);
            task = null;
        }
        removeCallbacks(showNext);
        pending = null;
        // Removes every child at once, including bubbles still fading out.
        removeAllViews();
        shown.clear();
    }

    /** Shows only the bubble of comments[index], without playback. */
    public void showSingleDanmu(final int index) {
        stop();
        if (comments == null || index < 0 || index >= comments.size()) {
            return;
        }
        pending = new Runnable() {
            @Override
            public void run() {
                addBubble(index);
            }
        };
        // Posted now when already laid out; otherwise onLayout posts it after the first layout
        // that gives a width.
        if (getWidth() > 0) {
            post(pending);
            pending = null;
        }
    }

    /** Removes a comment (and its bubble) after it was deleted on the server. */
    public void deleteComment(Comment comment) {
        if (comments == null) {
            return;
        }
        int index = comments.indexOf(comment);
        if (index < 0) {
            return;
        }
        comments.remove(index);
        // Keeps next on the same comment: with next 3, deleting index 1 moves the comment at 3 to
        // 2, so next becomes 2.
        if (index < next) {
            next--;
        }
        // Walks backwards so removeViewAt does not shift the indices still to visit.
        for (int i = getChildCount() - 1; i >= 0; i--) {
            View child = getChildAt(i);
            if (comment.equals(child.getTag())) {
                shown.remove(child);
                removeViewAt(i);
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (pending != null && getWidth() > 0) {
            post(pending);
            pending = null;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Only the timer is cancelled here; the bubbles stay until the next stop.
        if (task != null) {
            task.cancel(false);
            task = null;
        }
    }

    /**
     * Matches by Comment.equals against each bubble's tag.
     */
    private boolean isShown(Comment comment) {
        for (View v : shown) {
            if (comment.equals(v.getTag())) {
                return true;
            }
        }
        return false;
    }

    private void addBubble(final int index) {
        final Comment comment = comments.get(index);
        View bubble = LayoutInflater.from(getContext()).inflate(R.layout.danmu, this, false);
        TextView text = (TextView) bubble.findViewById(R.id.danmu_text);
        // Face tokens in the content render as images at 16 sp.
        text.setText(FaceConversionUtil.getInstace().getExpressionString(getContext(), comment.getContent(), 16));
        ViewUtil.requestCacheImageWithExpiration((ImageView) bubble.findViewById(R.id.danmu_avatar),
                comment.getAvatar(), R.drawable.default_news_avatar, null,
                System.currentTimeMillis() + AVATAR_EXPIRY);
        bubble.setTag(comment);
        bubble.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickListener != null) {
                    clickListener.onCommentClick(comment, index);
                }
            }
        });
        bubble.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (longClickListener != null) {
                    longClickListener.onCommentLongClick(comment, index);
                }
                return true;
            }
        });

        // Measured with AT_MOST the view size so the bubble's size is known before it is placed.
        int width = getWidth(), height = getHeight();
        bubble.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
        float[] xy = position(comment);
        LayoutParams lp = (LayoutParams) bubble.getLayoutParams();
        // Clamps the bubble inside the view: with width 1000, a bubble 300 wide and x 0.9, 900
        // becomes 700; a bubble wider than the view is pinned at 0.
        lp.leftMargin = Math.max(0, Math.min((int) (xy[0] * width), width - bubble.getMeasuredWidth()));
        lp.topMargin = Math.max(0, Math.min((int) (xy[1] * height), height - bubble.getMeasuredHeight()));
        // Starts transparent and fades in over 300 ms once added.
        bubble.setAlpha(0f);
        addView(bubble, lp);
        bubble.animate().alpha(1f).setDuration(300);
        shown.add(bubble);
        // Old bubbles leave the list at once but stay children until their 300 ms fade-out ends.
        while (shown.size() > MAX_SHOWN) {
            final View old = shown.removeFirst();
            old.animate().alpha(0f).setDuration(300).withEndAction(new Runnable() {
                @Override
                public void run() {
                    removeView(old);
                }
            });
        }
    }

    /**
     * The comment's position as fractions; a missing or malformed one gives a spot derived from
     * the floor, so a comment always shows at the same place.
     */
    private static float[] position(Comment comment) {
        String position = comment.getPosition();
        if (position != null) {
            String[] parts = position.split(",");
            if (parts.length == 2) {
                try {
                    return new float[]{Float.parseFloat(parts[0].trim()), Float.parseFloat(parts[1].trim())};
                } catch (NumberFormatException e) {
                    // falls through to the derived spot
                }
            }
        }
        int floor = comment.getFloor();
        // Example: floor 2 gives (74 % 70) / 100 = 0.04 and (106 % 85) / 100 = 0.21; for
        // non-negative floors the results stay below 0.70 and 0.85.
        return new float[]{(floor * 37 % 70) / 100f, (floor * 53 % 85) / 100f};
    }
}
