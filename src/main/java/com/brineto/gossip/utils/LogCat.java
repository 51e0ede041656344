package com.brineto.gossip.utils;

import android.util.Log;

/**
 * Debug logger: the parts of a call are joined into one line, throwables add their stack trace.
 */
public class LogCat {

    /** Shared logger for code without an own instance. */
    public static final LogCat L = new LogCat("gossip");

    private final String tag;

    private LogCat(String tag) {
        this.tag = tag;
    }

    /** A logger tagged with the owner's class name. */
    public static LogCat createInstance(Object owner) {
        return new LogCat(owner == null ? "gossip" : owner.getClass().getSimpleName());
    }

    public void i(Object... parts) {
        Log.i(tag, join(parts));
    }

    public void e(Object... parts) {
        Log.e(tag, join(parts));
    }

    private static String join(Object... parts) {
        StringBuilder sb = new StringBuilder();
        if (parts == null) return "null";
        for (Object p : parts) {
            if (p instanceof Throwable) {
                sb.append('\n').append(Log.getStackTraceString((Throwable) p));
            } else {
                sb.append(p);
            }
        }
        return sb.toString();
    }
}
