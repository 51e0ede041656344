package com.brineto.gossip.image;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView that remembers its measured size; getPoint() gives it as the decode size for
 * LocalImageLoader ((0, 0) before the first measure).
 */
public class MeasureImageView extends ImageView {
    private final Point point = new Point();

    public MeasureImageView(Context context) {
        super(context);
    }

    public MeasureImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MeasureImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        point.set(getMeasuredWidth(), getMeasuredHeight());
    }

    public Point getPoint() {
        return point;
    }
}
