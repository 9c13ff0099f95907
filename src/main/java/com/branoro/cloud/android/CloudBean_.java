/*
 * Generated singleton subclass that builds CloudBean once, using the application context, and
 * injects its application, config bean and context fields.
 */
package com.branoro.cloud.android;

import android.content.Context;

import com.branoro.ConnectApplication_;
import com.branoro.bean.RyConfigBean_;

import org.androidannotations.api.view.OnViewChangedNotifier;

public  final class CloudBean_
    extends CloudBean
{

    private Context context_;
    private static CloudBean_ instance_;

    private CloudBean_(Context context) {
        context_ = context;
    }

    public static CloudBean_ getInstance_(Context context) {
        if (instance_ == null) {
            // The view-change notifier is cleared while the bean is built, then the previous one
            // is restored.
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new CloudBean_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    /**
     * Fills the fields that CloudBean's methods read; until this runs they are null.
     */
    private void init_() {
        application = ConnectApplication_.getInstance();
        configBean = RyConfigBean_.getInstance_(context_);
        context = context_;
    }

}
