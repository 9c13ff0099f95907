/*
 * Creates ServiceSearchAdapter instances by assigning the inflater, both beans and the Context
 * from the given Context before calling afterInject; rebind points the adapter at a new Context
 * and redoes all of it.
 */
package com.branoro.adapter;

import android.content.Context;
import android.view.LayoutInflater;

import com.branoro.bean.ConnectApplicationBean_;
import com.branoro.bean.ModuleBean_;

public final class ServiceSearchAdapter_
    extends ServiceSearchAdapter
{
    private Context context_;

    private ServiceSearchAdapter_(Context context) {
        context_ = context;
        init_();
    }

    public static ServiceSearchAdapter_ getInstance_(Context context) {
        // Each call returns a new adapter; nothing is cached.
        return new ServiceSearchAdapter_(context);
    }

    private void init_() {
        inflater = ((LayoutInflater) context_.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
        applicationBean = ConnectApplicationBean_.getInstance_(context_);
        moduleBean = ModuleBean_.getInstance_(context_);
        context = context_;
        afterInject();
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

}
