/*
 * Builds a ready ContactBookChooseHorizontalAdapter from a Context by filling its injected fields
 * itself; both the private constructor and rebind run init_.
 */
package com.branoro.adapter;

import android.content.Context;
import android.view.LayoutInflater;

import com.branoro.bean.ConnectApplicationBean_;
import com.branoro.bean.RyXMPPBean_;

public final class ContactBookChooseHorizontalAdapter_ extends ContactBookChooseHorizontalAdapter {
    private Context context_;

    private ContactBookChooseHorizontalAdapter_(Context context) {
        context_ = context;
        init_();
    }

    public static ContactBookChooseHorizontalAdapter_ getInstance_(Context context) {
        return new ContactBookChooseHorizontalAdapter_(context);
    }

    /**
     * afterInject runs last because it reads xmppBean, so a rebind also replaces the item list
     * with a new empty one.
     */
    private void init_() {
        inflater = ((LayoutInflater) context_.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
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
