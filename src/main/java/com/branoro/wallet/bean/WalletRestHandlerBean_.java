/*
 * Fills this bean's injected fields by hand. Each getInstance_ call builds a new instance and runs
 * init_. init_ loads the error format string, gets the application bean, stores the context and
 * only then calls afterInject, so all fields are set before it runs. rebind swaps the context and
 * repeats the whole setup.
 */
package com.branoro.wallet.bean;

import android.content.Context;
import android.content.res.Resources;

import com.branoro.bean.ConnectApplicationBean_;
import com.branoro.core.R;

public final class WalletRestHandlerBean_ extends WalletRestHandlerBean {
    private Context context_;

    private WalletRestHandlerBean_(Context context) {
        context_ = context;
        init_();
    }

    public static WalletRestHandlerBean_ getInstance_(Context context) {
        return new WalletRestHandlerBean_(context);
    }

    private void init_() {
        Resources resources_ = context_.getResources();
        mErrorStr = resources_.getString(R.string.mc_exception_wlt_show);
        mApplicationBean = ConnectApplicationBean_.getInstance_(context_);
        mContext = context_;
        afterInject();
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

}
