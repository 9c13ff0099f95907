/*
 * Builds an IMideaUserImpl, injecting its config, login and plugin beans from the given context
 * and then calling afterInject. rebind repeats the injection with a new context.
 */
package com.branoro.plugin;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.branoro.bean.LoginBean_;
import com.branoro.bean.PluginBean_;
import com.branoro.bean.RyConfigBean_;

public final class IMideaUserImpl_ extends IMideaUserImpl {


    private Context context_;

    private IMideaUserImpl_(Context context) {
        context_ = context;
        init_();
    }

    public static IMideaUserImpl_ getInstance_(Context context) {
        return new IMideaUserImpl_(context);
    }

    private void init_() {
        configBean = RyConfigBean_.getInstance_(context_);
        loginBean = LoginBean_.getInstance_(context_);
        pluginBean = PluginBean_.getInstance_(context_);
        // With a non-Activity context the activity field is not assigned: it stays null on first
        // build and keeps its previous value on rebind, and a warning is logged.
        if (context_ instanceof Activity) {
            activity = ((Activity) context_);
        } else {
            Log.w("IMideaUserImpl_", (("Due to Context class " + context_.getClass().getSimpleName()) + ", the @RootContext Activity won't be populated"));
        }
        context = context_;
        afterInject();
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

}
