/*
 * Share version of the contact-create screen: each entry point is overridden to open the share
 * variant of its chooser in the host ContactChooserActivity. When the package type is CONNECT_OUT
 * and roleBean reports a chain role, the group entry and tips are hidden, the organization label
 * is replaced, and organization, search and audio search all launch ContactSearchActivity_ in
 * choose mode instead. The same condition is read again in afterView and in each click handler, so
 * they agree as long as package type and role stay the same.
 */
package com.branoro.fragment;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.branoro.ConnectApplication;
import com.branoro.activity.ContactChooserActivity;
import com.branoro.bean.RoleBean;
import com.branoro.common.config.PackageType;
import com.branoro.connect.R;
import com.veldevia.chain.activity.ContactSearchActivity_;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.App;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.fragment_contact_create)
public class ContactShareChooseFragment extends ContactCreateFragment {
    @App
    ConnectApplication application;

    @Bean
    RoleBean roleBean;

    @ViewById
    View tv_choose_tips;

    @ViewById
    View contact_group_ll;

    @ViewById
    TextView organization_tv;

    /**
     * Shows or hides the group row and tips by that condition; the organization label is changed
     * only in the hidden case.
     */
    @AfterViews
    void afterView() {
        if (application.getPackType() == PackageType.CONNECT_OUT && roleBean.hasChainRole()) {
            contact_group_ll.setVisibility(View.GONE);
            tv_choose_tips.setVisibility(View.GONE);
            organization_tv.setText(R.string.chain_midea_contact);
        } else {
            contact_group_ll.setVisibility(View.VISIBLE);
            tv_choose_tips.setVisibility(View.VISIBLE);
        }
    }

    @Click(R.id.contactGroup)
    @Override
    void clickContactGroup() {
        // Each fragment switch sits behind an instanceof check, so under any other host the click
        // does nothing.
        if (getActivity() instanceof ContactChooserActivity) {
            ((ContactChooserActivity) getActivity()).changeFragment(new GroupAndDiscussionChooseShareFragment_());
        }
    }

    @Click(R.id.contactOrganization)
    @Override
    void clickContactOrganization() {
        if (application.getPackType() == PackageType.CONNECT_OUT && roleBean.hasChainRole()) {
            // Starts ContactSearchActivity_ with isFromChoose set and FLAG_ACTIVITY_NEW_TASK.
            ContactSearchActivity_.intent(getActivity()).isFromChoose(true).flags(Intent.FLAG_ACTIVITY_NEW_TASK).start();
        } else {
            if (getActivity() instanceof ContactChooserActivity) {
                ((ContactChooserActivity) getActivity()).changeFragment(new OrganizationChooserShareFragment_());
            }
        }
    }

    @Click(R.id.createContact)
    @Override
    void clickContactCreate() {
        if (getActivity() instanceof ContactChooserActivity) {
            ((ContactChooserActivity) getActivity()).changeFragment(new RosterChooseShareFragment_());
        }
    }

    @Click(R.id.contactSession)
    @Override
    void clickContactSession() {
        if (getActivity() instanceof ContactChooserActivity) {
            ((ContactChooserActivity) getActivity()).changeFragment(new SessionChooseShareFragment_());
        }
    }

    @Click(R.id.contactSearch)
    @Override
    void clickSearch() {
        if (application.getPackType() == PackageType.CONNECT_OUT && roleBean.hasChainRole()) {
            ContactSearchActivity_.intent(getActivity()).isFromChoose(true).flags(Intent.FLAG_ACTIVITY_NEW_TASK).start();
        } else {
            if (getActivity() instanceof ContactChooserActivity) {
                ((ContactChooserActivity) getActivity()).changeFragment(new ContactSearchChooseShareFragment_());
            }
        }
    }

    /**
     * Opens the same share search fragment as clickSearch; isAutoSpeakMode is not set on it.
     */
    @Click(R.id.audioSearch)
    @Override
    void clickSearchAudio() {
        if (application.getPackType() == PackageType.CONNECT_OUT && roleBean.hasChainRole()) {
            ContactSearchActivity_.intent(getActivity()).isFromChoose(true).flags(Intent.FLAG_ACTIVITY_NEW_TASK).start();
        } else {
            if (getActivity() instanceof ContactChooserActivity) {
                ((ContactChooserActivity) getActivity()).changeFragment(new ContactSearchChooseShareFragment_());
            }
        }
    }

}
