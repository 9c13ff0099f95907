/*
 * Builds a ContactChooseHorizontalAdapter from a Context, filling the inflater, beans and context
 * field itself and then calling afterInject.
 */
package com.branoro.adapter;

import android.content.Context;
import android.view.LayoutInflater;

import com.branoro.bean.ConnectApplicationBean_;
import com.branoro.bean.RyXMPPBean_;

public final class ContactChooseHorizontalAdapter_ extends ContactChooseHorizontalAdapter {
    private Context context_;

    private ContactChooseHorizontalAdapter_(Context context) {
        context_ = context;
        init_();
    }

    public static ContactChooseHorizontalAdapter_ getInstance_(Context context) {
        return new ContactChooseHorizontalAdapter_(context);
    }

    private void init_() {
        inflater = ((LayoutInflater) context_.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
        applicationBean = ConnectApplicationBean_.getInstance_(context_);
        xmppBean = RyXMPPBean_.getInstance_(context_);
        context = context_;
        afterInject();
    }

    /**
     * Re-runs the full wiring for a new Context; because afterInject creates a fresh list, items
     * loaded earlier are dropped.
     */
    public void rebind(Context context) {
        context_ = context;
        init_();
    }

}
