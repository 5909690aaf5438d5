/*
 * Logs under one tag, formatting messages with String.format. v and d are dropped unless the
 * support logger reports debuggable, while i and e always print.
 */
package cn.m4399.operate.support;

import android.util.Log;

/**
 * Printf-style (%s) logs of the support module; v and d only while it is debuggable.
 */
public final class AlLog {
    private static final String TAG = "AlLog";

    public static void v(String fmt, Object... args) {
        if (AlContext.supportLog.debuggable()) Log.v(TAG, format(fmt, args));
    }

    public static void d(String fmt, Object... args) {
        if (AlContext.supportLog.debuggable()) Log.d(TAG, format(fmt, args));
    }

    public static void i(String fmt, Object... args) {
        Log.i(TAG, format(fmt, args));
    }

    public static void e(String fmt, Object... args) {
        Log.e(TAG, format(fmt, args));
    }

    public static void e(Throwable t, String fmt, Object... args) {
        Log.e(TAG, format(fmt, args), t);
    }

    private static String format(String fmt, Object... args) {
        try {
            // With no args the text is logged as is, so a literal % needs no escaping. A format
            // that throws falls back to the raw text.
            return args.length == 0 ? fmt : String.format(fmt, args);
        } catch (Exception e) {
            return fmt;
        }
    }
}
