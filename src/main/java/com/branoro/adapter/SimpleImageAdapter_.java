/*
 * Creates SimpleImageAdapter instances by assigning the inflater, the application bean and the
 * context from the given Context, then calling afterInject; rebind points the adapter at a new
 * Context and runs the same setup again.
 */
package com.branoro.adapter;

import android.content.Context;
import android.view.LayoutInflater;

import com.branoro.bean.ConnectApplicationBean_;

public final class SimpleImageAdapter_
    extends SimpleImageAdapter
{
    private Context context_;

    private SimpleImageAdapter_(Context context) {
        context_ = context;
        init_();
    }

    public static SimpleImageAdapter_ getInstance_(Context context) {
        return new SimpleImageAdapter_(context);
    }

    private void init_() {
        inflater = ((LayoutInflater) context_.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
        applicationBean = ConnectApplicationBean_.getInstance_(context_);
        context = context_;
        afterInject();
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

}
