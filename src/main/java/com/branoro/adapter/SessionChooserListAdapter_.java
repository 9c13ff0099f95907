/*
 * Creates SessionChooserListAdapter instances by assigning the inflater, the application and both
 * beans from the given Context, then calling afterInject; rebind repeats this for a new Context.
 */
package com.branoro.adapter;

import android.content.Context;
import android.view.LayoutInflater;

import com.branoro.ConnectApplication_;
import com.branoro.bean.ConnectApplicationBean_;
import com.branoro.bean.RyXMPPBean_;

public final class SessionChooserListAdapter_
    extends SessionChooserListAdapter
{
    private Context context_;

    private SessionChooserListAdapter_(Context context) {
        context_ = context;
        init_();
    }

    public static SessionChooserListAdapter_ getInstance_(Context context) {
        return new SessionChooserListAdapter_(context);
    }

    private void init_() {
        inflater = ((LayoutInflater) context_.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
        application = ConnectApplication_.getInstance();
        applicationBean = ConnectApplicationBean_.getInstance_(context_);
        // xmppBean is assigned before afterInject because afterInject asks it for the JID property
        // provider.
        xmppBean = RyXMPPBean_.getInstance_(context_);
        afterInject();
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

}
