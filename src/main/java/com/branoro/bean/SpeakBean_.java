/*
 * Holds one lazily created instance per process, built on the application context rather than the
 * caller's.
 */
package com.branoro.bean;

import android.content.Context;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class SpeakBean_ extends SpeakBean {
    private static SpeakBean_ instance_;
    private Context context_;

    private SpeakBean_(Context context) {
        context_ = context;
    }

    public static SpeakBean_ getInstance_(Context context) {
        if (instance_ == null) {
            // The view notifier is cleared while the instance is built and then restored; init_
            // wires the config and application beans, sets context and runs afterInject.
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new SpeakBean_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
        configBean = RyConfigBean_.getInstance_(context_);
        applicationBean = ConnectApplicationBean_.getInstance_(context_);
        context = context_;
        afterInject();
    }
}
