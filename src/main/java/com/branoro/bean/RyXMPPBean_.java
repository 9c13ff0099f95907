/*
 * Generated singleton holder. On first use it builds the one RyXMPPBean_ from the application
 * context, injects the application, AppBean, ConferenceDao and context, and then runs afterInject
 * so all managers exist before the instance is returned.
 */
package com.branoro.bean;

import android.content.Context;

import com.branoro.ConnectApplication_;
import com.branoro.database.ConferenceDao_;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class RyXMPPBean_ extends RyXMPPBean {

    private static RyXMPPBean_ instance_;
    private Context context_;

    private RyXMPPBean_(Context context) {
        context_ = context;
    }

    public static RyXMPPBean_ getInstance_(Context context) {
        if (instance_ == null) {
            // The current view-change notifier is set aside while the bean is built and restored
            // afterwards.
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            // Stores the application context, not the caller's, so an Activity passed in is not
            // kept by the singleton.
            instance_ = new RyXMPPBean_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
        connectApplication = ConnectApplication_.getInstance();
        appBean = AppBean_.getInstance_(context_);
        conferenceDao = ConferenceDao_.getInstance_(context_);
        context = context_;
        context = context_;
        afterInject();
    }

}
