package com.brineto.gossip.utils;

import android.content.Context;

/**
 * Unit conversion for the screen density.
 */
public class DisplayUtil {

    public static int dip2px(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
