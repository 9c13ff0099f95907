/*
 * Collects the card holder details needed before a bank card can be bound. Name and identity
 * number are asked only for real-name authentication, a phone number for every mode, and CVV and
 * expiry only when the card BIN info marks a credit card. afterViews picks the visible rows and
 * the title from mBindCardType and routes every input and the agreement checkbox into change(),
 * which enables Next only while all required fields pass their checks. Next runs handleRequest on
 * a background thread, which calls the WalletBean pre-step for the mode. On success it opens
 * RealNameCodeActivity with the same bind type and trade extras and closes this page.
 */
package com.branoro.wallet.activity;

import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.branoro.activity.MdBaseActivity;
import com.branoro.bean.CommonTitleBean;
import com.branoro.bean.ConnectApplicationBean;
import com.branoro.common.log.FxLog;
import com.branoro.connect.R;
import com.branoro.wallet.bean.WalletBean;
import com.branoro.wallet.model.CardBinInfo;
import com.branoro.wallet.model.SupportBankInfo;
import com.branoro.wallet.type.BindCardType;
import com.branoro.wallet.type.TradeType;
import com.branoro.widget.ClearEditText;
import com.branoro.widget.ClearEditTextChangeListener;

import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.res.StringArrayRes;
import org.androidannotations.annotations.res.StringRes;

@EActivity(R.layout.activity_wallet_real_cer)
public class RealNameCerActivity extends MdBaseActivity implements ClearEditTextChangeListener {

    @ViewById(R.id.real_card_name_ll)
    LinearLayout mRealCardNameLL;
    @ViewById(R.id.real_name)
    ClearEditText mRealNameET;
    @ViewById(R.id.real_card_identity_no_ll)
    LinearLayout mRealCardIdentifyNoLL;
    @ViewById(R.id.real_identity_no)
    ClearEditText mIdentifyNoET;
    @ViewById(R.id.real_phone_no)
    ClearEditText mPhoneNoET;
    @ViewById(R.id.real_card_type)
    TextView mCardTypeTV;
    @ViewById(R.id.real_cvv_ll)
    LinearLayout mCVVLL;
    @ViewById(R.id.real_cvv)
    ClearEditText mCVVET;
    @ViewById(R.id.real_expire_date)
    ClearEditText mExpireDateET;
    @ViewById(R.id.real_agree_check)
    CheckBox mAgreeCheckCB;
    @ViewById(R.id.real_agree_text)
    TextView mAgreeTV;
    @ViewById(R.id.verify_code_next)
    Button mNextBtn;

    /**
     * afterViews, change and handleRequest each switch on this value and act only for
     * REAL_NAME_AUTH, BIND_CARD_ONLY and ADD_NEW_CARD.
     */
    @Extra("BindCardType")
    BindCardType mBindCardType;
    @Extra
    TradeType mTradeType;
    @Extra
    boolean mPayWithNewCard = false;
    @Extra
    String[] mShowParam;

    /**
     * BIN lookup result for mCardNo, passed by the caller; when present it decides CVV mode and
     * fills the card type label, and its product id goes into both request kinds.
     */
    @Extra("CardBinInfo")
    CardBinInfo mCardBinInfo;
    @Extra("CardNo")
    String mCardNo;

    /**
     * True for a credit card, in which case change() also requires a non-empty CVV and expiry
     * before enabling Next; stays false when no CardBinInfo was passed.
     */
    boolean mIsCVVMode = false;

    @Bean
    WalletBean mWalletBean;

    @Bean
    ConnectApplicationBean mApplicationBean;

    @StringArrayRes(R.array.mc_wlt_card_type)
    String[] mCardTypeArray;

    List<SupportBankInfo.Cards> mBanks;

    @StringRes(R.string.mc_wlt_select_bank)
    String mBankStr;

    /**
     * Placeholder text for the card type label; handleRequest refuses to send while the label
     * still shows exactly this text, and toasts it instead.
     */
    @StringRes(R.string.mc_wlt_select_card_type)
    String mCardTypeStr;

