/*
 * Builds a FavoriteGridAdapter with a new object on every getInstance_ call. It fills in the
 * inflater, beans and context from the given Context and then calls afterInject, so mWidth is
 * computed only after context is set. rebind repeats the same wiring for a new Context.
 */
package com.veldevia.chain.adapter;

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
        afterInject();
    }

    /**
     * Replaces the context and runs init_ again, which also recomputes mWidth for the new context.
     */
    public void rebind(Context context) {
        context_ = context;
        init_();
    }

}
