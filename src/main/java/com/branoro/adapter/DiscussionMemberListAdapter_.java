/*
 * Creates a DiscussionMemberListAdapter for a Context and fills its injected fields by hand: the
 * inflater, the application singleton, and the application and XMPP beans for that context. No
 * root context is assigned, and rebind repeats the wiring for a new context.
 */
package com.branoro.adapter;

import android.content.Context;
import android.view.LayoutInflater;

import com.branoro.ConnectApplication_;
import com.branoro.bean.ConnectApplicationBean_;
import com.branoro.bean.RyXMPPBean_;

public final class DiscussionMemberListAdapter_
        extends DiscussionMemberListAdapter {

    private Context context_;

    private DiscussionMemberListAdapter_(Context context) {
        context_ = context;
        init_();
    }

    public static DiscussionMemberListAdapter_ getInstance_(Context context) {
        return new DiscussionMemberListAdapter_(context);
    }

    private void init_() {
        inflater = ((LayoutInflater) context_.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
        application = ConnectApplication_.getInstance();
        applicationBean = ConnectApplicationBean_.getInstance_(context_);
        xmppBean = RyXMPPBean_.getInstance_(context_);

        // Called after every field is assigned, so the hook sees them all.
        afterInject();
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

}
