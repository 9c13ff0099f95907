/*
 * Hosts AppCategoryFragment_ in the container frame under the "add" title, and opens module search
 * from the title-bar search icon.
 */
package com.branoro.activity;

import android.widget.FrameLayout;

import com.branoro.common.util.FragmentUtil;
import com.branoro.connect.R;
import com.branoro.fragment.AppCategoryFragment_;
import com.branoro.helper.ConnectIntentBuilder;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_app_category)
public class AppCategoryActivity extends MdBaseActivity {

    @ViewById
    FrameLayout container;

    @AfterViews
    void afterViews() {
        getCustomActionBar().setTitle(getString(com.branoro.core.R.string.add));
        // The target id comes from the core R class; each run of afterViews replaces whatever
        // fragment is already in the container.
        FragmentUtil.replaceFragment(getSupportFragmentManager(), AppCategoryFragment_.builder().build(), com.branoro.core.R.id.container);

    }

    @Click(R.id.img_search_title_right)
    void search() {
        startActivity(ConnectIntentBuilder.buildModuleSearch());
    }
}
