/*
 * Generated subclass that creates a `ScrollImageAdapter` from a `Context`, assigning its inflater
 * and application bean and then running `afterject`.
 */
package com.branoro.adapter;

import android.content.Context;
import android.view.LayoutInflater;

import com.branoro.bean.ConnectApplicationBean_;

public final class ScrollImageAdapter_
    extends ScrollImageAdapter
{

    private Context context_;

    private ScrollImageAdapter_(Context context) {
        context_ = context;
        init_();
    }

    public static ScrollImageAdapter_ getInstance_(Context context) {
        return new ScrollImageAdapter_(context);
    }

    private void init_() {
        inflater = ((LayoutInflater) context_.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
        applicationBean = ConnectApplicationBean_.getInstance_(context_);
        afterject();
    }

    /**
     * Re-running `init_` also resets `images` and `selected` to new empty lists.
     */
    public void rebind(Context context) {
        context_ = context;
        init_();
    }

}
