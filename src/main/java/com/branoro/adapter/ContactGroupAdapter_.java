/*
 * Creates ContactGroupAdapter instances bound to a given Context. Each injected field is filled by
 * hand from that context, and then afterInject is called, so that the XMPP-derived fields exist
 * before the adapter is used. rebind swaps in a new context and repeats the whole setup.
 */
package com.branoro.adapter;

import android.content.Context;
import android.view.LayoutInflater;

import com.branoro.ConnectApplication_;
import com.branoro.bean.ConnectApplicationBean_;
import com.branoro.bean.JidBean_;
import com.branoro.bean.MailBean_;
import com.branoro.bean.RoleBean_;
import com.branoro.bean.RyXMPPBean_;
import com.branoro.bean.SystemBean_;
import com.branoro.connect.R;

public final class ContactGroupAdapter_
    extends ContactGroupAdapter
{

    private Context context_;

    private ContactGroupAdapter_(Context context) {
        context_ = context;
        init_();
    }

    public static ContactGroupAdapter_ getInstance_(Context context) {
        return new ContactGroupAdapter_(context);
    }

    private void init_() {
        // The department fallback text is resolved once, from this context's resources.
        contact_dept_out = context_.getResources().getString(R.string.contact_dept_out);
        inflater = ((LayoutInflater) context_.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
        application = ConnectApplication_.getInstance();
        roleBean = RoleBean_.getInstance_(context_);
        systemBean = SystemBean_.getInstance_(context_);
        applicationBean = ConnectApplicationBean_.getInstance_(context_);
        xmppBean = RyXMPPBean_.getInstance_(context_);
        jidBean = JidBean_.getInstance_(context_);
        mailBean = MailBean_.getInstance_(context_);
        context = context_;
        // This call comes last because afterInject reads xmppBean and needs it to be assigned
        // first.
        afterInject();
    }

    /**
     * Replaces every bean, the context and the XMPP objects with ones from the new context, and
     * recomputes the own-email value.
     */
    public void rebind(Context context) {
        context_ = context;
        init_();
    }

}
