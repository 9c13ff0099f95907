/*
 * Creates an OrganizationTitleAdapterHolder for a Context, sets its inflater and context, then
 * runs afterInject to compute the width and create an empty list.
 */
package com.branoro.adapter;

import android.content.Context;
import android.view.LayoutInflater;

public final class OrganizationTitleAdapterHolder_
    extends OrganizationTitleAdapterHolder {

    private Context context_;

    private OrganizationTitleAdapterHolder_(Context context) {
        context_ = context;
        init_();
    }

    public static OrganizationTitleAdapterHolder_ getInstance_(Context context) {
        return new OrganizationTitleAdapterHolder_(context);
    }

    private void init_() {
        inflater = ((LayoutInflater) context_.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
        context = context_;
        afterInject();
    }

    /**
     * Rebinding reruns afterInject, which replaces mDatas with a new empty list, so the data must
     * be set again.
     */
    public void rebind(Context context) {
        context_ = context;
        init_();
    }

}
