/*
 * Creates a new MideaUserAdapter on every getInstance_ call and wires the inflater, the four beans
 * and the context from the given Context. It then calls afterInject last, because that method
 * reads xmppBean to get the connection and JID property. rebind repeats the wiring and afterInject
 * for a new Context.
 */
package com.veldevia.chain.adapter;

import android.content.Context;
import android.view.LayoutInflater;

import com.branoro.bean.ConnectApplicationBean_;
import com.branoro.bean.MailBean_;
import com.branoro.bean.RyXMPPBean_;
import com.branoro.bean.SystemBean_;

public final class MideaUserAdapter_
        extends MideaUserAdapter {

    private Context context_;

    private MideaUserAdapter_(Context context) {
        context_ = context;
        init_();
    }

    public static MideaUserAdapter_ getInstance_(Context context) {
        return new MideaUserAdapter_(context);
    }

    private void init_() {
        inflater = ((LayoutInflater) context_.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
        xmppBean = RyXMPPBean_.getInstance_(context_);
        applicationBean = ConnectApplicationBean_.getInstance_(context_);
        mailBean = MailBean_.getInstance_(context_);
        systemBean = SystemBean_.getInstance_(context_);
        context = context_;
        afterInject();
    }

    /**
     * Running init_ again also fetches a fresh connection and property from the bean obtained for
     * the new context.
     */
    public void rebind(Context context) {
        context_ = context;
        init_();
    }

}
