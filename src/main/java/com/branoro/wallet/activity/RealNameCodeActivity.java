/*
 * Second step of card binding: takes the SMS code sent after the pre-auth or pre-create call and
 * completes the operation. afterViews starts a 60-second countdown on the resend link. While it
 * runs, taps on the link are ignored; once it ends, a tap asks WalletBean to send the code again
 * and restarts the countdown. Next runs handleRequest in the background, which completes
 * authentication or card creation, re-queries the cards, posts a BindCardEvent on EventBus and
 * passes the outcome to requestAuthSuccess. That method decides between closing, offering password
 * setup and continuing to payment.
 */
package com.branoro.wallet.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.branoro.activity.MdBaseActivity;
import com.branoro.bean.CommonTitleBean;
import com.branoro.bean.ConnectApplicationBean;
import com.branoro.common.log.FxLog;
import com.branoro.connect.R;
import com.branoro.wallet.bean.WalletBean;
import com.branoro.wallet.model.AccountDetailInfo;
import com.branoro.wallet.model.CreateCardInfo;
import com.branoro.wallet.tool.WalletEvent;
import com.branoro.wallet.type.BindCardType;
import com.branoro.wallet.type.TradeType;
import com.branoro.widget.ClearEditText;
import com.branoro.widget.ClearEditTextChangeListener;

import de.greenrobot.event.EventBus;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.res.ColorRes;
import org.androidannotations.annotations.res.StringRes;

@EActivity(R.layout.activity_wallet_real_code)
public class RealNameCodeActivity extends MdBaseActivity implements ClearEditTextChangeListener {

    @ViewById(R.id.get_auth_code)
    TextView mGetAuthCodeTV;

    @ViewById(R.id.input_verify_code)
    ClearEditText mVerifyET;

    @ViewById(R.id.verify_code_next)
    Button mNextBtn;

    @Bean
    WalletBean mWalletBean;

    @Bean
    ConnectApplicationBean mApplicationBean;

    @Extra("BindCardType")
    BindCardType mBindCardType;
    /**
     * Set to true by RealNameCerActivity; in ADD_NEW_CARD mode it makes a successful bind continue
     * to the new-card password page.
     */
    @Extra
    boolean mPayWithNewCard = false;
    @Extra
    TradeType mTradeType;
    @Extra
    String[] mShowParam;
    /**
     * Top-up description forwarded from the previous page and passed on unchanged to the new-card
     * password page.
     */
    @Extra
    String mTopUpDescri;

    @ColorRes(R.color.mc_wlt_get_auth)
    int mGetAuthColor;
    @ColorRes(R.color.mc_wlt_get_auth_s)
    int mGetAuthSColor;

    @StringRes(R.string.mc_wlt_get_auth_code)
    String mAuthCodeStr;
    @StringRes(R.string.mc_wlt_get_auth_code_s)
    String mAuthCodeSStr;

