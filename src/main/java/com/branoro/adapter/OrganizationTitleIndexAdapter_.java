/*
 * Creates an OrganizationTitleIndexAdapter for a Context, sets its inflater and context, then
 * calls the empty afterInject.
 */
package com.branoro.adapter;

import android.content.Context;
import android.view.LayoutInflater;

public final class OrganizationTitleIndexAdapter_
    extends OrganizationTitleIndexAdapter {

    private Context context_;

    private OrganizationTitleIndexAdapter_(Context context) {
        context_ = context;
        init_();
    }

    public static OrganizationTitleIndexAdapter_ getInstance_(Context context) {
        return new OrganizationTitleIndexAdapter_(context);
    }

    private void init_() {
        inflater = ((LayoutInflater) context_.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
        context = context_;
        afterInject();
    }

    /**
     * Points the adapter at a new Context and sets the inflater and context again from it.
     */
    public void rebind(Context context) {
        context_ = context;
        init_();
    }

}
