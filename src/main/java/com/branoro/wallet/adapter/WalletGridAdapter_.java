/*
 * Builds a WalletGridAdapter wired to a given context. It fills the inflater, the application and
 * module beans and the context field, then runs afterInject so the cell width is computed. Each
 * getInstance_ call returns a new adapter, and rebind repeats the whole wiring against another
 * context.
 */
package com.branoro.wallet.adapter;

import android.content.Context;
import android.view.LayoutInflater;

import com.branoro.bean.ConnectApplicationBean_;
import com.branoro.bean.ModuleBean_;

public final class WalletGridAdapter_ extends WalletGridAdapter {
    private Context context_;

    private WalletGridAdapter_(Context context) {
        context_ = context;
        init_();
    }

    public static WalletGridAdapter_ getInstance_(Context context) {
        return new WalletGridAdapter_(context);
    }

    private void init_() {
        inflater = ((LayoutInflater) context_.getSystemService("layout_inflater"));
        applicationBean = ConnectApplicationBean_.getInstance_(context_);
        moduleBean = ModuleBean_.getInstance_(context_);
        // Must be set before afterInject, which reads context to get the display width.
        context = context_;
        afterInject();
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }
}
