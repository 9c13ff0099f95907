/*
 * Creates and hands out one process-wide SupplierUserDao that holds the application context, so
 * the singleton never retains an Activity.
 */
package com.branoro.database;

import android.content.Context;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class SupplierUserDao_ extends SupplierUserDao {

    private Context context_;
    private static SupplierUserDao_ instance_;

    private SupplierUserDao_(Context context) {
        context_ = context;
    }

    /**
     * Only the first call builds the instance; every later call returns it and ignores its
     * context.
     */
    public static SupplierUserDao_ getInstance_(Context context) {
        if (instance_ == null) {
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new SupplierUserDao_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
        // Sets the inherited context field that getDao depends on.
        context = context_;
    }

}
