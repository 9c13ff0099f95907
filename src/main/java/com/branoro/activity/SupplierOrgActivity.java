/*
 * Hosts the supplier organisation fragment under the mc_supplier title. A RESULT_OK result for
 * request code 100 is passed back to this activity's caller before it closes. The back key goes to
 * the fragment's preOrgan instead of closing the activity directly.
 */
package com.branoro.activity;

import android.content.Intent;

import com.branoro.common.util.FragmentUtil;
import com.branoro.connect.R;
import com.branoro.fragment.SupplierOrgFragment;
import com.branoro.fragment.SupplierOrgFragment_;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.res.StringRes;

@EActivity(R.layout.activity_fragment_container)
public class SupplierOrgActivity extends MdBaseActivity {

    @StringRes
    String mc_supplier;

    SupplierOrgFragment orgFragment;

    @AfterViews
    void afterViews() {
        getCustomActionBar().setTitle(mc_supplier);
        orgFragment = SupplierOrgFragment_.builder().build();
        FragmentUtil.replaceFragment(getSupportFragmentManager(),
                orgFragment, com.branoro.core.R.id.container);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result for request 100 is forwarded, and the caller receives the same data
        // intent. Any other result leaves this screen open.
        if (resultCode == RESULT_OK && requestCode == 100) {
            setResult(RESULT_OK, data);
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is never called, so whether back closes anything depends entirely on
        // preOrgan.
        orgFragment.preOrgan();
    }

}
