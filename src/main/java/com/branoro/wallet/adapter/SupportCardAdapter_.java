/*
 * Creates a SupportCardAdapter for a context and fills its annotated fields: the three limit
 * format strings and the card-type array from resources, the inflater from the layout inflater
 * service, and the root context, then calls afterInject. The constructor is private, so instances
 * come from getInstance_.
 */
package com.branoro.wallet.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;

import com.branoro.connect.R;

public final class SupportCardAdapter_ extends SupportCardAdapter {
    private Context context_;

    private SupportCardAdapter_(Context context) {
        context_ = context;
        init_();
    }

    public static SupportCardAdapter_ getInstance_(Context context) {
        return new SupportCardAdapter_(context);
    }

    private void init_() {
        Resources resources_ = context_.getResources();
        mc_wlt_month_limit_msg = resources_.getString(R.string.mc_wlt_month_limit_msg);
        mc_wlt_day_limit_msg = resources_.getString(R.string.mc_wlt_day_limit_msg);
        mc_wlt_single_limit_msg = resources_.getString(R.string.mc_wlt_single_limit_msg);
        // getView reads entries 0 and 1 of this array, so the resource must define at least two.
        mc_wlt_card_type = resources_.getStringArray(R.array.mc_wlt_card_type);
        inflater = (LayoutInflater) context_.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        context = context_;
        afterInject();
    }

    /**
     * Repoints the adapter at a new context and reloads all strings, the array and the inflater
     * from it.
     */
    public void rebind(Context context) {
        context_ = context;
        init_();
    }

}
