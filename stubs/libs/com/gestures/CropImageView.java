// Stand-in for the com.gestures CropImageView widget (not served by any registry): shows a drawable under a
// centred crop frame; the image can be dragged, and adaptCropImage switches between fill and fit scaling.
package com.gestures;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

public class CropImageView extends ImageView {

    private final Matrix matrix = new Matrix();
    private final Paint framePaint = new Paint();
    private Drawable drawable;
    private int cropWidth, cropHeight, viewHeight;
    private boolean fit;
    private float lastX, lastY;

    public CropImageView(Context context) {
        this(context, null);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setColor(Color.WHITE);
        framePaint.setStrokeWidth(3);
    }

    /** Shows d under a crop frame of w x h centred in the view; viewHeight is used until the view is laid out. */
    public void setDrawable(Drawable d, int w, int h, int viewHeight) {
        drawable = d;
        cropWidth = w;
        cropHeight = h;
        this.viewHeight = viewHeight;
        setImageDrawable(d);
        placeImage();
    }

    /** currentState false: fit the whole image into the frame; true: fill the frame. */
    public void adaptCropImage(boolean currentState) {
        fit = !currentState;
        placeImage();
    }

    /** Returns the part of the image under the crop frame, or null on failure. */
    public Bitmap getCropImage() {
        try {
            Matrix m;
            synchronized (matrix) {
                m = new Matrix(matrix);
            }
            if (drawable == null || drawable.getIntrinsicWidth() <= 0 || cropWidth <= 0 || cropHeight <= 0) {
                return null;
            }
            Bitmap out = Bitmap.createBitmap(cropWidth, cropHeight, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(out);
            c.translate(-frameLeft(), -frameTop());
            c.concat(m);
            drawable.draw(c);
            return out;
        } catch (Throwable t) {
            return null;
        }
    }

    private float frameLeft() {
        int w = getWidth() > 0 ? getWidth() : cropWidth;
        return (w - cropWidth) / 2f;
    }

    private float frameTop() {
        int h = getHeight() > 0 ? getHeight() : viewHeight;
        return (h - cropHeight) / 2f;
    }

    private void placeImage() {
        if (drawable == null || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            return;
        }
        float dw = drawable.getIntrinsicWidth(), dh = drawable.getIntrinsicHeight();
        float s = fit ? Math.min(cropWidth / dw, cropHeight / dh) : Math.max(cropWidth / dw, cropHeight / dh);
        synchronized (matrix) {
            matrix.setScale(s, s);
            matrix.postTranslate(frameLeft() + (cropWidth - dw * s) / 2, frameTop() + (cropHeight - dh * s) / 2);
            setImageMatrix(matrix);
        }
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        placeImage();
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (e.getAction() == MotionEvent.ACTION_MOVE) {
            synchronized (matrix) {
                matrix.postTranslate(e.getX() - lastX, e.getY() - lastY);
                setImageMatrix(matrix);
            }
            invalidate();
        }
        lastX = e.getX();
        lastY = e.getY();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float l = frameLeft(), t = frameTop();
        canvas.drawRect(l, t, l + cropWidth, t + cropHeight, framePaint);
    }
}
