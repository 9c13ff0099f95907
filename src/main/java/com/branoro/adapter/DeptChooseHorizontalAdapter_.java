/*
 * Builds the adapter from a Context: it fills the inflater and both beans, then calls afterInject
 * so the organization and the empty list exist before use. Each getInstance_ call returns a new
 * adapter.
 */
package com.branoro.adapter;

import android.content.Context;
import android.view.LayoutInflater;

import com.branoro.bean.ConnectApplicationBean_;
import com.branoro.bean.RyXMPPBean_;

public final class DeptChooseHorizontalAdapter_
    extends DeptChooseHorizontalAdapter
{

    private Context context_;

    private DeptChooseHorizontalAdapter_(Context context) {
        context_ = context;
        init_();
    }

    public static DeptChooseHorizontalAdapter_ getInstance_(Context context) {
        return new DeptChooseHorizontalAdapter_(context);
    }

    private void init_() {
        inflater = ((LayoutInflater) context_.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
        xmppBean = RyXMPPBean_.getInstance_(context_);
        applicationBean = ConnectApplicationBean_.getInstance_(context_);
        afterInject();
    }

    /**
     * Rerunning init_ also swaps in a new empty item list, so data must be set again afterwards.
     */
    public void rebind(Context context) {
        context_ = context;
        init_();
    }

}
