/*
 * Builds a DiscussionMemberAdapter for a given Context by filling its injected fields by hand. It
 * sets the layout inflater from the system service, the application singleton, the XMPP and
 * application beans made for that context, and the root context. rebind redoes all of this for a
 * new context.
 */
package com.branoro.adapter;

import android.content.Context;
import android.view.LayoutInflater;

import com.branoro.ConnectApplication_;
import com.branoro.bean.ConnectApplicationBean_;
import com.branoro.bean.RyXMPPBean_;

public final class DiscussionMemberAdapter_
        extends DiscussionMemberAdapter {

    private Context context_;

    private DiscussionMemberAdapter_(Context context) {
        context_ = context;
        init_();
    }

    public static DiscussionMemberAdapter_ getInstance_(Context context) {
        return new DiscussionMemberAdapter_(context);
    }

    private void init_() {
        inflater = ((LayoutInflater) context_.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
        application = ConnectApplication_.getInstance();
        xmppBean = RyXMPPBean_.getInstance_(context_);
        applicationBean = ConnectApplicationBean_.getInstance_(context_);
        context = context_;

        // Runs last because afterInject reads xmppBean, which is assigned above.
        afterInject();
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

}
