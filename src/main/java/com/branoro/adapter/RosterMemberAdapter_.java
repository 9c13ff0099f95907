/*
 * Generated subclass that creates a `RosterMemberAdapter` from a `Context`: it assigns the
 * inflater, the application beans and the root context, then calls `afterInject`.
 */
package com.branoro.adapter;

import android.content.Context;
import android.view.LayoutInflater;

import com.branoro.ConnectApplication_;
import com.branoro.bean.ConnectApplicationBean_;
import com.branoro.bean.RyXMPPBean_;

public final class RosterMemberAdapter_
    extends RosterMemberAdapter
{

    private Context context_;

    private RosterMemberAdapter_(Context context) {
        context_ = context;
        init_();
    }

    public static RosterMemberAdapter_ getInstance_(Context context) {
        return new RosterMemberAdapter_(context);
    }

    /**
     * `afterInject` runs last because it reads `xmppBean`, which is assigned just above it.
     */
    private void init_() {
        inflater = ((LayoutInflater) context_.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
        application = ConnectApplication_.getInstance();
        applicationBean = ConnectApplicationBean_.getInstance_(context_);
        xmppBean = RyXMPPBean_.getInstance_(context_);
        context = context_;
        afterInject();
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

}
