/*
 * Lazily builds one shared CommonTitleBean_ on the application context, copies that context into
 * the inherited field and runs afterInject once; every later call returns the same instance.
 */
package com.branoro.bean;

import android.content.Context;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class CommonTitleBean_ extends com.branoro.bean.CommonTitleBean
{

    private Context context_;

    private CommonTitleBean_(Context context) {
        context_ = context;
    }

    public static CommonTitleBean_ getInstance_(Context context) {
        if (instance_ == null) {
            // The current view-change notifier is swapped for null while the instance is built and
            // put back afterwards, so init_ runs with no notifier set.
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new CommonTitleBean_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private static CommonTitleBean_ instance_;

    private void init_() {
        context = context_;
        afterInject();
    }

}
