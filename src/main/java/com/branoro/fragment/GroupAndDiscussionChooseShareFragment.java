/*
 * Reuses the group-and-discussion tab screen but fills its two frames with the share variants of
 * the group and discussion choosers.
 */
package com.branoro.fragment;

import com.branoro.connect.R;

import org.androidannotations.annotations.EFragment;

@EFragment(R.layout.fragment_group_discussion)
public class GroupAndDiscussionChooseShareFragment extends GroupAndDiscussionChooseFragment {

    @Override
    protected void initFrag() {
        groupFragment = GroupChooseShareFragment_.builder().build();
        discussionFragment = DiscussionChooseShareFragment_.builder().build();
    }
}
