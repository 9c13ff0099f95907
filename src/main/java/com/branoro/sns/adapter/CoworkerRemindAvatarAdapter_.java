/*
 * Factory for CoworkerRemindAvatarAdapter: getInstance_ returns a new adapter whose application
 * bean, XMPP bean and context are set from the given Context before afterInject runs, and rebind
 * redoes this with a new Context.
 */
package com.branoro.sns.adapter;

import android.content.Context;

import com.branoro.bean.ConnectApplicationBean_;
import com.branoro.bean.RyXMPPBean_;

public final class CoworkerRemindAvatarAdapter_
    extends CoworkerRemindAvatarAdapter
{

    private Context context_;

    private CoworkerRemindAvatarAdapter_(Context context) {
        context_ = context;
        init_();
    }

    public static CoworkerRemindAvatarAdapter_ getInstance_(Context context) {
        return new CoworkerRemindAvatarAdapter_(context);
    }

    private void init_() {
        mApplicationBean = ConnectApplicationBean_.getInstance_(context_);
        // xmppBean must be set before afterInject, which asks it for the jid property.
        xmppBean = RyXMPPBean_.getInstance_(context_);
        mContext = context_;
        afterInject();
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

}
