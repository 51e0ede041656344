package com.brineto.gossip.utils;

import android.content.res.ColorStateList;

/**
 * Resource lookups through the application context.
 */
public class ResUtil {

    public static String getString(int resId) {
        return App.get().getString(resId);
    }

    public static String getString(int resId, Object... formatArgs) {
        return App.get().getString(resId, formatArgs);
    }

    public static int getColor(int resId) {
        return App.get().getResources().getColor(resId);
    }

    public static ColorStateList getColorStateList(int resId) {
        return App.get().getResources().getColorStateList(resId);
    }
}
