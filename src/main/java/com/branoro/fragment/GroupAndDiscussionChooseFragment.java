/*
 * Shows the group and discussion choosers in one screen and lets the user switch between them with
 * a two-tab radio group. afterViews first builds both child fragments through initFrag, then
 * places each in its own frame, so both stay attached and a tab switch only changes visibility.
 * Subclasses override initFrag to supply other child fragments while keeping this layout and tab
 * logic.
 */
package com.branoro.fragment;

import android.view.View;
import android.widget.FrameLayout;

import com.branoro.bean.ConnectApplicationBean;
import com.branoro.bean.DiscussionBean;
import com.branoro.common.util.FragmentUtil;
import com.branoro.connect.R;
import com.branoro.widget.NestRadioGroup;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.res.StringRes;

@EFragment(R.layout.fragment_group_discussion)
public class GroupAndDiscussionChooseFragment extends MdBaseChooserFragment {

    @ViewById
    FrameLayout my_group_frame;

    @ViewById
    FrameLayout my_discussion_frame;

    @ViewById
    View group_line;

    @ViewById
    View discussion_line;

    @Bean
    ConnectApplicationBean applicationBean;
    @Bean
    DiscussionBean discussionBean;

    @ViewById
    NestRadioGroup tabs;
    @StringRes
    String groupchat;
    @StringRes
    String group_title;
    @StringRes
    String group_add;
    @StringRes
    String discussion_add;
    /**
     * Set by initFrag and read by afterViews right after, so they stay null until the views are
     * bound.
     */
    GroupChooseFragment groupFragment;
    DiscussionChooseFragment discussionFragment;

    @AfterViews
    void afterViews() {
        // Must run before the two replaceFragment calls, which would otherwise receive null
        // fragments.
        initFrag();
        FragmentUtil.replaceFragment(getChildFragmentManager(), groupFragment, R.id.my_group_frame);
        FragmentUtil.replaceFragment(getChildFragmentManager(), discussionFragment, R.id.my_discussion_frame);
        tabs.setOnCheckedChangeListener(new NestRadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(NestRadioGroup group, int checkedId) {
                // The selected tab's underline is shown and the other becomes INVISIBLE rather
                // than GONE, so it keeps its space, while the unselected list frame is GONE. Ids
                // other than tab1 and tab2 change nothing.
                switch (checkedId) {
                    case R.id.tab1:
                        my_group_frame.setVisibility(View.VISIBLE);
                        my_discussion_frame.setVisibility(View.GONE);
                        group_line.setVisibility(View.VISIBLE);
                        discussion_line.setVisibility(View.INVISIBLE);
                        break;
                    case R.id.tab2:
                        my_group_frame.setVisibility(View.GONE);
                        my_discussion_frame.setVisibility(View.VISIBLE);
                        group_line.setVisibility(View.INVISIBLE);
                        discussion_line.setVisibility(View.VISIBLE);
                        break;
                }
            }
        });
    }

    @Override
    public void refresh() {
    }

    protected void initFrag() {
        groupFragment = GroupChooseFragment_.builder().build();
        discussionFragment = DiscussionChooseFragment_.builder().build();
    }
}
