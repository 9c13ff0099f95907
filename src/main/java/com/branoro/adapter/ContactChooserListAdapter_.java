/*
 * Creates a ContactChooserListAdapter for a Context. The inflater and beans come from that Context
 * and the application from ConnectApplication_.getInstance(); afterInject runs last because it
 * reads xmppBean.
 */
package com.branoro.adapter;

import android.content.Context;
import android.view.LayoutInflater;

import com.branoro.ConnectApplication_;
import com.branoro.bean.ConnectApplicationBean_;
import com.branoro.bean.RyXMPPBean_;

public final class ContactChooserListAdapter_ extends ContactChooserListAdapter {
    private Context context_;

    private ContactChooserListAdapter_(Context context) {
        context_ = context;
        init_();
    }

    public static ContactChooserListAdapter_ getInstance_(Context context) {
        return new ContactChooserListAdapter_(context);
    }

    private void init_() {
        inflater = ((LayoutInflater) context_.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
        application = ConnectApplication_.getInstance();
        applicationBean = ConnectApplicationBean_.getInstance_(context_);
        xmppBean = RyXMPPBean_.getInstance_(context_);
        afterInject();
    }

    /**
     * Swaps the Context and repeats the wiring, so the inflater and beans are fetched anew.
     */
    public void rebind(Context context) {
        context_ = context;
        init_();
    }

}
