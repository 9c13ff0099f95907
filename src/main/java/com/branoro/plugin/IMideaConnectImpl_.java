/*
 * Builds an IMideaConnectImpl with its dependencies taken from the given context, filling every
 * injected field before running afterInject. rebind swaps the context and repeats the same
 * injection on the existing object.
 */
package com.branoro.plugin;

import android.content.Context;

import com.branoro.ConnectApplication_;
import com.branoro.bean.AppBean_;
import com.branoro.bean.ConnectApplicationBean_;
import com.branoro.bean.DiscussionBean_;
import com.branoro.bean.RyConfigBean_;
import com.branoro.bean.RyXMPPBean_;
import com.branoro.database.ModuleDao_;

public final class IMideaConnectImpl_
    extends IMideaConnectImpl
{

    private Context context_;

    private IMideaConnectImpl_(Context context) {
        context_ = context;
        init_();
    }

    public static IMideaConnectImpl_ getInstance_(Context context) {
        // Creates a new instance on each call; nothing is cached or shared between callers.
        return new IMideaConnectImpl_(context);
    }

    /**
     * afterInject runs last, so it can rely on every field above, including context, being set.
     */
    private void init_() {
        application = ConnectApplication_.getInstance();
        moduleDao = ModuleDao_.getInstance_(context_);
        applicationBean = ConnectApplicationBean_.getInstance_(context_);
        appBean = AppBean_.getInstance_(context_);
        xmppBean = RyXMPPBean_.getInstance_(context_);
        configBean = RyConfigBean_.getInstance_(context_);
        discussionBean = DiscussionBean_.getInstance_(context_);
        context = context_;
        afterInject();
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

}
