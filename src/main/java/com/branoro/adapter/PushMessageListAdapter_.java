/*
 * Generated subclass that builds a `PushMessageListAdapter` from a `Context`: it fills each
 * annotated field from that context or its singletons, then runs `afterInject`.
 */
package com.branoro.adapter;

import android.content.Context;
import android.os.Vibrator;

import com.branoro.ConnectApplication_;
import com.branoro.bean.ConnectApplicationBean_;
import com.branoro.bean.RichTextStringBuilder_;
import com.branoro.bean.RyConfigBean_;
import com.branoro.bean.RyXMPPBean_;
import com.branoro.bean.ServiceNoBean_;

public final class PushMessageListAdapter_
    extends PushMessageListAdapter
{

    private Context context_;

    private PushMessageListAdapter_(Context context) {
        context_ = context;
        init_();
    }

    /**
     * Each call creates a new adapter with its own empty selection set.
     */
    public static PushMessageListAdapter_ getInstance_(Context context) {
        return new PushMessageListAdapter_(context);
    }

    /**
     * `afterInject` comes last because it reads `xmppBean`, which must already be assigned.
     */
    private void init_() {
        vibrator = ((Vibrator) context_.getSystemService(Context.VIBRATOR_SERVICE));
        application = ConnectApplication_.getInstance();
        applicationBean = ConnectApplicationBean_.getInstance_(context_);
        xmppBean = RyXMPPBean_.getInstance_(context_);
        mServiceNoBean = ServiceNoBean_.getInstance_(context_);
        stringBuilder = RichTextStringBuilder_.getInstance_(context_);
        configBean = RyConfigBean_.getInstance_(context_);
        mContext = context_;
        afterInject();
    }

    /**
     * Re-running `init_` also replaces `mSelectSet` with an empty set, so selections are lost.
     */
    public void rebind(Context context) {
        context_ = context;
        init_();
    }

}
