/*
 * Draws a row of outlined dots, one per page, sized from the screen density, plus one filled dot
 * placed by a fractional page position. setPosition supplies both values, and a changed count
 * triggers a new measure because the width depends on it.
 */
package com.brineto.gossip.widget.viewflow;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.brineto.gossip.R;

/**
 * One dot per page of a ViewFlow_Master; the filled dot follows the scroll position.
 */
public class CircleFlowIndicator extends View {
    private final Paint inactive = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint active = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float radius;
    private int count;
    private float position;

    public CircleFlowIndicator(Context context) {
        this(context, null);
    }

    public CircleFlowIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        // 4 dp: a density of 2 gives radius 8 and a dot pitch of 32 px.
        radius = 4 * getResources().getDisplayMetrics().density;
        inactive.setColor(getResources().getColor(R.color.text_gray));
        inactive.setStyle(Paint.Style.STROKE);
        inactive.setStrokeWidth(radius / 3);
        active.setColor(getResources().getColor(R.color.green));
    }

    /** Called by the ViewFlow_Master: page count and the (fractional) page being shown. */
    public void setPosition(int count, float position) {
        if (count != this.count) {
            this.count = count;
            requestLayout();
        }
        this.position = position;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Four radii per dot, so radius 8 and 5 dots give 160 px of content. The height covers one
        // dot plus the stroke width, plus 1.
        int w = (int) (count * radius * 4) + getPaddingLeft() + getPaddingRight();
        int h = (int) (radius * 2 + radius / 3) + getPaddingTop() + getPaddingBottom() + 1;
        setMeasuredDimension(resolveSize(w, widthMeasureSpec), resolveSize(h, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float step = radius * 4;
        // Centers the row across the full view width: with width 160 and 5 dots, left = (160 -
        // 128) / 2 = 16.
        float left = (getWidth() - (count - 1) * step) / 2;
        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        for (int i = 0; i < count; i++) {
            canvas.drawCircle(left + i * step, cy, radius, inactive);
        }
        if (count > 0) {
            // A fractional position such as 1.5 draws the filled dot halfway between the second
            // and third outlines.
            canvas.drawCircle(left + position * step, cy, radius, active);
        }
    }
}
