/*
 * Builds the bank card adapter for a given context. The constructor and rebind both store the
 * context and run init_, which fills the card-type labels, the layout inflater, WalletBean and the
 * root context that getView relies on.
 */
package com.veldevia.adapter;

import android.content.Context;
import android.view.LayoutInflater;

import com.branoro.connect.R;
import com.branoro.wallet.bean.WalletBean_;

public final class BankCardEntityAdapter_
        extends BankCardEntityAdapter {

    private Context context_;

    private BankCardEntityAdapter_(Context context) {
        context_ = context;
        init_();
    }

    /**
     * Creates a new adapter on each call.
     */
    public static BankCardEntityAdapter_ getInstance_(Context context) {
        return new BankCardEntityAdapter_(context);
    }

    private void init_() {
        mCardTypes = context_.getResources().getStringArray(R.array.mc_wlt_card_type);
        inflater = ((LayoutInflater) context_.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
        mWalletBean = WalletBean_.getInstance_(context_);
        context = context_;
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

}
