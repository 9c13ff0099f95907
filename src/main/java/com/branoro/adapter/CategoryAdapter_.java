/*
 * Creates CategoryAdapter instances tied to a context. It sets the layout inflater from the
 * context's system service, the ConnectApplicationBean and the context, then calls afterInject,
 * which needs the context to compute mRadius. rebind redoes this for a new context.
 */
package com.branoro.adapter;

import android.content.Context;
import android.view.LayoutInflater;

import com.branoro.bean.ConnectApplicationBean_;

public final class CategoryAdapter_ extends CategoryAdapter
{
    private Context context_;

    private CategoryAdapter_(Context context) {
        context_ = context;
        init_();
    }

    public static CategoryAdapter_ getInstance_(Context context) {
        return new CategoryAdapter_(context);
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
