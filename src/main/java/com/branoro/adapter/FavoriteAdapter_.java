/*
 * Creates a FavoriteAdapter for a Context, assigning its inflater, application and module beans,
 * and root context by hand. rebind redoes this with a new context.
 */
package com.branoro.adapter;

import android.content.Context;
import android.view.LayoutInflater;

import com.branoro.bean.ConnectApplicationBean_;
import com.branoro.bean.ModuleBean_;

public final class FavoriteAdapter_
        extends FavoriteAdapter {

    private Context context_;

    private FavoriteAdapter_(Context context) {
        context_ = context;
        init_();
    }

    public static FavoriteAdapter_ getInstance_(Context context) {
        return new FavoriteAdapter_(context);
    }

    private void init_() {
        inflater = ((LayoutInflater) context_.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
        applicationBean = ConnectApplicationBean_.getInstance_(context_);
        moduleBean = ModuleBean_.getInstance_(context_);
        context = context_;

        // Must follow the context assignment, since afterInject measures the display through
        // context.
        afterInject();
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

}
