/*
 * Creates ServiceSubMenuAdapter instances by setting the inflater and context from the given
 * Context and then calling afterInject, so afterInject can rely on both; rebind repeats the setup
 * for a new Context.
 */
package com.branoro.adapter;

import android.content.Context;
import android.view.LayoutInflater;

public final class ServiceSubMenuAdapter_
    extends ServiceSubMenuAdapter
{
    private Context context_;

    private ServiceSubMenuAdapter_(Context context) {
        context_ = context;
        init_();
    }

    public static ServiceSubMenuAdapter_ getInstance_(Context context) {
        return new ServiceSubMenuAdapter_(context);
    }

    private void init_() {
        inflater = ((LayoutInflater) context_.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
        context = context_;
        afterInject();
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

}
