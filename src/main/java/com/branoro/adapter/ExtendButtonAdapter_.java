/*
 * Creates an ExtendButtonAdapter for a Context, sets its inflater and root context, then runs
 * afterInject; rebind repeats this for a new context.
 */
package com.branoro.adapter;

import android.content.Context;
import android.view.LayoutInflater;

public final class ExtendButtonAdapter_
        extends ExtendButtonAdapter {

    private Context context_;

    private ExtendButtonAdapter_(Context context) {
        context_ = context;
        init_();
    }

    public static ExtendButtonAdapter_ getInstance_(Context context) {
        return new ExtendButtonAdapter_(context);
    }

    private void init_() {
        inflater = ((LayoutInflater) context_.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
        context = context_;

        // Runs last, so afterInject sees both fields.
        afterInject();
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

}
