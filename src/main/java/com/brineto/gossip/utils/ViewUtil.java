package com.brineto.gossip.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.brineto.gossip.helper.VolleyHelper;
import com.talbetix.captechbuzz.model.images.ImageCacheManager;

/**
 * Helpers for child views (text, clicks, visibility, keyboard) and cached image loading.
 */
public class ViewUtil {

    private static final int FADE_MS = 300;

    public static TextView setTextView(View parent, int id, CharSequence text) {
        TextView tv = (TextView) parent.findViewById(id);
        tv.setText(text);
        return tv;
    }

    public static TextView setTextView(View parent, int id, int resId) {
        TextView tv = (TextView) parent.findViewById(id);
        tv.setText(resId);
        return tv;
    }

    /** The trimmed text of the child TextView. */
    public static String getTextViewText(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString().trim();
    }

    public static void setTextViewTextColor(View parent, int id, int color) {
        ((TextView) parent.findViewById(id)).setTextColor(color);
    }

    public static void setChildOnClickListener(View parent, int id, View.OnClickListener listener) {
        parent.findViewById(id).setOnClickListener(listener);
    }

    public static void setChildOnClickListener(View parent, int[] ids, View.OnClickListener listener) {
        for (int id : ids) {
            setChildOnClickListener(parent, id, listener);
        }
    }

    public static void showView(View view, boolean animate) {
        showView(view, animate, FADE_MS);
    }

    public static void showView(View view, boolean animate, int duration) {
        setVisibility(view, View.VISIBLE, animate, duration);
    }

    public static void goneView(View view, boolean animate) {
        goneView(view, animate, FADE_MS);
    }

    public static void goneView(View view, boolean animate, int duration) {
        setVisibility(view, View.GONE, animate, duration);
    }

    public static void invisibleView(View view, boolean animate) {
        setVisibility(view, View.INVISIBLE, animate, FADE_MS);
    }

    /** Sets the visibility at once; when animating, the view fades in or out meanwhile. */
    private static void setVisibility(View view, int visibility, boolean animate, int duration) {
        if (view == null || view.getVisibility() == visibility) return;
        if (animate) {
            boolean in = visibility == View.VISIBLE;
            AlphaAnimation fade = new AlphaAnimation(in ? 0f : 1f, in ? 1f : 0f);
            fade.setDuration(duration);
            view.startAnimation(fade);
        }
        view.setVisibility(visibility);
    }

    public static void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static void showKeyboard(View view) {
        view.requestFocus();
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    /** Shows or masks the password and returns whether it is now shown. */
    public static boolean showInputPassword(EditText editText, boolean show) {
        editText.setTransformationMethod(show ? HideReturnsTransformationMethod.getInstance()
                : PasswordTransformationMethod.getInstance());
        editText.setSelection(editText.getText().length());
        return show;
    }

    public static void setViewEnabled(View parent, int id, boolean enabled) {
        parent.findViewById(id).setEnabled(enabled);
    }

    public static void setCheckBoxValue(View parent, int id, boolean checked) {
        ((CompoundButton) parent.findViewById(id)).setChecked(checked);
    }

    public static boolean getCheckBoxValue(View parent, int id) {
        return ((CompoundButton) parent.findViewById(id)).isChecked();
    }

    public static void setLeftDrawable(TextView tv, int resId) {
        tv.setCompoundDrawablesWithIntrinsicBounds(resId, 0, 0, 0);
    }

    public static void setRightDrawable(TextView tv, int resId) {
        tv.setCompoundDrawablesWithIntrinsicBounds(0, 0, resId, 0);
    }

    public static void setBackground(View view, int resId) {
        view.setBackgroundResource(resId);
    }

    /** Shows a resource image; a load still pending for this view no longer replaces it. */
    public static void setImageResource(ImageView iv, int resId) {
        iv.setTag(null);
        iv.setImageResource(resId);
    }

    public static void scrollToTop(AbsListView listView) {
        listView.setSelection(0);
    }

    /**
     * Shows the image from the memory/disk cache, else the default image until the network copy
     * arrives (VolleyHelper caches it). Either way the view is sized as a square of screen width
     * minus the margin on both sides, as VolleyHelper does.
     */
    public static void requestCacheImage(ImageView iv, String url, int defaultRes, String tag, int margin) {
        Bitmap cached = TextUtils.isEmpty(url) ? null : ImageCacheManager.getInstance().getBitmap(url);
        if (cached != null) {
            iv.setTag(url);
            int w = iv.getResources().getDisplayMetrics().widthPixels - margin * 2;
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) iv.getLayoutParams();
            if (lp != null) {
                lp.width = w;
                lp.height = w;
                lp.gravity = Gravity.CENTER;
                iv.setLayoutParams(lp);
            }
            iv.setImageBitmap(cached);
        } else {
            iv.setImageResource(defaultRes);
            VolleyHelper.requestImage(iv, url, defaultRes, tag, margin);
        }
    }

    /**
     * Shows the cached image while it has not expired, else the default image until the network
     * copy arrives, which is cached until expiresAt (epoch ms).
     */
    public static void requestCacheImageWithExpiration(final ImageView iv, final String url, int defaultRes,
                                                       String tag, final long expiresAt) {
        iv.setTag(url);
        Bitmap cached = TextUtils.isEmpty(url) ? null : ImageCacheManager.getInstance().getBitmapWithExpiration(url);
        if (cached != null) {
            iv.setImageBitmap(cached);
            return;
        }
        iv.setImageResource(defaultRes);
        if (TextUtils.isEmpty(url)) return;
        VolleyHelper.requestImage(url, tag, new Response.Listener<Bitmap>() {
            @Override
            public void onResponse(Bitmap bm) {
                if (bm == null) return;
                ImageCacheManager.getInstance().putBitmapWithExpiration(url, bm, expiresAt);
                if (url.equals(iv.getTag())) iv.setImageBitmap(bm);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });
    }
}
