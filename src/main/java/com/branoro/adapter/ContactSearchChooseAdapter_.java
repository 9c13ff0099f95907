/*
 * Creates ContactSearchChooseAdapter instances bound to a given Context. The inflater,
 * application, beans and context are filled in, and then afterInject is called so that property is
 * set from xmppBean before any row is drawn.
 */
package com.branoro.adapter;

import android.content.Context;
import android.view.LayoutInflater;

import com.branoro.ConnectApplication_;
import com.branoro.bean.ConnectApplicationBean_;
import com.branoro.bean.RyXMPPBean_;

public final class ContactSearchChooseAdapter_
    extends ContactSearchChooseAdapter
{

    private Context context_;

    private ContactSearchChooseAdapter_(Context context) {
        context_ = context;
        init_();
    }

    public static ContactSearchChooseAdapter_ getInstance_(Context context) {
        return new ContactSearchChooseAdapter_(context);
    }

    private void init_() {
        inflater = ((LayoutInflater) context_.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
        application = ConnectApplication_.getInstance();
        applicationBean = ConnectApplicationBean_.getInstance_(context_);
        xmppBean = RyXMPPBean_.getInstance_(context_);
        context = context_;
        // Runs after xmppBean is assigned, because afterInject reads it to obtain property.
        afterInject();
    }

    /**
     * Swaps the context and repeats the whole setup, so every bean and property come from the new
     * context.
     */
    public void rebind(Context context) {
        context_ = context;
        init_();
    }

}
