package com.branoro.mideacountlysdk;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * What the analytics keep across runs: whether the install was already reported.
 */
public class CountlyStore {

    private static final String PREFERENCES = "COUNTLY_STORE";
    private static final String KEY_INSTALL = "IS_INSTALL";

    private final SharedPreferences preferences;

    public CountlyStore(Context context) {
        preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * 0 until the install is reported, then 1.
     */
    public int getIsInstall() {
        return preferences.getInt(KEY_INSTALL, 0);
    }

    public void setInstalled() {
        preferences.edit().putInt(KEY_INSTALL, 1).apply();
    }
}
