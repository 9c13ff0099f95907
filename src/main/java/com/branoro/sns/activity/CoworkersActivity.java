/*
 * Hosts the coworkers list fragment in coworkers_container and adds a menu item that opens the
 * publish screen built by ConnectIntentBuilder.
 */
package com.branoro.sns.activity;

import android.view.MenuItem;

import com.branoro.activity.MdBaseActivity;
import com.branoro.common.util.FragmentUtil;
import com.branoro.connect.R;
import com.branoro.helper.ConnectIntentBuilder;
import com.branoro.sns.fragment.CoworkersFragment_;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.OptionsMenu;

@OptionsMenu(R.menu.publish_dynamic)
@EActivity(R.layout.activity_coworkers)
public class CoworkersActivity extends MdBaseActivity {

    @AfterViews
    void afterViews() {
        // The fragment is built with no jid, unlike in TargetDynamicActivity.
        FragmentUtil.addFragment(getSupportFragmentManager(), CoworkersFragment_.builder().build(), R.id.coworkers_container);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_publish_dynamic:
                startActivity(ConnectIntentBuilder.buildPublishDynamic());
                break;
        }
        // Every item, including the publish one, still goes on to the base handling.
        return super.onOptionsItemSelected(item);
    }

}
