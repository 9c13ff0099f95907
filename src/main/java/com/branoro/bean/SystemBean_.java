/*
 * Builds a fresh SystemBean for each call and fills its dependencies from the given context before
 * running afterInject; the activity field is set only when that context is an Activity.
 */
package com.branoro.bean;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public final class SystemBean_
        extends SystemBean {

    private Context context_;

    private SystemBean_(Context context) {
        context_ = context;
        init_();
    }

    public static SystemBean_ getInstance_(Context context) {
        return new SystemBean_(context);
    }

    private void init_() {
        configBean = RyConfigBean_.getInstance_(context_);
        applicationBean = ConnectApplicationBean_.getInstance_(context_);
        callBean = CallBean_.getInstance_(context_);
        roleBean = RoleBean_.getInstance_(context_);
        xmppBean = RyXMPPBean_.getInstance_(context_);
        context = context_;
        // For any other context the activity field stays null and a warning is logged.
        if (context_ instanceof Activity) {
            activity = ((Activity) context_);
        } else {
            Log.w("SystemBean_", "Due to Context class " + context_.getClass().getSimpleName() + ", the @RootContext Activity won't be populated");
        }
        afterInject();
    }

    /**
     * Re-runs the whole init_, including afterInject, so the dependencies, connection and jid
     * property are all fetched again for the new context.
     */
    public void rebind(Context context) {
        context_ = context;
        init_();
    }
}
