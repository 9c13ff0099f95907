/*
 * Creates ContactSearchAdapter instances for a given Context. The inflater, beans and context are
 * filled from that context, and then afterInject is called so that the connection and property
 * exist before getView runs.
 */
package com.branoro.adapter;

import android.content.Context;
import android.view.LayoutInflater;

import com.branoro.bean.ConnectApplicationBean_;
import com.branoro.bean.MailBean_;
import com.branoro.bean.RyXMPPBean_;
import com.branoro.bean.SystemBean_;

public final class ContactSearchAdapter_
    extends ContactSearchAdapter
{

    private Context context_;

    private ContactSearchAdapter_(Context context) {
        context_ = context;
        init_();
    }

    public static ContactSearchAdapter_ getInstance_(Context context) {
        return new ContactSearchAdapter_(context);
    }

    private void init_() {
        inflater = ((LayoutInflater) context_.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
        mailBean = MailBean_.getInstance_(context_);
        xmppBean = RyXMPPBean_.getInstance_(context_);
        systemBean = SystemBean_.getInstance_(context_);
        applicationBean = ConnectApplicationBean_.getInstance_(context_);
        context = context_;
        // Must follow the xmppBean assignment, since afterInject reads it.
        afterInject();
    }

    /**
     * Rebuilds every bean and the XMPP-derived fields from the new context.
     */
    public void rebind(Context context) {
        context_ = context;
        init_();
    }

}
