/*
 * Shows one of two bundled HTML agreements in a WebView under a matching title chosen by the
 * isUserPro extra, and destroys the WebView when the activity is destroyed.
 */
package com.branoro.wallet.activity;

import android.os.Bundle;
import android.webkit.WebView;

import com.branoro.activity.MdBaseActivity;
import com.branoro.common.util.ScreenUtil;
import com.branoro.connect.R;
import com.branoro.helper.CustomActionBar;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.ViewById;

/**
 * 用户协议Activity
 */
@EActivity(R.layout.activity_pay_agree)
public class PayAgreeAvtivity extends MdBaseActivity {
	@ViewById
	WebView webview;

	/**
	 * True selects the payUserAgreement asset and its title; false selects payAgreement and the
	 * other title.
	 */
	@Extra
	boolean isUserPro;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		doNotStartService = true;
		super.onCreate(savedInstanceState);
	}

	@AfterViews
	void afterViews() {
		CustomActionBar mCustomActionBar = getCustomActionBar();
		
		// Caps the title width at 200dp, converted to pixels for the screen's density.
		mCustomActionBar.getTitleView().setMaxWidth(ScreenUtil.dip2px(this, 200));
		mCustomActionBar.setTitle(isUserPro?"神州通付客户服务协议":"神州通付快捷支付服务协议");
		mCustomActionBar.showBottomLine(true);

		String url = isUserPro?"file:///android_asset/payUserAgreement.html":"file:///android_asset/payAgreement.html";
		webview.loadUrl(url);

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// 手动释放webview
		this.webview.removeAllViews();
		this.webview.destroy();
	}

}
