/*
 * Subclass whose factory builds a `GreetListAdapter` from a `Context`, sets its inflater and
 * `context` field from it, and calls `afterInject`; `rebind` repeats this for a new context.
 */
package com.branoro.luckymoney.adapter;

import android.content.Context;
import android.view.LayoutInflater;

public final class GreetListAdapter_
    extends GreetListAdapter
{

    private Context context_;

    private GreetListAdapter_(Context context) {
        context_ = context;
        init_();
    }

    public static GreetListAdapter_ getInstance_(Context context) {
        return new GreetListAdapter_(context);
    }

    private void init_() {
        inflater = (LayoutInflater) context_.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        context = context_;
        afterInject();
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

}
