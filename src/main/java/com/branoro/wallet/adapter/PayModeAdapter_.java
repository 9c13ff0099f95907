/*
 * Creates a PayModeAdapter for a context, fills the inflater from the layout inflater service and
 * the root context, then calls afterInject; rebind repeats this for a new context.
 */
package com.branoro.wallet.adapter;

import android.content.Context;
import android.view.LayoutInflater;

public final class PayModeAdapter_ extends PayModeAdapter {
    private Context context_;

    private PayModeAdapter_(Context context) {
        context_ = context;
        init_();
    }

    public static PayModeAdapter_ getInstance_(Context context) {
        return new PayModeAdapter_(context);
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
