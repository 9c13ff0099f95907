/*
 * Creates the one shared ServiceMessageDao on the first call and returns it afterwards, wiring its
 * dependencies in init_.
 */
package com.branoro.database;

import android.content.Context;

public final class ServiceMessageDao_
        extends ServiceMessageDao {

    private static ServiceMessageDao_ instance_;
    private Context context_;

    private ServiceMessageDao_(Context context) {
        context_ = context;
    }

    public static ServiceMessageDao_ getInstance_(Context context) {
        if (instance_ == null) {
            org.androidannotations.api.view.OnViewChangedNotifier previousNotifier = org.androidannotations.api.view.OnViewChangedNotifier.replaceNotifier(null);
            // The application context is kept, and the view-change notifier is cleared while the
            // instance is built.
            instance_ = new ServiceMessageDao_(context.getApplicationContext());
            instance_.init_();
            org.androidannotations.api.view.OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
        // subscribeDao comes from ServiceSubscribeDao_'s own singleton, so both DAOs share one
        // ServiceSubscribeDao.
        subscribeDao = ServiceSubscribeDao_.getInstance_(context_);
        context = context_;
    }

}
