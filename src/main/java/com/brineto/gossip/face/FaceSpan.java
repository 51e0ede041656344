/*
 * Wraps a bitmap as an inline text span, aligned to the text baseline, whose drawable is built on
 * first request and sized to a square of the given side.
 */
package com.brineto.gossip.face;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.style.DynamicDrawableSpan;

public class FaceSpan extends DynamicDrawableSpan {

    private final Context mContext;
    private final int mSize;
    private Bitmap mBitmap;
    private Drawable mDrawable;

    public FaceSpan(Context context, Bitmap bitmap, int size) {
        super(DynamicDrawableSpan.ALIGN_BASELINE);
        mContext = context;
        mBitmap = bitmap;
        mSize = size;
    }

    @Override
    public Drawable getDrawable() {
        // Built once and cached, so later calls return the same drawable with the bounds set here.
        if (mDrawable == null) {
            try {
                // With a context the drawable uses its resources for density; without one the
                // resource-less constructor is used.
                mDrawable = mContext != null ? new BitmapDrawable(mContext.getResources(), mBitmap)
                                            : new BitmapDrawable(mBitmap);
                mDrawable.setBounds(0, 0, mSize, mSize);
            } catch (Exception e) {
            }
        }
        // Stays null if construction threw, and the next call tries again.
        return mDrawable;
    }
}
