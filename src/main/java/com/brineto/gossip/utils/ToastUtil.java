package com.brineto.gossip.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.Toast;

/**
 * Short toasts for messages and longer ones for errors. A null context or a detached fragment
 * shows nothing; calls from other threads are posted to the main thread.
 */
public class ToastUtil {

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    public static void toast(Context context, String text) {
        show(context, text, Toast.LENGTH_SHORT);
    }

    public static void toast(Context context, int resId) {
        show(context, ResUtil.getString(resId), Toast.LENGTH_SHORT);
    }

    public static void toast(Fragment fragment, String text) {
        show(fragment.getActivity(), text, Toast.LENGTH_SHORT);
    }

    public static void toast(Fragment fragment, int resId) {
        show(fragment.getActivity(), ResUtil.getString(resId), Toast.LENGTH_SHORT);
    }

    public static void toastError(Context context, String text) {
        show(context, text, Toast.LENGTH_LONG);
    }

    public static void toastError(Context context, int resId) {
        show(context, ResUtil.getString(resId), Toast.LENGTH_LONG);
    }

    public static void toastError(Fragment fragment, String text) {
        show(fragment.getActivity(), text, Toast.LENGTH_LONG);
    }

    public static void toastError(Fragment fragment, int resId) {
        show(fragment.getActivity(), ResUtil.getString(resId), Toast.LENGTH_LONG);
    }

    private static void show(final Context context, final String text, final int duration) {
        if (context == null || text == null) return;
        if (Looper.myLooper() != Looper.getMainLooper()) {
            MAIN.post(new Runnable() {
                @Override
                public void run() {
                    show(context, text, duration);
                }
            });
            return;
        }
        Toast.makeText(context.getApplicationContext() != null ? context.getApplicationContext() : context,
                text, duration).show();
    }
}
