/*
 * Creates FeeCatAdapter instances with their injected fields filled from a Context. getInstance_
 * calls the private constructor, which runs init_ to load the price pattern string and the
 * inflater and to set the context. init_ calls afterInject once, so the fixed amounts are seeded a
 * single time.
 */
package com.branoro.wallet.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;

import com.branoro.connect.R;

public final class FeeCatAdapter_ extends FeeCatAdapter {
    private Context context_;
    /**
     * Set before afterInject is called, so the seeding runs at most once per instance.
     */
    private boolean afterInjectDone_;

    private FeeCatAdapter_(Context context) {
        context_ = context;
        init_();
    }

    public static FeeCatAdapter_ getInstance_(Context context) {
        return new FeeCatAdapter_(context);
    }

    private void init_() {
        Resources resources_ = context_.getResources();
        mobilePrice = resources_.getString(R.string.mc_mobile_price);
        inflater = (LayoutInflater) context_.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        context = context_;
        // The resource fields are already set at this point, so afterInject can rely on them.
        if (!afterInjectDone_) {
            afterInjectDone_ = true;
            afterInject();
        }
    }

    /**
     * Re-runs init_; afterInject runs only on the first init_.
     */
    public void rebind(Context context) {
        context_ = context;
        init_();
    }

}
