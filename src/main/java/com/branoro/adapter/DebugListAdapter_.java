/*
 * Creates DebugListAdapter instances bound to a given Context. The inflater, moduleBean, moduleDao
 * and context are filled from that context, and then afterInject is called. rebind switches the
 * context and repeats the same steps.
 */
package com.branoro.adapter;

import android.content.Context;
import android.view.LayoutInflater;

import com.branoro.bean.ModuleBean_;
import com.branoro.database.ModuleDao_;

public final class DebugListAdapter_
    extends DebugListAdapter
{

    private Context context_;

    private DebugListAdapter_(Context context) {
        context_ = context;
        init_();
    }

    public static DebugListAdapter_ getInstance_(Context context) {
        return new DebugListAdapter_(context);
    }

    private void init_() {
        inflater = ((LayoutInflater) context_.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
        moduleBean = ModuleBean_.getInstance_(context_);
        moduleDao = ModuleDao_.getInstance_(context_);
        context = context_;
        // Called only after every field is assigned, so afterInject sees the beans and DAO already
        // set.
        afterInject();
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

}
