/*
 * Logs debug, warning and error messages under one tag, formatting with String.format only when
 * arguments are given.
 */
package com.lannonix.unicorn.logs;

import android.util.Log;

/**
 * SDK日志, 参数按 String.format 格式化
 */
public class RyLog {
    private static final String TAG = "unicorn";

    public static void d(String format, Object... args) {
        Log.d(TAG, format(format, args));
    }

    public static void w(String format, Object... args) {
        Log.w(TAG, format(format, args));
    }

    public static void e(String format, Object... args) {
        Log.e(TAG, format(format, args));
    }

    private static String format(String format, Object... args) {
        if (format == null) {
            return "null";
        }
        // Without arguments the text is logged as is, so a literal % cannot break it; a format
        // that throws is logged unformatted.
        if (args == null || args.length == 0) {
            return format;
        }
        try {
            return String.format(format, args);
        } catch (Exception e) {
            return format;
        }
    }
}
