/*
 * Creates an OrderListAdapter for a context and fills its annotated fields: the three format
 * strings from resources, the inflater from the layout inflater service, and the root context,
 * then calls afterInject.
 */
package com.branoro.wallet.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;

import com.branoro.connect.R;

public final class OrderListAdapter_ extends OrderListAdapter {
    private Context context_;

    private OrderListAdapter_(Context context) {
        context_ = context;
        init_();
    }

    public static OrderListAdapter_ getInstance_(Context context) {
        return new OrderListAdapter_(context);
    }

    /**
     * Must finish before getView runs, since rows need the inflater and the header and title
     * formats; rebind repeats it against a new context, replacing every field it set.
     */
    private void init_() {
        Resources resources_ = context_.getResources();
        mc_income = resources_.getString(R.string.mc_income);
        mc_order_list_name = resources_.getString(R.string.mc_order_list_name);
        mc_spend = resources_.getString(R.string.mc_spend);
        inflater = (LayoutInflater) context_.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        context = context_;
        afterInject();
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

}
