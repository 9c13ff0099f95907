/*
 * Generated lazy singleton for TelbevoSettingBean. The first getInstance_ call builds it on the
 * application context, injects configBean and context, then runs afterInject. Later calls return
 * that same instance, whatever Context they pass.
 */
package com.branoro.bean;

import android.content.Context;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class TelbevoSettingBean_ extends TelbevoSettingBean {
    private static TelbevoSettingBean_ instance_;
    private Context context_;

    private TelbevoSettingBean_(Context context) {
        context_ = context;
    }

    public static TelbevoSettingBean_ getInstance_(Context context) {
        if (instance_ == null) {
            // The current view-change notifier is detached while the singleton is built and
            // restored afterwards, so the build is not tied to whichever view happens to be under
            // construction.
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            // Using the application context keeps the long-lived singleton from holding on to an
            // Activity.
            instance_ = new TelbevoSettingBean_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
        configBean = RyConfigBean_.getInstance_(context_);
        context = context_;
        afterInject();
    }

}
