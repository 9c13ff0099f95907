/*
 * Creates a FavoriteGridAdapter for a Context, assigning its inflater, application and module
 * beans, and root context by hand. rebind redoes the wiring with a new context.
 */
package com.branoro.adapter;

import android.content.Context;
import android.view.LayoutInflater;

import com.branoro.bean.ConnectApplicationBean_;
import com.branoro.bean.ModuleBean_;

public final class FavoriteGridAdapter_
        extends FavoriteGridAdapter {

    private Context context_;

    private FavoriteGridAdapter_(Context context) {
        context_ = context;
        init_();
    }

    public static FavoriteGridAdapter_ getInstance_(Context context) {
        return new FavoriteGridAdapter_(context);
    }

    private void init_() {
        inflater = ((LayoutInflater) context_.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
        applicationBean = ConnectApplicationBean_.getInstance_(context_);
        moduleBean = ModuleBean_.getInstance_(context_);
        context = context_;

        // Follows the context assignment because afterInject reads context to get the display
        // width.
        afterInject();
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

}
