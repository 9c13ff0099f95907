/*
 * Concrete subclass that fills the adapter's injected fields by hand. getInstance_ builds a new
 * one per call, init_ sets inflater, application and context from the given Context, and rebind
 * repeats this for another Context.
 */
package com.branoro.groupassistant.adapter;

import android.content.Context;
import android.view.LayoutInflater;

import com.branoro.ConnectApplication_;

public final class GroupMessageListAdapter_
    extends GroupMessageListAdapter
{

    private Context context_;

    private GroupMessageListAdapter_(Context context) {
        context_ = context;
        init_();
    }

    public static GroupMessageListAdapter_ getInstance_(Context context) {
        return new GroupMessageListAdapter_(context);
    }

    private void init_() {
        inflater = ((LayoutInflater) context_.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
        application = ConnectApplication_.getInstance();
        context = context_;
        // Called last, so dateFormat is built only after the other fields are set.
        afterInject();
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

}
