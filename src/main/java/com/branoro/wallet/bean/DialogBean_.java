/*
 * Adds context wiring and main-thread dispatch to DialogBean. showLoading and hideLoading run at
 * once when called on the main looper's thread and are posted to a main-thread Handler otherwise.
 * Each getInstance_ call builds a new bean, so a dialog opened through one instance can only be
 * hidden through that same instance.
 */
package com.branoro.wallet.bean;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class DialogBean_ extends DialogBean {
    private Context context_;
    /**
     * Bound to the main looper, so posted calls work on the dialog on the UI thread whatever
     * thread made them.
     */
    private Handler handler_ = new Handler(Looper.getMainLooper());

    private DialogBean_(Context context) {
        context_ = context;
        init_();
    }

    public static DialogBean_ getInstance_(Context context) {
        return new DialogBean_(context);
    }

    private void init_() {
        context = context_;
        afterInject();
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

    public void showLoading(final Activity activity) {
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.showLoading(activity);
        } else {
            handler_.post(new Runnable() {
                public void run() {
                    DialogBean_.super.showLoading(activity);
                }
            });
        }
    }

    public void hideLoading() {
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.hideLoading();
        } else {
            handler_.post(new Runnable() {
                public void run() {
                    DialogBean_.super.hideLoading();
                }
            });
        }
    }
}
