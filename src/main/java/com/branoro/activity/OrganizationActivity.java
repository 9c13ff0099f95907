/*
 * Hosts OrganizationFragment, built with the isLm extra, and routes activity-level events to it.
 * The back key first asks the fragment to step back a level. The sync menu item opens the
 * fragment's dialog and is visible only when the fragment reports that a sync is needed. A
 * successful result for request code 100 is handed straight back to this screen's caller.
 */
package com.branoro.activity;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.Menu;

import com.branoro.common.log.FxLog;
import com.branoro.common.util.FragmentUtil;
import com.branoro.connect.R;
import com.branoro.fragment.OrganizationFragment;
import com.branoro.fragment.OrganizationFragment_;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.OptionsItem;
import org.androidannotations.annotations.OptionsMenu;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.res.StringRes;

@EActivity(R.layout.activity_fragment_container)
@OptionsMenu(R.menu.organization)
public class OrganizationActivity extends MdBaseActivity{
	@StringRes
	String organization;
	OrganizationFragment organizationFragment;
	@Extra
	boolean isLm;
	@AfterViews
	void afterViews(){
		getCustomActionBar().setTitle(organization);
		organizationFragment=OrganizationFragment_.builder().isLm(isLm).build();
		FragmentUtil.replaceFragment(getSupportFragmentManager(),organizationFragment, com.branoro.core.R.id.container);
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only RESULT_OK for request code 100 is forwarded; this screen then closes with the same
		// Intent, while any other result leaves it open.
		if (resultCode== RESULT_OK&&requestCode==100){
			setResult(RESULT_OK,data);
			finish();
		}
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK){
			// preOrgan returning true means the fragment consumed the back press; false lets the
			// activity handle it normally.
			if (organizationFragment.preOrgan()){
				return true;
			}
		}
		return super.onKeyUp(keyCode, event);
	}
	@OptionsItem(R.id.action_synchronous)
	void clickSynOrg(){
		organizationFragment.showDialog();
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean isCreate = super.onCreateOptionsMenu(menu);
		// The sync item's visibility follows the fragment's isNeedSyn each time the menu is
		// created.
		showSyncMenu(organizationFragment.isNeedSyn());
		return isCreate;
	}

	@UiThread(propagation = UiThread.Propagation.REUSE)
	public void showSyncMenu(boolean isNeedSyn) {
		try {
			if (this != null && !this.isFinishing()){
				getCustomActionBar().setMenuVisible(R.id.action_synchronous,isNeedSyn);
			}
		} catch (Exception e) {
			FxLog.e(e.getMessage());
		}
	}
}
