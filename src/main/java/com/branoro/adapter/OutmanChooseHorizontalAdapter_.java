/*
 * Builds OutmanChooseHorizontalAdapter by hand for a context: getInstance_ returns a new adapter
 * per call, and init_ fills the inflater, beans and context, then calls afterInject, which needs
 * xmppBean and creates the empty entry list. rebind repeats this for a new context, which also
 * replaces the entry list with an empty one.
 */
package com.branoro.adapter;

import android.content.Context;
import android.view.LayoutInflater;

import com.branoro.bean.ConnectApplicationBean_;
import com.branoro.bean.RyXMPPBean_;

public final class OutmanChooseHorizontalAdapter_ extends OutmanChooseHorizontalAdapter {
    private Context context_;

    private OutmanChooseHorizontalAdapter_(Context context) {
        context_ = context;
        init_();
    }

    public static OutmanChooseHorizontalAdapter_ getInstance_(Context context) {
        return new OutmanChooseHorizontalAdapter_(context);
    }

    private void init_() {
        inflater = ((LayoutInflater) context_.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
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