    @AfterViews
    void afterViews() {
        // REAL_NAME_AUTH shows the name and identity rows; the two card-only modes hide them, and
        // change() and handleRequest likewise ignore those fields for them.
        switch (mBindCardType) {
            case REAL_NAME_AUTH:
                mRealCardNameLL.setVisibility(View.VISIBLE);
                mRealCardIdentifyNoLL.setVisibility(View.VISIBLE);
                mTitleBean.setTitleView(this, new CommonTitleBean.NavBarCallback() {
                    @Override
                    public void onClick(View view) {
                        finishPage();
                    }
                }, R.string.mc_wlt_real_name_cer);
                break;
            case BIND_CARD_ONLY:
            case ADD_NEW_CARD:
                mRealCardNameLL.setVisibility(View.GONE);
                mRealCardIdentifyNoLL.setVisibility(View.GONE);
                mTitleBean.setTitleView(this, new CommonTitleBean.NavBarCallback() {
                    @Override
                    public void onClick(View view) {
                        finishPage();
                    }
                }, R.string.mc_wlt_bind_card);
                break;
        }
        // Every input reports edits through change(), so the Next state is recomputed on each edit
        // in any of the five fields.
        mRealNameET.setClearEditTextChangeListener(this);
        mCVVET.setClearEditTextChangeListener(this);
        mExpireDateET.setClearEditTextChangeListener(this);
        mIdentifyNoET.setClearEditTextChangeListener(this);
        mPhoneNoET.setClearEditTextChangeListener(this);

        mAgreeTV.setText(Html.fromHtml(getString(R.string.mc_wlt_i_agree)));

        // Starts disabled because the fields are empty; only change() turns it on.
        mNextBtn.setEnabled(false);

        // Ticking or unticking the agreement re-runs the same validation as a text edit, since a
        // checked box is one of the required conditions.
        mAgreeCheckCB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                change(buttonView, false);
            }
        });

        // Without BIN info this block is skipped, leaving mIsCVVMode false and the card type label
        // untouched.
        if (mCardBinInfo != null) {
            if (mCardBinInfo.isCreditCard()) {
                mIsCVVMode = true;
                mCVVLL.setVisibility(View.VISIBLE);
            } else {
                mIsCVVMode = false;
                mCVVLL.setVisibility(View.GONE);
            }
            mCardTypeTV.setText(mCardBinInfo.getBankName());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate runs, so the flag is already in place while the base class's
        // onCreate executes.
        noActionBar = true;
        super.onCreate(savedInstanceState);
    }

    /**
     * REUSE calls finish() directly when already on the UI thread and posts it otherwise, so
     * callers on either thread can use it.
     */
    @UiThread(propagation = UiThread.Propagation.REUSE)
    void finishPage() {
        finish();
    }

    /**
     * Both agreement links open PayAgreeAvtivity_ and differ only in the isUserPro flag: true
     * here, false for the pay text.
     */
    @Click(R.id.real_agree_text)
    void clickAgreeUserText() {
        PayAgreeAvtivity_.intent(this).isUserPro(true).start();
    }

    @Click(R.id.real_pay_text)
    void clickPayText() {
        PayAgreeAvtivity_.intent(this).isUserPro(false).start();
    }

    /**
     * Ignores which view changed and recomputes the whole Next state from the current values.
     * Example: in REAL_NAME_AUTH with name and identity filled, an 11-character phone and the
     * agreement checked, Next is enabled unless CVV mode is on and CVV or expiry is empty.
     */
    @Override
    public void change(View view, boolean clearIconShown) {
        switch (mBindCardType) {
            case REAL_NAME_AUTH:
                // Only the phone length is checked, not its characters: 11 characters pass, 10 or
                // 12 do not.
                if (!TextUtils.isEmpty(mRealNameET.getText().toString())
                        && !TextUtils.isEmpty(mIdentifyNoET.getText().toString())
                        && mPhoneNoET.getText().toString().length() == 11
                        && mAgreeCheckCB.isChecked()) {
                    if (mIsCVVMode) {
                        if (!TextUtils.isEmpty(mCVVET.getText().toString()) && !TextUtils.isEmpty(mExpireDateET.getText().toString())) {
                            mNextBtn.setEnabled(true);
                        } else {
                            mNextBtn.setEnabled(false);
                        }
                    } else {
                        mNextBtn.setEnabled(true);
                    }
                } else {
                    mNextBtn.setEnabled(false);
                }
                break;
            case BIND_CARD_ONLY:
            case ADD_NEW_CARD:
                // Card-only modes need just the 11-character phone and the ticked agreement, plus
                // CVV and expiry in CVV mode.
                if (mPhoneNoET.getText().toString().length() == 11 && mAgreeCheckCB.isChecked()) {
                    if (mIsCVVMode) {
                        if (!TextUtils.isEmpty(mCVVET.getText().toString()) && !TextUtils.isEmpty(mExpireDateET.getText().toString())) {
                            mNextBtn.setEnabled(true);
                        } else {
                            mNextBtn.setEnabled(false);
                        }
                    } else {
                        mNextBtn.setEnabled(true);
                    }
                } else {
                    mNextBtn.setEnabled(false);
                }
                break;
        }

    }

    /**
     * handleRequest runs on a background thread, so errors raised while it works are handled by
     * its own try block rather than here.
     */
    @Click(R.id.verify_code_next)
    void onClickNext() {
        try {
            handleRequest();
        } catch (Exception e) {
            FxLog.e(e.getMessage());
            hideLoading();
        }
    }

    @Background
    void handleRequest() {
        // All fields are read even in card-only modes where name and identity are hidden; those
        // two values are sent only for REAL_NAME_AUTH.
        String realName = mRealNameET.getText().toString();
        String identifyNo = mIdentifyNoET.getText().toString();
        String phoneNo = mPhoneNoET.getText().toString();
        String cvv2 = mCVVET.getText().toString();
        String validDate = mExpireDateET.getText().toString();
        // The phone length and the card type placeholder are checked again here; either failure
        // shows a toast and sends nothing.
        if (phoneNo.length() != 11) {
            mApplicationBean.showToast(R.string.mc_wlt_input_right_phone_no);
        } else if (TextUtils.equals(mCardTypeTV.getText(), mCardTypeStr)) {
            mApplicationBean.showToast(mCardTypeStr);
        } else {
            // Loading is shown only after the checks pass, and the finally block hides it whether
            // the call returned false, threw or succeeded.
            showLoading();
            boolean success = false;
            try {
                switch (mBindCardType) {
                    case REAL_NAME_AUTH:
                        // Both branches read the product id from mCardBinInfo, so sending requires
                        // the caller to have passed CardBinInfo.
                        success = mWalletBean.preAuth(realName, identifyNo, mCardNo, mCardBinInfo.getProductId(), phoneNo, cvv2, validDate);
                        break;
                    case BIND_CARD_ONLY:
                    case ADD_NEW_CARD:
                        success = mWalletBean.preCreateCard(mCardNo, mCardBinInfo.getProductId(), phoneNo, cvv2, validDate);
                        break;
                }
            } catch (Exception e) {
                FxLog.e(e.getMessage());
            } finally {
                // Navigation happens only on success; a false result, or a logged exception,
                // leaves the page open with the entered values.
                if (success) {
                    goToRealNameCodePage();
                }
                hideLoading();
            }
        }
    }

    /**
     * Runs on the UI thread because it starts an activity. Only a TOPUP trade passes the bank name
     * on as the top-up description; any other trade type, or none, passes null.
     */
    @UiThread(propagation = UiThread.Propagation.REUSE)
    void goToRealNameCodePage() {
        String descri = null;
        if (mTradeType != null) {
            switch (mTradeType) {
                case TOPUP:
                    descri = mCardBinInfo.getBankName();
                    break;
            }
        }
        // Forwards the bind type and payment extras and always sets mPayWithNewCard to true,
        // whatever this page received; finish() then takes this page off the back stack.
        RealNameCodeActivity_.intent(this).extra("BindCardType", mBindCardType).mTradeType(mTradeType).mPayWithNewCard(true).mShowParam(mShowParam).mTopUpDescri(descri)
                .start();
        finish();
    }
}
