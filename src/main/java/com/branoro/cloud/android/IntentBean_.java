/*
 * Holds the single IntentBean instance, created lazily on first call from the application context.
 * getInstance_ builds it and runs init_, which copies the stored context into the inherited field.
 */
package com.branoro.cloud.android;

import android.content.Context;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class IntentBean_ extends IntentBean {

    private Context context_;

    private IntentBean_(Context context) {
        context_ = context;
    }

    private static IntentBean_ instance_;

    public static IntentBean_ getInstance_(Context context) {
        if (instance_ == null) {
            // The view-change notifier is cleared while the bean is built and put back afterwards.
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            // Using the application context keeps the singleton from holding on to whichever
            // Activity or Service asked for it first.
            instance_ = new IntentBean_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
        this.context = context_;
    }

}
