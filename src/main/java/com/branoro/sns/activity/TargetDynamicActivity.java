/*
 * Shows the same coworkers layout as CoworkersActivity, but builds the fragment with the jid from
 * the intent, and has no options menu.
 */
package com.branoro.sns.activity;

import com.branoro.activity.MdBaseActivity;
import com.branoro.common.util.FragmentUtil;
import com.branoro.connect.R;
import com.branoro.sns.fragment.CoworkersFragment_;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;

@EActivity(R.layout.activity_coworkers)
public class TargetDynamicActivity extends MdBaseActivity {

    /**
     * Filled from the intent extra before afterViews; passed to the fragment as is, null if
     * absent.
     */
    @Extra
    String jid;

    @AfterViews
    void afterViews() {
        FragmentUtil.addFragment(getSupportFragmentManager(), CoworkersFragment_.builder().jid(jid).build(), R.id.coworkers_container);
    }
}
