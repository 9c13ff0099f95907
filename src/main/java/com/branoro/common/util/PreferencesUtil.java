/*
 * Stores and reads single string values in one private SharedPreferences file, opened by name on
 * each call so callers need no setup and every method sees the same file.
 */
package com.branoro.common.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * String values kept in the app's own preferences file.
 */
public class PreferencesUtil {

    private static final String NAME = "common_preferences";

    public static void setValue(Context context, String key, String value) {
        // apply writes to disk in the background, so a read right after still sees the new value
        // in memory.
        getPreferences(context).edit().putString(key, value).apply();
    }

    public static String getValue(Context context, String key, String defValue) {
        return getPreferences(context).getString(key, defValue);
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }
}
