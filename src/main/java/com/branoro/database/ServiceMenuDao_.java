/*
 * Creates the one shared ServiceMenuDao on the first call and returns that same instance on every
 * later call.
 */
package com.branoro.database;

import android.content.Context;

public final class ServiceMenuDao_
        extends ServiceMenuDao {

    private static ServiceMenuDao_ instance_;
    private Context context_;

    private ServiceMenuDao_(Context context) {
        context_ = context;
    }

    public static ServiceMenuDao_ getInstance_(Context context) {
        if (instance_ == null) {
            org.androidannotations.api.view.OnViewChangedNotifier previousNotifier = org.androidannotations.api.view.OnViewChangedNotifier.replaceNotifier(null);
            // The application context is stored instead of the caller's context. The view-change
            // notifier is cleared during construction and then restored.
            instance_ = new ServiceMenuDao_(context.getApplicationContext());
            instance_.init_();
            org.androidannotations.api.view.OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
        // Fills the inherited context field that getDao passes to ConnectDatabaseHelper, so it
        // must run before any query.
        context = context_;
    }

}
