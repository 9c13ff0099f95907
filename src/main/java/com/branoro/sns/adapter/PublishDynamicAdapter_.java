/*
 * Factory for PublishDynamicAdapter: getInstance_ makes a new instance, sets its applicationBean
 * and context from the given Context, then calls afterInject, and rebind swaps the Context and
 * repeats the setup.
 */
package com.branoro.sns.adapter;

import android.content.Context;

import com.branoro.bean.ConnectApplicationBean_;

public final class PublishDynamicAdapter_
    extends PublishDynamicAdapter
{

    private Context context_;

    private PublishDynamicAdapter_(Context context) {
        context_ = context;
        init_();
    }

    public static PublishDynamicAdapter_ getInstance_(Context context) {
        return new PublishDynamicAdapter_(context);
    }

    private void init_() {
        applicationBean = ConnectApplicationBean_.getInstance_(context_);
        context = context_;
        // Runs last, so both fields are already set when it executes.
        afterInject();
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

}
