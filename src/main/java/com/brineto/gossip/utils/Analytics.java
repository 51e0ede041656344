package com.brineto.gossip.utils;

import android.content.Context;

import com.brineto.gossip.model.StrPair;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The app's analytics wrapper. No analytics service is linked, so events, pages and activity
 * sessions are written to the log. Safe from any thread and with a null Context.
 */
public class Analytics {

    public static void init(Context context) {
        LogCat.L.i("analytics init ", name(context));
    }

    public static void onResume(Context context) {
        LogCat.L.i("analytics resume ", name(context));
    }

    public static void onPause(Context context) {
        LogCat.L.i("analytics pause ", name(context));
    }

    public static void onPageStart(String page) {
        LogCat.L.i("analytics page start ", page);
    }

    public static void onPageEnd(String page) {
        LogCat.L.i("analytics page end ", page);
    }

    public static void onEvent(Context context, String eventId, StrPair... attrs) {
        Map<String, String> map = new LinkedHashMap<String, String>();
        if (attrs != null) {
            for (StrPair p : attrs) {
                if (p != null) map.put(p.key, p.value);
            }
        }
        LogCat.L.i("analytics event ", eventId, " ", map, " from ", name(context));
    }

    private static String name(Context context) {
        return context == null ? "null" : context.getClass().getSimpleName();
    }
}
