/*
 * Creates CoworkerAdapter instances without an injection container: each getInstance_ call builds
 * a new adapter, fills its beans and context from the given Context, then runs afterInject, and
 * rebind repeats the same setup with another Context.
 */
package com.branoro.sns.adapter;

import android.content.Context;

import com.branoro.bean.ConnectApplicationBean_;
import com.branoro.bean.RyXMPPBean_;

public final class CoworkerAdapter_
    extends CoworkerAdapter
{

    private Context context_;

    private CoworkerAdapter_(Context context) {
        context_ = context;
        init_();
    }

    public static CoworkerAdapter_ getInstance_(Context context) {
        return new CoworkerAdapter_(context);
    }

    private void init_() {
        // The beans must be assigned before afterInject, which reads xmppBean.
        xmppBean = RyXMPPBean_.getInstance_(context_);
        applicationBean = ConnectApplicationBean_.getInstance_(context_);
        mContext = context_;
        afterInject();
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

}
