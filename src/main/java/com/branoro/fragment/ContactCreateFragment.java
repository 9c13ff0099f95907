/*
 * Serves as the menu page of ContactChooserActivity: each tapped entry swaps in a different
 * chooser fragment for groups and discussions, organization, roster, sessions or contact search.
 * The common-contacts block shows when the activity is creating a session, and otherwise only when
 * its getIsChoonse flag is set. Every handler checks the activity type first, so under any other
 * activity taps do nothing.
 */
package com.branoro.fragment;

import android.view.View;

import com.branoro.activity.ContactChooserActivity;
import com.branoro.connect.R;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

/**
 * 通讯录
 */
@EFragment(R.layout.fragment_contact_create)
public class ContactCreateFragment extends MdBaseChooserFragment {
    @ViewById
    View search_layout;
    @ViewById
    View contact_common_ll;

    @AfterViews
    void afterViews(){
        if(getActivity()instanceof ContactChooserActivity){
            if (((ContactChooserActivity)getActivity()).isCreateSession()) {
                contact_common_ll.setVisibility(View.VISIBLE);
            }else{
                boolean isChoonse = ((ContactChooserActivity)getActivity()).getIsChoonse();
                contact_common_ll.setVisibility(isChoonse ? View.VISIBLE : View.GONE);
            }
        }
    }

    /**
     * This page keeps no list or selection to redraw, so refresh does nothing.
     */
    @Override
    public void refresh() {

    }

    @Click(R.id.contact_group)
    void clickContactGroup(){
        if(getActivity()instanceof ContactChooserActivity)
            ((ContactChooserActivity)getActivity()).changeFragment(new GroupAndDiscussionChooseFragment_());
    }


    @Click(R.id.contact_organization)
    void clickContactOrganization(){
        if(getActivity()instanceof ContactChooserActivity)
            ((ContactChooserActivity)getActivity()).changeFragment(new OrganizationChooserFragment_());
    }

    @Click(R.id.contact_create)
    void clickContactCreate(){
        if(getActivity()instanceof ContactChooserActivity)
            ((ContactChooserActivity)getActivity()).changeFragment(new RosterChooseFragment_());
    }

    @Click(R.id.contact_session)
    void clickContactSession(){
        if(getActivity()instanceof ContactChooserActivity)
            ((ContactChooserActivity)getActivity()).changeFragment(new SessionChooseFragment_());
    }




    /**
     * Both this and the voice entry below open the same search fragment; the text entry sets
     * isAutoSpeakMode to false and the voice entry sets it to true.
     */
    @Click(R.id.search_layout)
    void clickSearch(){
        if(getActivity()instanceof ContactChooserActivity)
            ((ContactChooserActivity)getActivity()).changeFragment(ContactSearchChooseFragment_.builder().isAutoSpeakMode(false).build());
    }
    @Click(R.id.voice_layout)
    void clickSearchAudio(){
        if(getActivity()instanceof ContactChooserActivity)
            ((ContactChooserActivity)getActivity()).changeFragment(ContactSearchChooseFragment_.builder().isAutoSpeakMode(true).build());
    }

}
