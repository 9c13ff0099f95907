/*
 * Creates the one shared ServiceNoDao on the first call and returns that instance on every later
 * call.
 */
package com.branoro.database;

import android.content.Context;

public final class ServiceNoDao_
        extends ServiceNoDao {

    private static ServiceNoDao_ instance_;
    private Context context_;

    private ServiceNoDao_(Context context) {
        context_ = context;
    }

    public static ServiceNoDao_ getInstance_(Context context) {
        if (instance_ == null) {
            org.androidannotations.api.view.OnViewChangedNotifier previousNotifier = org.androidannotations.api.view.OnViewChangedNotifier.replaceNotifier(null);
            // The application context is kept, and the view-change notifier is cleared during
            // construction and then restored.
            instance_ = new ServiceNoDao_(context.getApplicationContext());
            instance_.init_();
            org.androidannotations.api.view.OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
        // Sets the inherited context that getDao needs before any query runs.
        context = context_;
    }

}
