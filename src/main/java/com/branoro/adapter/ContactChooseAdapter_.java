/*
 * Creates a ContactChooseAdapter bound to a Context, setting its beans and context before calling
 * afterInject, which needs xmppBean.
 */
package com.branoro.adapter;

import android.content.Context;

import com.branoro.bean.ConnectApplicationBean_;
import com.branoro.bean.RyXMPPBean_;

public final class ContactChooseAdapter_ extends ContactChooseAdapter {
    private Context context_;

    private ContactChooseAdapter_(Context context) {
        context_ = context;
        init_();
    }

    public static ContactChooseAdapter_ getInstance_(Context context) {
        return new ContactChooseAdapter_(context);
    }

    private void init_() {
        applicationBean = ConnectApplicationBean_.getInstance_(context_);
        xmppBean = RyXMPPBean_.getInstance_(context_);
        context = context_;
        afterInject();
    }

    /**
     * Points the adapter at a new Context and re-runs the whole wiring, including afterInject.
     */
    public void rebind(Context context) {
        context_ = context;
        init_();
    }

}
