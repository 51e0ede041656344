/*
 * Arranges visible children in wrapping lines, either rows or columns depending on orientation.
 * onMeasure does all the placement work: it walks the children in order, decides where each line
 * breaks and stores each child's offsets along and across its line in the child's LayoutParams.
 * onLayout then only turns those stored offsets into x and y, so it relies on a measure pass
 * having run with the current children. Spacing after a child comes from its own LayoutParams when
 * set, otherwise from the layout-wide values read from attributes.
 */
package com.brineto.gossip.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.brineto.gossip.R;

/**
 * Lays its children out in lines, wrapping to a new line when the next child does not fit
 * (horizontal: rows left to right; vertical: columns top to bottom).
 */
public class FlowLayout extends ViewGroup {
    /**
     * Values of the orientation attribute; any value other than HORIZONTAL is laid out like
     * VERTICAL, because only orientation == HORIZONTAL is tested.
     */
    public static final int HORIZONTAL = 0;
    public static final int VERTICAL = 1;

    private int horizontalSpacing;
    private int verticalSpacing;
    private int orientation;
    private boolean debugDraw;

    /**
     * Reads no attributes, so spacings stay 0, orientation is HORIZONTAL and debug outlines are
     * off.
     */
    public FlowLayout(Context context) {
        super(context);
    }

    public FlowLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FlowLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FlowLayout);
        try {
            horizontalSpacing = a.getDimensionPixelSize(R.styleable.FlowLayout_horizontalSpacing, 0);
            verticalSpacing = a.getDimensionPixelSize(R.styleable.FlowLayout_verticalSpacing, 0);
            orientation = a.getInteger(R.styleable.FlowLayout_orientation, HORIZONTAL);
            debugDraw = a.getBoolean(R.styleable.FlowLayout_debugDraw, false);
        } finally {
            a.recycle();
        }
        // The layout is marked as drawing itself only when debug outlines are enabled.
        setWillNotDraw(!debugDraw);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        boolean horizontal = orientation == HORIZONTAL;
        // Content box size. limit is the room along a line, and it is used for wrapping only when
        // that axis's measure mode is not UNSPECIFIED.
        int sizeW = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        int sizeH = MeasureSpec.getSize(heightMeasureSpec) - getPaddingTop() - getPaddingBottom();
        int modeMain = horizontal ? MeasureSpec.getMode(widthMeasureSpec) : MeasureSpec.getMode(heightMeasureSpec);
        int limit = horizontal ? sizeW : sizeH;

        // Positions are computed in (main, cross) axes: main runs along a line, cross across lines.
        int lineMain = 0, lineCross = 0, lineStart = 0, maxMain = 0, prevSpacing = 0;
        boolean first = true;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            // Children are measured against the parent's full specs, because
            // measureChildWithMargins itself subtracts this layout's padding and the child's
            // margins.
            measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0);
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            // A per-child spacing of -1 falls back to the layout's value, while an explicit 0 is
            // kept.
            int hSpacing = lp.horizontalSpacing >= 0 ? lp.horizontalSpacing : horizontalSpacing;
            int vSpacing = lp.verticalSpacing >= 0 ? lp.verticalSpacing : verticalSpacing;
            int mainSpacing = horizontal ? hSpacing : vSpacing;
            int crossSpacing = horizontal ? vSpacing : hSpacing;
            int childMain = horizontal ? child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin
                    : child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
            int childCross = horizontal ? child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin
                    : child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;

            // The first visible child never wraps, even with newLine set or when it is longer than
            // the limit. Otherwise the test adds prevSpacing, the spacing of the preceding child.
            // Example with limit 100, children 40 long and spacing 10: the second child fits (40 +
            // 10 + 40 = 90), but the third would need 140 and wraps.
            boolean wrap = !first && (lp.newLine || (modeMain != MeasureSpec.UNSPECIFIED
                    && lineMain + prevSpacing + childMain > limit));
            if (wrap) {
                // The next line starts after the thickest child of the finished line plus the
                // wrapping child's cross spacing, and that child begins the new line at offset 0.
                lineStart += lineCross + crossSpacing;
                lineMain = childMain;
                lineCross = childCross;
            } else {
                lineMain += (first ? 0 : prevSpacing) + childMain;
                lineCross = Math.max(lineCross, childCross);
            }
            first = false;
            prevSpacing = mainSpacing;
            // Offset of the child's margin box within its line; in the example above the second
            // child gets 50. The leading margin is added back in onLayout.
            lp.main = lineMain - childMain;
            lp.cross = lineStart;
            maxMain = Math.max(maxMain, lineMain);
        }
        // Content extent: the longest line along the main axis, and across it the last line's
        // start plus its thickness. Padding is then added back, and resolveSize applies the
        // parent's constraints.
        int totalCross = lineStart + lineCross;
        int w = (horizontal ? maxMain : totalCross) + getPaddingLeft() + getPaddingRight();
        int h = (horizontal ? totalCross : maxMain) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(w, widthMeasureSpec), resolveSize(h, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        boolean horizontal = orientation == HORIZONTAL;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            // lp.main and lp.cross from onMeasure are mapped back to x and y for the current
            // orientation, plus padding and the leading margin.
            int x = getPaddingLeft() + lp.leftMargin + (horizontal ? lp.main : lp.cross);
            int y = getPaddingTop() + lp.topMargin + (horizontal ? lp.cross : lp.main);
            child.layout(x, y, x + child.getMeasuredWidth(), y + child.getMeasuredHeight());
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Outlines are drawn after the children so they appear on top of them.
        super.dispatchDraw(canvas);
        if (debugDraw) {
            Paint paint = new Paint();
            paint.setColor(Color.RED);
            paint.setStyle(Paint.Style.STROKE);
            for (int i = 0; i < getChildCount(); i++) {
                View c = getChildAt(i);
                canvas.drawRect(c.getLeft(), c.getTop(), c.getRight(), c.getBottom(), paint);
            }
        }
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        // Returning false for other params types lets the framework convert them through
        // generateLayoutParams, which keeps the casts to LayoutParams in onMeasure and onLayout
        // valid.
        return p instanceof LayoutParams;
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        // Margins are carried over when the source has them; otherwise only width and height are
        // taken.
        return p instanceof MarginLayoutParams ? new LayoutParams((MarginLayoutParams) p) : new LayoutParams(p);
    }

    /**
     * Per-child options: start a new line before it, and its own spacings (-1 = the layout's).
     */
    public static class LayoutParams extends MarginLayoutParams {
        public boolean newLine;
        public int horizontalSpacing = -1;
        public int verticalSpacing = -1;
        /**
         * Written by onMeasure and read by onLayout: the child's offsets along and across its
         * line, in pixels, relative to the content area.
         */
        int main, cross;

        public LayoutParams(Context context, AttributeSet attrs) {
            super(context, attrs);
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FlowLayout_LayoutParams);
            try {
                newLine = a.getBoolean(R.styleable.FlowLayout_LayoutParams_layout_newLine, false);
                horizontalSpacing = a.getDimensionPixelSize(R.styleable.FlowLayout_LayoutParams_layout_horizontalSpacing, -1);
                verticalSpacing = a.getDimensionPixelSize(R.styleable.FlowLayout_LayoutParams_layout_verticalSpacing, -1);
            } finally {
                a.recycle();
            }
        }

        public LayoutParams(int w, int h) {
            super(w, h);
        }

        public LayoutParams(MarginLayoutParams p) {
            super(p);
        }

        public LayoutParams(ViewGroup.LayoutParams p) {
            super(p);
        }
    }
}
