/*
 * Subclass whose factory builds a `SendedListAdapter` from a `Context`. It reads the four label
 * strings from that context's resources and sets the inflater, XMPP bean and `context` field. It
 * then calls `afterInject`. `rebind` repeats the whole setup for a new context.
 */
package com.branoro.luckymoney.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;

import com.branoro.bean.RyXMPPBean_;
import com.branoro.connect.R;

public final class SendedListAdapter_
    extends SendedListAdapter
{

    private Context context_;

    private SendedListAdapter_(Context context) {
        context_ = context;
        init_();
    }

    public static SendedListAdapter_ getInstance_(Context context) {
        return new SendedListAdapter_(context);
    }

    private void init_() {
        // The strings are read once per init, so a `rebind` to a context with other resources
        // refreshes them too.
        Resources resources_ = context_.getResources();
        this.lm_fightluck_luckymoney = resources_.getString(R.string.lm_fightluck_luckymoney);
        this.lm_common_luckymoney = resources_.getString(R.string.lm_common_luckymoney);
        this.lm_yuan = resources_.getString(R.string.lm_yuan);
        this.lm_directional_luckymoney = resources_.getString(R.string.lm_directional_luckymoney);
        inflater = (LayoutInflater) context_.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        xmppBean = RyXMPPBean_.getInstance_(context_);
        // `getView` uses this field for the count colors and the `lm_received_out` prefix, so it
        // must point at a live context.
        context = context_;
        // Runs after `xmppBean` is set because `afterInject` takes the JID-property service from
        // it.
        afterInject();
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

}
