/*
 * Builds an OrganizationGroupsAdapter for a given Context by filling its annotated fields and then
 * calling afterInject.
 */
package com.branoro.adapter;

import android.content.Context;
import android.view.LayoutInflater;

import com.branoro.ConnectApplication_;
import com.branoro.bean.ConnectApplicationBean_;
import com.branoro.bean.RyXMPPBean_;

public final class OrganizationGroupsAdapter_
    extends OrganizationGroupsAdapter {

    private Context context_;

    private OrganizationGroupsAdapter_(Context context) {
        context_ = context;
        init_();
    }

    public static OrganizationGroupsAdapter_ getInstance_(Context context) {
        return new OrganizationGroupsAdapter_(context);
    }

    /**
     * Fields are set before afterInject, which reads xmppBean to get the property and vCard
     * manager.
     */
    private void init_() {
        inflater = ((LayoutInflater) context_.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
        application = ConnectApplication_.getInstance();
        xmppBean = RyXMPPBean_.getInstance_(context_);
        applicationBean = ConnectApplicationBean_.getInstance_(context_);
        context = context_;
        afterInject();
    }

    /**
     * Points the adapter at a new Context and reruns init_, so every field is set again and
     * afterInject leaves parentGroupIds a new empty list.
     */
    public void rebind(Context context) {
        context_ = context;
        init_();
    }

}
