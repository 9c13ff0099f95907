/*
 * Subclass whose factory builds a `ReceivedListAdapter` from a `Context` and fills its string
 * resource, inflater and beans from that context. `rebind` repeats this setup for a new context.
 */
package com.branoro.luckymoney.adapter;

import android.content.Context;
import android.view.LayoutInflater;

import com.branoro.bean.ConnectApplicationBean_;
import com.branoro.bean.RyXMPPBean_;
import com.branoro.connect.R;

public final class ReceivedListAdapter_
    extends ReceivedListAdapter
{

    private Context context_;

    private ReceivedListAdapter_(Context context) {
        context_ = context;
        init_();
    }

    public static ReceivedListAdapter_ getInstance_(Context context) {
        return new ReceivedListAdapter_(context);
    }

    private void init_() {
        // The unit text appended to every amount is read once per init, not per row.
        this.lm_yuan = context_.getResources().getString(R.string.lm_yuan);
        inflater = (LayoutInflater) context_.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        xmppBean = RyXMPPBean_.getInstance_(context_);
        applicationBean = ConnectApplicationBean_.getInstance_(context_);
        // Runs last because `afterInject` reads `xmppBean`, which must already be assigned.
        afterInject();
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

}
