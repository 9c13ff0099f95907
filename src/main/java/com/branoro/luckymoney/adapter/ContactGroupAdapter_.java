/*
 * Subclass whose factory builds a `ContactGroupAdapter` from a `Context`, fills its inflater and
 * two beans from that context, and then calls `afterInject`. `rebind` repeats that setup for a new
 * context.
 */
package com.branoro.luckymoney.adapter;

import android.content.Context;
import android.view.LayoutInflater;

import com.branoro.bean.ConnectApplicationBean_;
import com.branoro.bean.RyXMPPBean_;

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
        inflater = (LayoutInflater) context_.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        xmppBean = RyXMPPBean_.getInstance_(context_);
        applicationBean = ConnectApplicationBean_.getInstance_(context_);
        afterInject();
    }

    /**
     * Swaps the context and recreates the inflater and both beans from it before calling
     * `afterInject` again.
     */
    public void rebind(Context context) {
        context_ = context;
        init_();
    }

}
