/*
 * Lets the user enter an amount to send to one recipient and hands the payment over to
 * PayActivity_. refreshUI resolves the recipient into the mGlobalJid, mGlobalCn and mGlobalUid
 * fields, which the click and event handlers read later. The recipient comes from a chooser JSON
 * extra or, failing that, from a jid extra, which may also carry a fixed amount. change() enables
 * OK only for a well-formed, nonzero amount. onClickOKButton blocks transfers to oneself and
 * amounts above MAX_MONEY, then transfer passes the amount on in cents. A TRANSFER PayEvent closes
 * the screen.
 */
package com.branoro.wallet.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.branoro.activity.MdBaseActivity;
import com.branoro.bean.CommonTitleBean;
import com.branoro.bean.ConnectApplicationBean;
import com.branoro.common.log.FxLog;
import com.branoro.common.util.SystemUtil;
import com.branoro.connect.R;
import com.branoro.wallet.bean.WalletBean;
import com.branoro.wallet.tool.ArithUtil;
import com.branoro.wallet.tool.WalletEvent;
import com.branoro.wallet.type.PayResult;
import com.branoro.wallet.type.TradeType;
import com.branoro.widget.ClearEditText;
import com.branoro.widget.ClearEditTextChangeListener;
import com.lannonix.unicorn.tools.XMPPUtils;
import com.lannonix.unicorn.xmpp.interfaces.RyConnection;
import com.lannonix.unicorn.xmpp.interfaces.RyJidProperty;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_wallet_transfer)
public class TransferActivity extends MdBaseActivity implements ClearEditTextChangeListener {

	/**
	 * Limit in the unit the user types, not cents: 10000 passes the check and 10000.01 does not.
	 */
	private static final int MAX_MONEY = 10000;

	@Bean
	ConnectApplicationBean applicationBean;
	@ViewById(R.id.verify_code_next)
	Button mOKBtn;
	@ViewById(R.id.transfer_money)
	ClearEditText mMoneyET;
	@ViewById(R.id.transfer_name)
	TextView mNameTV;
	@ViewById(R.id.transfer_image)
	ImageView mHeadIV;

	@Bean
	WalletBean mWalletBean;

	@Extra("EXTRA_CHOOSE_USER")
	String mSelectJson;
	/**
	 * First entry of the chooser JSON; only the "uid" and "cn" keys are read.
	 */
	private HashMap<String, String> mTransferUserInfoMap;

	@Extra("jid")
	String mJid;
	@Extra("money")
	Double mMoney;
	
	/**
	 * Set by refreshUI and read later by the click handler, transfer and the avatar event
	 * handlers.
	 */
	private String mGlobalJid;
	private String mGlobalCn;
	private String mGlobalUid;

