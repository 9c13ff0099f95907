/*
 * Hosts three tabs behind a custom radio-button bar: two FileBrowserActivity instances with
 * select_part 1 and 2, and a TransportActivity. onCreate reads an optional starting directory from
 * the extras, binds the radio buttons, then builds the tabs. initBarUI must run before
 * initTabHost, which highlights one of those buttons. The first tab always opens at gid, fid and
 * parent 0, while the second receives the starting directory. A nonzero starting gid makes the
 * second tab the one shown first.
 */
package com.branoro.cloud.android.activity;

import android.app.TabActivity;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TabHost;

import com.branoro.cloud.android.filebrowser.activity.FileBrowserActivity;
import com.branoro.cloud.android.transport.TransportActivity;
import com.branoro.connect.R;

public class HomeActivity extends TabActivity implements
		CompoundButton.OnCheckedChangeListener {

	public static final String CHANGE_RADIO_STATE = "change_radio_state";

	private static final String TAG_PERSONAL = "personal_tag";
	private static final String TAG_ORGSHARE = "orgshare_tag";
	private static final String TAG_TRANSPORT = "transport_tag";

	private TabHost mTabHost;
	private RadioGroup maingroup;
	private RadioButton mRadioPerson, mRadioOrgShare, mRadioTrans;

	/**
	 * Starting directory for the second tab; all three stay 0 when no extras are supplied.
	 */
	private long mInitDirGid = 0;
	private long mInitDirFid = 0;
	private long mInitDirParent = 0;

	private String mInitDitTitle;
	private String mCurrentUpLoadjid;

	private Intent mIntentPerson;
	private Intent mIntentOrgShare;
	private Intent mIntentTrans;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cloud_activity_home);
		initDirData();
		initBarUI();
		initTabHost();
	}

	/**
	 * Missing keys in a present bundle fall back to 0 and a null title. With no extras at all, the
	 * ids are zeroed and the title is set to the net-files label. current_jid is read from the
	 * intent, so it is null when absent.
	 */
	private void initDirData() {
		mInitDirGid = 0;
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();

		if (null != bundle) {
			mInitDirGid = bundle.getLong("current_gid",
					mInitDirGid);
			mInitDirFid = bundle.getLong("current_fid", 0);
			mInitDirParent = bundle.getLong("current_parent",
					0);
			mInitDitTitle = bundle.getString("current_name");
			mCurrentUpLoadjid = intent
					.getStringExtra("current_jid");
		} else {
			mInitDirGid = 0;
			mInitDirFid = 0;
			mInitDirParent = 0;
			mInitDitTitle = getString(R.string.ui_main_menu_show_net_files);
		}
	}

	/**
	 * Builds a tab with a text label and icon whose content is the given activity intent.
	 */
	private TabHost.TabSpec buildTabSpec(String tag, int resLabel, int resIcon,
			final Intent content) {
		return mTabHost
				.newTabSpec(tag)
				.setIndicator(getString(resLabel),
						getResources().getDrawable(resIcon))
				.setContent(content);
	}

	private void initTabHost() {
		mIntentPerson = new Intent(this, FileBrowserActivity.class);
		mIntentPerson.putExtra("select_part", 1);
		mIntentPerson.putExtra("current_name",
				getString(R.string.ui_main_menu_show_net_files));
		mIntentPerson.putExtra("current_gid", 0L);
		mIntentPerson.putExtra("current_fid", 0L);
		mIntentPerson.putExtra("current_parent", 0L);
		mIntentPerson.putExtra("current_jid",
				mCurrentUpLoadjid);

		mIntentOrgShare = new Intent(this, FileBrowserActivity.class);
		mIntentOrgShare.putExtra("select_part", 2);
		// A null or empty starting title is replaced by the group-files label.
		mIntentOrgShare.putExtra("current_name",

		TextUtils.isEmpty((mInitDitTitle)) ? getString(R.string.ui_main_menu_show_group_files)
				: mInitDitTitle);

		mIntentOrgShare.putExtra("current_gid", mInitDirGid);
		mIntentOrgShare.putExtra("current_fid", mInitDirFid);
		mIntentOrgShare.putExtra("current_parent",
				mInitDirParent);
		mIntentOrgShare.putExtra("current_jid",
				mCurrentUpLoadjid);

		mIntentTrans = new Intent(this, TransportActivity.class);

		mTabHost = getTabHost();

		mTabHost.addTab(buildTabSpec(TAG_PERSONAL, R.string.home_personal,
				R.drawable.cloud_tabbar_button_person, mIntentPerson));
		mTabHost.addTab(buildTabSpec(TAG_ORGSHARE, R.string.home_orgshare,
				R.drawable.cloud_tabbar_button_orgshare, mIntentOrgShare));
		mTabHost.addTab(buildTabSpec(TAG_TRANSPORT, R.string.home_transport,
				R.drawable.cloud_tabbar_button_transport, mIntentTrans));

		// Example: launched with current_gid 5, the second tab is shown and its button
		// highlighted; launched with no extras, gid stays 0 and the first tab is shown.
		if (mInitDirGid == 0) {
			// Switching the tab does not restyle the radio bar, so the chosen button's icon and
			// text color are set here by hand.
			mTabHost.setCurrentTabByTag(TAG_PERSONAL);
			mRadioPerson.setCompoundDrawablesWithIntrinsicBounds(0,
					R.drawable.cloud_home_person_on, 0, 0);
			mRadioPerson.setTextColor(getResources().getColor(
					R.color.color_title_blue));
		} else {
			mTabHost.setCurrentTabByTag(TAG_ORGSHARE);
			mRadioOrgShare.setCompoundDrawablesWithIntrinsicBounds(0,
					R.drawable.cloud_home_orgshare_on, 0, 0);
			mRadioOrgShare.setTextColor(getResources().getColor(
					R.color.color_title_blue));
		}
	}

	/**
	 * Must run before initTabHost, which dereferences mRadioPerson and mRadioOrgShare.
	 */
	private void initBarUI() {
		maingroup = (RadioGroup) findViewById(R.id.home_radio);
		mRadioPerson = (RadioButton) findViewById(R.id.rb_personal);
		mRadioPerson.setOnCheckedChangeListener(this);
		mRadioOrgShare = (RadioButton) findViewById(R.id.rb_orgshare);
		mRadioOrgShare.setOnCheckedChangeListener(this);
		mRadioTrans = (RadioButton) findViewById(R.id.rb_transport);
		mRadioTrans.setOnCheckedChangeListener(this);
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Unchecking a sibling also calls back here with false, so only the newly checked button
		// acts. All three are reset first, and then the checked one gets the "on" icon and blue
		// text.
		if (isChecked) {
			clearSelection();
			switch (buttonView.getId()) {
			case R.id.rb_personal:
				mTabHost.setCurrentTabByTag(TAG_PERSONAL);
				mRadioPerson.setCompoundDrawablesWithIntrinsicBounds(0,
						R.drawable.cloud_home_person_on, 0, 0);
				mRadioPerson.setTextColor(getResources().getColor(
						R.color.color_title_blue));
				break;
			case R.id.rb_orgshare:
				mTabHost.setCurrentTabByTag(TAG_ORGSHARE);
				mRadioOrgShare.setCompoundDrawablesWithIntrinsicBounds(0,
						R.drawable.cloud_home_orgshare_on, 0, 0);
				mRadioOrgShare.setTextColor(getResources().getColor(
						R.color.color_title_blue));
				break;
			case R.id.rb_transport:
				mTabHost.setCurrentTabByTag(TAG_TRANSPORT);
				mRadioTrans.setCompoundDrawablesWithIntrinsicBounds(0,
						R.drawable.cloud_home_transport_on, 0, 0);
				mRadioTrans.setTextColor(getResources().getColor(
						R.color.color_title_blue));
				break;
			}
		}
	}

	/**
	 * Puts every button back to its normal icon and gray text so at most one looks selected.
	 */
	public void clearSelection() {

		mRadioPerson.setCompoundDrawablesWithIntrinsicBounds(0,
				R.drawable.cloud_home_person, 0, 0);
		mRadioPerson.setTextColor(getResources().getColor(
				R.color.color_txt_gray_subname));

		mRadioOrgShare.setCompoundDrawablesWithIntrinsicBounds(0,
				R.drawable.cloud_home_orgshare, 0, 0);
		mRadioOrgShare.setTextColor(getResources().getColor(
				R.color.color_txt_gray_subname));

		mRadioTrans.setCompoundDrawablesWithIntrinsicBounds(0,
				R.drawable.cloud_home_transport, 0, 0);
		mRadioTrans.setTextColor(getResources().getColor(
				R.color.color_txt_gray_subname));
	}

	protected void onStart() {
		super.onStart();
		IntentFilter intentFilter = new IntentFilter();
		// The filter lists only CHANGE_RADIO_STATE.
		intentFilter.addAction(CHANGE_RADIO_STATE);
	}

}
