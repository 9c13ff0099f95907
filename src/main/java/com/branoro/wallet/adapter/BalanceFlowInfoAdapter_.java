/*
 * Creates BalanceFlowInfoAdapter instances and fills their injected fields from a Context.
 * getInstance_ calls the private constructor, which runs init_ to set the inflater, the
 * application, the application bean and the context. rebind runs init_ again with a new Context.
 */
package com.branoro.wallet.adapter;

import android.content.Context;
import android.view.LayoutInflater;

import com.branoro.ConnectApplication_;
import com.branoro.bean.ConnectApplicationBean_;

public final class BalanceFlowInfoAdapter_
        extends BalanceFlowInfoAdapter {
    private Context context_;

    private BalanceFlowInfoAdapter_(Context context) {
        context_ = context;
        init_();
    }

    public static BalanceFlowInfoAdapter_ getInstance_(Context context) {
        return new BalanceFlowInfoAdapter_(context);
    }

    private void init_() {
        inflater = (LayoutInflater) context_.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mApplication = ConnectApplication_.getInstance();
        applicationBean = ConnectApplicationBean_.getInstance_(context_);
        context = context_;
    }

    /**
     * Replaces every injected field but leaves the list data and the month header state as they
     * are.
     */
    public void rebind(Context context) {
        context_ = context;
        init_();
    }

}