    /**
     * Filled by createCard in the card-only modes and never assigned for REAL_NAME_AUTH; its bind
     * number is needed by the ADD_NEW_CARD payment step.
     */
    private CreateCardInfo mCreateCardInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        noActionBar = true;
        super.onCreate(savedInstanceState);
    }

    @AfterViews
    void afterViews() {
        mTitleBean.setTitleView(this, new CommonTitleBean.NavBarCallback() {
            @Override
            public void onClick(View view) {
                finishPage();
            }
        }, R.string.mc_wlt_verify_code);
        mVerifyET.setClearEditTextChangeListener(this);
        mNextBtn.setEnabled(false);
        countDownStart();
    }

    @Click(R.id.verify_code_next)
    void onClickNext() {
        handleRequest();
    }

    @Background
    void handleRequest() {
        try {
            showLoading();
            boolean success = false;
            AccountDetailInfo info = null;
            // auth returns a boolean while createCard returns an object, so success is tracked by
            // either: success for REAL_NAME_AUTH, a non-null mCreateCardInfo for the card-only
            // modes.
            switch (mBindCardType) {
                case REAL_NAME_AUTH:
                    success = mWalletBean.auth(mVerifyET.getText().toString());
                    break;
                case BIND_CARD_ONLY:
                case ADD_NEW_CARD:
                    mCreateCardInfo = mWalletBean.createCard(mVerifyET.getText().toString());
                    break;
            }
            if (success || mCreateCardInfo != null) {
                switch (mBindCardType) {
                    case REAL_NAME_AUTH:
                        // Only real-name auth fetches the account detail, which requestAuthSuccess
                        // uses to check for a pay password; in other modes info stays null.
                        info = mWalletBean.refreshAccountDetail();
                        break;
                }
                // Both queryCards calls return before the BindCardEvent is posted, so the event
                // always follows the re-query.
                mWalletBean.queryCards("1", false);
                mWalletBean.queryCards("2", false);
                EventBus.getDefault().post(new WalletEvent.BindCardEvent(mBindCardType, mCreateCardInfo));
                requestAuthSuccess(info);
            } else {
                finishPage();
            }
        } catch (Exception e) {
            FxLog.e(e.getMessage());
            finishPage();
        } finally {
            hideLoading();
        }
    }

    /**
     * Runs on the UI thread because it shows a toast and a dialog and starts activities. For
     * REAL_NAME_AUTH with a pay password already set, it only closes the page. With no password,
     * or no account detail, it asks whether to set one; either button closes the page, the
     * positive one after opening PasswordInitActivity.
     */
    @UiThread
    void requestAuthSuccess(AccountDetailInfo info) {
        mApplicationBean.showToast(R.string.mc_wlt_bind_card_success);
        switch (mBindCardType) {
            case REAL_NAME_AUTH:
                if (info != null && info.hasPayPwd()) {
                    finishPage();
                } else {
                    new MaterialDialog.Builder(this).title(R.string.mc_wlt_init_pwd).content(R.string.mc_wlt_init_pwd_msg).
                            positiveText(com.branoro.style.R.string.ok).onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                            PasswordInitActivity_.intent(RealNameCodeActivity.this).start();
                            finishPage();
                        }
                    }).negativeText(com.branoro.style.R.string.cancel).onNegative(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                            finishPage();
                        }
                    }).show();
                }
                break;
            case BIND_CARD_ONLY:
                finishPage();
                break;
            case ADD_NEW_CARD:
                if (mPayWithNewCard) {
                    // mCreateCardInfo is non-null here, because in this mode handleRequest calls
                    // this method only after createCard returned a value.
                    PasswordNewCardActivity_.intent(this).mTradeType(mTradeType).mBindNo(mCreateCardInfo.getBindNo()).mShowParam(mShowParam)
                            .mTopUpDescri(mTopUpDescri).start();
                }
                finishPage();
                break;
        }
    }

    @UiThread(propagation = UiThread.Propagation.REUSE)
    void finishPage() {
        finish();
    }

    /**
     * Enables Next only for exactly six characters, which already rules out empty text. Example:
     * "12345" disables, "123456" enables, "1234567" disables.
     */
    @Override
    public void change(View view, boolean clearIconShown) {
        String text = mVerifyET.getText().toString();
        if (!TextUtils.isEmpty(text) && text.length() == 6) {
            mNextBtn.setEnabled(true);
        } else {
            mNextBtn.setEnabled(false);
        }
    }

    /**
     * Shared by the countdown and the resend click: set by a resend tap or by countDownStart, and
     * cleared only when the count runs out.
     */
    private boolean mIsCounting = false;
    private int mCount;

    /**
     * Resets the count to 60, shows the counting text and schedules the first tick; the tick is
     * delayed, so the label is set before the first decrement.
     */
    @UiThread(propagation = UiThread.Propagation.REUSE)
    void countDownStart() {
        mIsCounting = true;
        mCount = 60;
        countDown();
        mGetAuthCodeTV.setTextColor(mGetAuthSColor);
        mGetAuthCodeTV.setText(String.format(mAuthCodeSStr, mCount));
    }

    /**
     * Each call runs one second later on the UI thread and reschedules itself while mCount is
     * above zero. After 60 decrements the label shows 0, and the tick after that restores the
     * normal label and colour and clears mIsCounting.
     */
    @UiThread(delay = 1000, propagation = UiThread.Propagation.REUSE)
    void countDown() {
        if (mIsCounting) {
            if (mCount <= 0) {
                mIsCounting = false;
                mGetAuthCodeTV.setTextColor(mGetAuthColor);
                mGetAuthCodeTV.setText(mAuthCodeStr);
            } else {
                mCount--;
                mGetAuthCodeTV.setTextColor(mGetAuthSColor);
                mGetAuthCodeTV.setText(String.format(mAuthCodeSStr, mCount));
                countDown();
            }
        }
    }

    /**
     * Setting the flag before the background request makes further taps during the request do
     * nothing; requestPreAgain restarts the countdown when it finishes.
     */
    @Click(R.id.get_auth_code)
    void onClickGetAuthCode() {
        if (!mIsCounting) {
            mIsCounting = true;
            requestPreAgain();
        }
    }

    /**
     * The countdown restarts in finally whether the resend succeeded or not, so the link is locked
     * for another 60 seconds either way; the toast appears only on success.
     */
    @Background
    void requestPreAgain() {
        showLoading(false);
        boolean isSuccess = false;
        try {
            switch (mBindCardType) {
                case REAL_NAME_AUTH:
                    isSuccess = mWalletBean.preAuthAgain();
                    break;
                case BIND_CARD_ONLY:
                case ADD_NEW_CARD:
                    isSuccess = mWalletBean.preCreateCardAgain();
                    break;
            }
        } catch (Exception e) {
            FxLog.e(e.getMessage());
        } finally {
            if (isSuccess) {
                mApplicationBean.showToast(R.string.mc_wlt_pay_attention_to_your_msg);
            }
            hideLoading();
            countDownStart();
        }
    }
}
