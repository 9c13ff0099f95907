/*
 * Supplies the single shared KeyboardBean over the application context and defers init to the main
 * thread. getInstance_ builds the bean once, clearing the current view-change notifier while it
 * does so and restoring it afterwards. Every later call returns the same object.
 */
package com.branoro.wallet.bean;

import android.app.Activity;
import android.content.Context;
import android.inputmethodservice.KeyboardView;
import android.os.Handler;
import android.os.Looper;

import com.branoro.wallet.widget.gridpasswordview.GridPasswordView;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class KeyboardBean_ extends KeyboardBean {
    private static KeyboardBean_ instance_;
    private Context context_;
    private Handler handler_ = new Handler(Looper.getMainLooper());

    private KeyboardBean_(Context context) {
        context_ = context;
    }

    public static KeyboardBean_ getInstance_(Context context) {
        if (instance_ == null) {
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            // The application context is kept so the singleton does not depend on any one
            // activity's context.
            instance_ = new KeyboardBean_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
        context = context_;
        afterInject();
    }

    public void init(final Activity activity, final KeyboardView keyboard, final GridPasswordView edit) {
        // init is always posted, even from the main thread, so the listeners are attached only
        // after the current message finishes; a click or key event before then finds no views
        // stored.
        handler_.post(new Runnable() {
            public void run() {
                KeyboardBean_.super.init(activity, keyboard, edit);
            }
        });
    }

}