	@ViewById
	ClearEditText transfer_remark, transfer_message;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		noActionBar = true;
		super.onCreate(savedInstanceState);
	}

	@AfterViews
	void afterViews() {
		mTitleBean.setTitleView(this, new CommonTitleBean.NavBarCallback() {
			@Override
			public void onClick(View v) {
				finish();
			}
		}, R.string.mc_wlt_transfer);
		mMoneyET.setClearEditTextChangeListener(this);
		// Stays disabled until change() accepts the typed amount, or refreshUI enables it for a
		// preset amount.
		mOKBtn.setEnabled(false);
		refreshUI();
	}

	@UiThread(propagation = UiThread.Propagation.REUSE)
	void refreshUI() {
		// The chooser JSON wins over the jid extra; the jid is built from the uid, so uid "u1"
		// gives "u1@" plus the connection's service name.
		if (!TextUtils.isEmpty(mSelectJson)) {
			FxLog.d(mSelectJson);
			mTransferUserInfoMap = getTransferPersonInfo(mSelectJson);
			mGlobalJid = mTransferUserInfoMap.get("uid") + "@"
					+ connection.getServiceName();
			mGlobalCn = mTransferUserInfoMap.get("cn");
			mGlobalUid = mTransferUserInfoMap.get("uid");
			applicationBean.loadHeadImage(mHeadIV, mGlobalJid, true);
			mNameTV.setText(mGlobalCn);
		} else if (!TextUtils.isEmpty(mJid)) {
			mGlobalJid = mJid;
			mGlobalCn = property.getNickName(mJid);
			mGlobalUid = XMPPUtils.parseName(mGlobalJid);
			// A positive preset amount is written in and locked, so the user can only confirm it.
			if (mMoney != null && mMoney > 0) {
				mMoneyET.setText(String.valueOf(mMoney));
				mMoneyET.setEnabled(false);
				mMoneyET.setClearIconEnable(false);
				mOKBtn.setEnabled(true);
			}
			applicationBean.loadHeadImage(mHeadIV, mJid, true);
			mNameTV.setText(mGlobalCn);
		} else {
			// With neither extra there is no recipient, so the screen closes.
			applicationBean.showToast(R.string.mc_wlt_get_transfer_person_info_failed);
			finish();
		}
	}

	// Digits with at most one decimal point and up to two decimal places
	private boolean isOrderPay(String amount) {
		return Pattern.matches("\\d+[\\.]{0,1}\\d{0,2}", amount);
	}

	@Click(R.id.verify_code_next)
	void onClickOKButton() {
		String money = mMoneyET.getText().toString().trim();
		// Compares the recipient uid with the logged-in user's uid.
		if (TextUtils.equals(mGlobalUid, application.getUid())) {
			applicationBean.showToast(getString(R.string.mc_wlt_transfer_for_other_person));
		} else {
			// The button is enabled only after change() accepted the text or a preset amount was
			// filled in, so the text is expected to parse here.
			double dMoney = Double.valueOf(money);
				if (dMoney >= 0 && dMoney <= MAX_MONEY) {
					SystemUtil.hideSoftInput(this);
					transfer(String.valueOf(dMoney));
				} else {
					applicationBean.showToast(R.string.mc_wlt_transfer_input_right_money);
				}
		}
	}

	private void transfer(String amount) {
		// The product is cast to int, which drops any fraction: "12.5" becomes "1250".
		try {
			// Amount is passed on in cents
			PayActivity_
					.intent(TransferActivity.this)
					.mTradeType(TradeType.TRANSFER)
					.mAmount(
							String.valueOf((int) ArithUtil.mul(
									Double.parseDouble(amount), 100.0)))
					.mRealName(mGlobalCn).mUsername(mGlobalUid)
					.mTransferPhone(transfer_message.getText().toString())
					.mTransferRemark(transfer_remark.getText().toString())
					.start();
			// Zero animation resources make the pay screen appear without a transition.
			overridePendingTransition(0, 0);
		} catch (Exception e) {
			// A failure is only logged, and the transfer screen stays open.
			FxLog.e(e.getMessage());
		}

	}

	private HashMap<String, String> getTransferPersonInfo(String selectJson) {
		HashMap<String, String> map = null;
		try {
			Gson gson = new Gson();
			// The anonymous TypeToken subclass keeps the generic List<HashMap> type that erasure
			// would otherwise hide from Gson.
			Type type = new TypeToken<List<HashMap<String, String>>>() {
			}.getType();
			List<HashMap<String, String>> list = gson.fromJson(selectJson,
					type);
			// Only the first chosen contact is used; an empty list throws here and lands in the
			// catch.
			map = list.get(0);
		} catch (Exception e) {
			FxLog.e(e.getMessage());
			// Any parse failure yields an empty map, so lookups return null instead of throwing.
			map = new HashMap<String, String>();
		}
		return map;
	}

	public void onEventMainThread(RyConnection.RyEventConnectionState eventObject) {
		// Reloads the avatar when the connection state changes, once a recipient is known.
		if (!TextUtils.isEmpty(mGlobalJid) && mHeadIV != null) {
			applicationBean.loadHeadImage(mHeadIV, mGlobalJid);
		}
	}

	public void onEventMainThread(RyJidProperty.RyEventPropertyChange eventPropertyChange) {
		// Reacts only to a head-image change for the current recipient.
		if (XMPPUtils
				.sameJid(eventPropertyChange.getJid(), mGlobalJid, false)
				&& eventPropertyChange.isHeadImageChanged()) {
			applicationBean.loadHeadImage(mHeadIV, mGlobalJid);
		}
	}

	@Override
	public void change(View target, boolean clearIconShown) {
		String amount = mMoneyET.getText().toString();
		// A lone "." is treated like empty text because it cannot be parsed.
		if (TextUtils.isEmpty(amount) || TextUtils.equals(amount, ".")) {
			mOKBtn.setEnabled(false);
		} else {
			// "0.00" matches the pattern but parses to zero, so the button stays disabled.
			if (isOrderPay(String.valueOf(amount))
					&& Double.parseDouble(amount) != 0) {
				mOKBtn.setEnabled(true);
			} else {
				mOKBtn.setEnabled(false);
			}
		}
	}

	public void onEventMainThread(WalletEvent.PayEvent<PayResult> event) {
		// Only TRANSFER results close this screen, sliding it out to the right.
		switch (event.mTradeType) {
		case TRANSFER:
			finish();
			overridePendingTransition(com.branoro.core.R.anim.slide_in_left, com.branoro.core.R.anim.slide_out_right);
			break;
		}
	}
}
