/*
 * Creates and hands out one process-wide SessionDao, keeping only the application context so the
 * singleton does not pin an Activity.
 */
package com.branoro.database;

import android.content.Context;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class SessionDao_ extends SessionDao {

    private Context context_;
    private static SessionDao_ instance_;

    private SessionDao_(Context context) {
        context_ = context;
    }

    /**
     * Only the first call builds the instance, and later calls ignore their context.
     */
    public static SessionDao_ getInstance_(Context context) {
        if (instance_ == null) {
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new SessionDao_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
        // Sets the inherited context field that getDao reads.
        context = context_;
    }

}
