/*
 * Creates a new instance on each getInstance_ call and keeps the given context; because init_ sets
 * nothing, rebind only replaces that stored context.
 */
package com.branoro.wallet.bean;

import android.content.Context;

public final class WalletRestInterceptor_
    extends WalletRestInterceptor
{

    private Context context_;

    private WalletRestInterceptor_(Context context) {
        context_ = context;
        init_();
    }

    public static WalletRestInterceptor_ getInstance_(Context context) {
        return new WalletRestInterceptor_(context);
    }

    private void init_() {
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

}
