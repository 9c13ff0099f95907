/*
 * Creates ContactBookAdapter instances for a context. It sets the inflater, the application
 * singleton, the RyXMPPBean, the ConnectApplicationBean and the context, then calls afterInject to
 * fetch the connection and JID property from xmppBean. rebind reruns this for a new context; it
 * replaces those fields but leaves the list data, the checkbox flag and the selection as they
 * were.
 */
package com.branoro.adapter;

import android.content.Context;
import android.view.LayoutInflater;

import com.branoro.ConnectApplication_;
import com.branoro.bean.ConnectApplicationBean_;
import com.branoro.bean.RyXMPPBean_;

public final class ContactBookAdapter_ extends ContactBookAdapter
{
    private Context context_;

    private ContactBookAdapter_(Context context) {
        context_ = context;
        init_();
    }

    public static ContactBookAdapter_ getInstance_(Context context) {
        return new ContactBookAdapter_(context);
    }

    private void init_() {

        inflater = ((LayoutInflater) context_.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
        application = ConnectApplication_.getInstance();
        xmppBean = RyXMPPBean_.getInstance_(context_);
        applicationBean = ConnectApplicationBean_.getInstance_(context_);
        context = context_;

        afterInject();
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

}
