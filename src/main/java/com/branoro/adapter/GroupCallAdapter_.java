/*
 * Creates GroupCallAdapter by resolving its fields from a Context: the owner and admin labels from
 * core resources, the inflater, the application singleton, and the XMPP and application beans.
 * afterInject then takes the connection and JID property source from xmppBean. rebind runs the
 * same setup with a new context and leaves showCheckBox and jids unchanged.
 */
package com.branoro.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;

import com.branoro.ConnectApplication_;
import com.branoro.bean.ConnectApplicationBean_;
import com.branoro.bean.RyXMPPBean_;
import com.branoro.core.R;

public final class GroupCallAdapter_
    extends GroupCallAdapter
{

    private Context context_;

    private GroupCallAdapter_(Context context) {
        context_ = context;
        init_();
    }

    public static GroupCallAdapter_ getInstance_(Context context) {
        return new GroupCallAdapter_(context);
    }

    private void init_() {
        Resources resources_ = context_.getResources();
        member_type_admin = resources_.getString(R.string.member_type_admin);
        member_type_owner = resources_.getString(R.string.member_type_owner);
        inflater = ((LayoutInflater) context_.getSystemService("layout_inflater"));
        // The application comes from its static instance, not from context_, so rebind does not
        // change it.
        application = ConnectApplication_.getInstance();
        xmppBean = RyXMPPBean_.getInstance_(context_);
        applicationBean = ConnectApplicationBean_.getInstance_(context_);
        context = context_;
        // Must come last because afterInject reads xmppBean, which is assigned just above.
        afterInject();
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

}
