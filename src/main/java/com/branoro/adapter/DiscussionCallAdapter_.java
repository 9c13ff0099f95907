/*
 * Creates the member adapter from a Context. It fills the inflater, the application, both beans
 * and the root context, then calls afterInject, so the connection and property are ready for
 * getView. Each getInstance_ call returns a new adapter.
 */
package com.branoro.adapter;

import android.content.Context;
import android.view.LayoutInflater;

import com.branoro.ConnectApplication_;
import com.branoro.bean.ConnectApplicationBean_;
import com.branoro.bean.RyXMPPBean_;

public final class DiscussionCallAdapter_
    extends DiscussionCallAdapter
{

    private Context context_;

    private DiscussionCallAdapter_(Context context) {
        context_ = context;
        init_();
    }

    public static DiscussionCallAdapter_ getInstance_(Context context) {
        return new DiscussionCallAdapter_(context);
    }

    private void init_() {
        inflater = ((LayoutInflater) context_.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
        application = ConnectApplication_.getInstance();
        applicationBean = ConnectApplicationBean_.getInstance_(context_);
        xmppBean = RyXMPPBean_.getInstance_(context_);
        context = context_;
        afterInject();
    }

    /**
     * Swaps the context and fetches every dependency again; jids and the checkbox flag keep their
     * values.
     */
    public void rebind(Context context) {
        context_ = context;
        init_();
    }

}
