/*
 * Builds ServiceMessageMultAdapter instances from a Context by filling each injected field
 * directly and then calling afterInject; rebind swaps the Context and repeats the whole setup.
 */
package com.branoro.adapter;

import android.content.Context;
import android.view.LayoutInflater;

import com.branoro.ConnectApplication_;
import com.branoro.bean.ConnectApplicationBean_;

public final class ServiceMessageMultAdapter_
    extends ServiceMessageMultAdapter
{
    private Context context_;

    private ServiceMessageMultAdapter_(Context context) {
        context_ = context;
        init_();
    }

    public static ServiceMessageMultAdapter_ getInstance_(Context context) {
        return new ServiceMessageMultAdapter_(context);
    }

    private void init_() {
        inflater = ((LayoutInflater) context_.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
        application = ConnectApplication_.getInstance();
        applicationBean = ConnectApplicationBean_.getInstance_(context_);
        // context is assigned before afterInject because afterInject reads it to size the header
        // image.
        context = context_;
        afterInject();
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

}
