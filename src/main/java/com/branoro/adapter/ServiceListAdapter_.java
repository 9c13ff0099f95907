/*
 * Creates ServiceListAdapter instances from a Context. init_ assigns the inflater,
 * applicationBean, moduleBean and context, then calls afterInject. rebind repeats the same steps
 * against a new context.
 */
package com.branoro.adapter;

import android.content.Context;
import android.view.LayoutInflater;

import com.branoro.bean.ConnectApplicationBean_;
import com.branoro.bean.ModuleBean_;

public final class ServiceListAdapter_
    extends ServiceListAdapter
{

    private Context context_;

    private ServiceListAdapter_(Context context) {
        context_ = context;
        init_();
    }

    /**
     * Returns a new instance on every call.
     */
    public static ServiceListAdapter_ getInstance_(Context context) {
        return new ServiceListAdapter_(context);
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
