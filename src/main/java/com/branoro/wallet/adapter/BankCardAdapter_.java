/*
 * Creates BankCardAdapter instances with their injected fields filled from a Context. getInstance_
 * calls the private constructor, which runs init_ to load the card type string array, the inflater
 * and the WalletBean, and to set the context. rebind runs init_ again with a new Context.
 */
package com.branoro.wallet.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;

import com.branoro.connect.R;
import com.branoro.wallet.bean.WalletBean_;

public final class BankCardAdapter_ extends BankCardAdapter {
    private Context context_;

    private BankCardAdapter_(Context context) {
        context_ = context;
        init_();
    }

    public static BankCardAdapter_ getInstance_(Context context) {
        return new BankCardAdapter_(context);
    }

    /**
     * The card type array is reloaded from the current Context's resources on every init_, so
     * rebind also picks up that Context's strings.
     */
    private void init_() {
        Resources resources_ = context_.getResources();
        mCardTypes = resources_.getStringArray(R.array.mc_wlt_card_type);
        inflater = (LayoutInflater) context_.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mWalletBean = WalletBean_.getInstance_(context_);
        context = context_;
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

}
