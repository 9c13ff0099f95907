/*
 * Builds AppStoreAdapter instances bound to a context: it sets the context and the
 * ConnectApplicationBean, then calls afterInject. rebind repeats this for a new context, which
 * also resets the adapter's data to empty collections.
 */
package com.branoro.adapter;

import android.content.Context;

import com.branoro.bean.ConnectApplicationBean_;

public final class AppStoreAdapter_ extends AppStoreAdapter
{
    private Context context_;

    private AppStoreAdapter_(Context context) {
        context_ = context;
        init_();
    }

    public static AppStoreAdapter_ getInstance_(Context context) {
        return new AppStoreAdapter_(context);
    }

    private void init_() {

        applicationBean = ConnectApplicationBean_.getInstance_(context_);
        context = context_;

        afterInject();
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

}
