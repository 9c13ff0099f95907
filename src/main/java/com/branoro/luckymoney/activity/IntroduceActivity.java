/*
 * Displays the activity_lm_introduction layout and, once AndroidAnnotations has bound the views,
 * sets the action-bar title to the injected lm_directional_luckymoney_introduction string.
 */
package com.branoro.luckymoney.activity;

import com.branoro.activity.MdBaseActivity;
import com.branoro.connect.R;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.res.StringRes;

@EActivity(R.layout.activity_lm_introduction)
public class IntroduceActivity extends MdBaseActivity {

    @StringRes
    String lm_directional_luckymoney_introduction;

    @AfterViews
    public void afterViews() {
        getCustomActionBar().setTitle(lm_directional_luckymoney_introduction);
    }

}
