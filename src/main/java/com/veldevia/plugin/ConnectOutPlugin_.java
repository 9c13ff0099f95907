/*
 * Factory subclass of ConnectOutPlugin: getInstance_ builds a new instance on each call, keeps the
 * context and fills mPluginBean from PluginBean_.getInstance_. rebind swaps the context and
 * refills that field the same way.
 */
package com.veldevia.plugin;

import android.content.Context;

import com.branoro.bean.PluginBean_;

public final class ConnectOutPlugin_
        extends ConnectOutPlugin
{

    private Context context_;

    private ConnectOutPlugin_(Context context) {
        context_ = context;
        init_();
    }

    public static ConnectOutPlugin_ getInstance_(Context context) {
        return new ConnectOutPlugin_(context);
    }

    private void init_() {
        mPluginBean = PluginBean_.getInstance_(context_);
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

}
