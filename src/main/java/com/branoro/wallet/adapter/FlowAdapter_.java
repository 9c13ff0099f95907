/*
 * Creates a FlowAdapter for a context and fills its annotated fields by hand: the three strings
 * from resources, the inflater from the layout inflater service, and the root context, then calls
 * afterInject.
 */
package com.branoro.wallet.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;

import com.branoro.connect.R;

public final class FlowAdapter_ extends FlowAdapter {
    private Context context_;

    private FlowAdapter_(Context context) {
        context_ = context;
        init_();
    }

    public static FlowAdapter_ getInstance_(Context context) {
        return new FlowAdapter_(context);
    }

    /**
     * Must complete before any getView call, because getView needs the inflater and setHeaderMoney
     * needs the format strings; rebind runs it again to read these from a new context.
     */
    private void init_() {
        Resources resources_ = context_.getResources();
        mc_order_list_name = resources_.getString(R.string.mc_order_list_name);
        mc_spend = resources_.getString(R.string.mc_spend);
        mc_income = resources_.getString(R.string.mc_income);
        inflater = (LayoutInflater) context_.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        context = context_;
        afterInject();
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

}
