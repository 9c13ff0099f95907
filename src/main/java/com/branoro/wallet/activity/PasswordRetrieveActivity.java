/*
 * Resets the payment password in two passes of the same activity, switched by the isSuccess extra.
 * In the first pass the page takes an identity number and a phone number, and a true
 * preResetPayPwd result relaunches the activity with isSuccess set and closes the first copy. In
 * the second pass the page takes a verification code and a new password, starts a 60-second
 * countdown on the get-code label, and a true resetPayPwd result ends the flow. change enables the
 * shared button for whichever pass is showing. The mIsCounting flag, shared by the countdown and
 * the resend click, blocks a resend while a countdown is running.
 */
package com.branoro.wallet.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.branoro.activity.MdBaseActivity;
import com.branoro.bean.CommonTitleBean;
import com.branoro.bean.ConnectApplicationBean;
import com.branoro.common.log.FxLog;
import com.branoro.connect.R;
import com.branoro.wallet.bean.WalletBean;
import com.branoro.widget.ClearEditText;
import com.branoro.widget.ClearEditTextChangeListener;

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

/**
 * 密码找回页面
 */
@EActivity(R.layout.activity_wallet_password_retrieve)
public class PasswordRetrieveActivity extends MdBaseActivity implements ClearEditTextChangeListener {
    @ViewById(R.id.retrieve_identity_no)
    ClearEditText mIdentityNoTV;
    @ViewById(R.id.retrieve_phone_no)
    ClearEditText mPhoneNoTV;
    @ViewById(R.id.input_verify_code)
    ClearEditText mVerifyCodeET;
    @ViewById(R.id.get_auth_code)
    TextView mGetAuthCodeTV;
    @ViewById(R.id.retrieve_pwd)
    ClearEditText mPwdET;
    @ViewById(R.id.retrieve_next)
    Button mNextBtn;
    @ViewById(R.id.retrieve_ll)
    LinearLayout mRetrieveLL;
    @ViewById(R.id.verify_code_ll)
    LinearLayout mVerifyCodeLL;

    /**
     * Label shown when no countdown is running, drawn in mGetAuthColor.
     */
    @StringRes(R.string.mc_wlt_get_auth_code)
    String mAuthCodeStr;
    /**
     * Format string given the remaining seconds through String.format while counting, drawn in
     * mGetAuthSColor.
     */
    @StringRes(R.string.mc_wlt_get_auth_code_s)
    String mAuthCodeSStr;
    @ColorRes(R.color.mc_wlt_get_auth)
    int mGetAuthColor;
    @ColorRes(R.color.mc_wlt_get_auth_s)
    int mGetAuthSColor;

    /* 接口调用 */
    @Bean
    WalletBean mWalletBean;
    @Bean
    ConnectApplicationBean mApplicationBean;
    /* 接口调用 */

    @Extra("isSuccess")
    boolean mSuccess;
    /**
     * countDown reschedules itself only while this is true, and onClickGetAuthCode ignores clicks
     * while it is set.
     */
    private boolean mIsCounting = false;// 设置读秒状态标记
    /**
     * Seconds left. It starts at 60 and drops by one on each delayed countDown call.
     */
    private int mCount;// 设置读秒数值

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
        }, R.string.mc_wlt_forgot_pay_pwd);

        // Each pass shows only its own layout block and listens only to its own fields, so change
        // never reads the hidden pair.
        if (!mSuccess) {
            mRetrieveLL.setVisibility(View.VISIBLE);
            mVerifyCodeLL.setVisibility(View.GONE);
            mIdentityNoTV.setClearEditTextChangeListener(this);
            mPhoneNoTV.setClearEditTextChangeListener(this);
        } else {
            mRetrieveLL.setVisibility(View.GONE);
            mVerifyCodeLL.setVisibility(View.VISIBLE);
            mVerifyCodeET.setClearEditTextChangeListener(this);
            mPwdET.setClearEditTextChangeListener(this);
            // The second pass opens with the resend label already locked and counting.
            countDownStart();// 读秒开始
        }

        // Starts disabled; change turns it on once the visible fields pass their length checks.
        mNextBtn.setEnabled(false);
    }

    /**
     * Runs on edits to either field of the current pass. It ignores its arguments and re-checks
     * the lengths of both fields from scratch.
     */
    @Override
    public void change(View v, boolean clearIconShown) {
        if (!mSuccess) {
            // 设置下一步按钮是否可点击
            int identityNo = mIdentityNoTV.getText().toString().length();
            String phoneNoStr = mPhoneNoTV.getText().toString();

            // Step one needs an identity number of exactly 15 or 18 characters and a phone number
            // of exactly 11.
            if (mIdentityNoTV != null && (identityNo == 15 || identityNo == 18)) {
                if (mPhoneNoTV != null && phoneNoStr.length() == 11) {
                    mNextBtn.setEnabled(true);
                } else {
                    mNextBtn.setEnabled(false);
                }
            } else {
                mNextBtn.setEnabled(false);
            }
        } else {
            // 设置完成按钮是否可点击
            String verifyCodeStr = mVerifyCodeET.getText().toString();
            String payPwdStr = mPwdET.getText().toString();
            // Both values must be exactly 6 characters. For example, a 5-character code keeps the
            // button off even with a full password.
            if (verifyCodeStr.length() == 6 && payPwdStr.length() == 6) {
                mNextBtn.setEnabled(true);
            } else {
                mNextBtn.setEnabled(false);
            }
        }
    }

    /* 点击下一步后，访问接口判断验证信息是否正确 */
    @Click(R.id.retrieve_next)
    void onClickNext() {
        if (!mSuccess) {
            String identityNoStr = mIdentityNoTV.getText().toString();

            // The lengths are checked again here so each bad field gets its own toast: identity
            // first (15 or 18 characters), then phone (11).
            if (!TextUtils.isEmpty(identityNoStr) && (identityNoStr.length() == 15 || identityNoStr.length() == 18)) {
                String phoneNoStr = mPhoneNoTV.getText().toString();

                if (!TextUtils.isEmpty(phoneNoStr) && phoneNoStr.length() == 11) {
                    requestNext(identityNoStr, phoneNoStr);
                } else {
                    mApplicationBean.showToast(R.string.mc_wlt_input_right_phone_no);
                }

            } else {
                mApplicationBean.showToast(R.string.mc_wlt_input_right_identity_no);
            }
        } else {
            String verifyCodeStr = mVerifyCodeET.getText().toString();
            String pwdStr = mPwdET.getText().toString();
            // No check is made here; this pass relies on change enabling the button only when both
            // fields have 6 characters.
            requestRetrieveByVerifyCode(verifyCodeStr, pwdStr);
        }
    }

    /**
     * A false result or an exception leaves the user on the first pass with only the loading
     * indicator removed.
     */
    @Background
    void requestNext(String identityNo, String phoneNo) {
        try {
            showLoading();
            boolean result = mWalletBean.preResetPayPwd(identityNo, phoneNo);
            if(result) {
                goToNextPageAndFinish();
            }
        } catch (Exception e) {
            FxLog.e(e.getMessage());
        } finally {
            hideLoading();
        }
    }

    /**
     * On success it shows a toast and closes the page through the UI thread. Otherwise the typed
     * values stay in place for another attempt.
     */
    @Background
    void requestRetrieveByVerifyCode(String verifyCode, String newPayPwd) {
        try {
            showLoading();
            boolean result = mWalletBean.resetPayPwd(verifyCode, newPayPwd);
            if(result) {
                mApplicationBean.showToast(R.string.mc_wlt_retrieve_pwd_success);
                finishPage();
            }
        } catch (Exception e) {
            FxLog.e(e.getMessage());
        } finally {
            hideLoading();
        }
    }

    /**
     * The new copy has isSuccess set to true, so its afterViews shows the second pass. Finishing
     * this copy means going back does not land on the first pass.
     */
    @UiThread(propagation = UiThread.Propagation.REUSE)
    void goToNextPageAndFinish() {
        PasswordRetrieveActivity_.intent(this).extra("isSuccess", true).start();
        finish();
    }

    @UiThread(propagation = UiThread.Propagation.REUSE)
    void finishPage() {
        finish();
    }

    /*  以下是重新获取验证码部分   */
    // 读秒计时器开始
    @UiThread(propagation = UiThread.Propagation.REUSE)
    void countDownStart() {
        // The flag and the count are set before countDown is scheduled, so its first delayed run
        // finds an active count of 60.
        mIsCounting = true;
        mCount = 60;
        // countDown is delayed by one second, so the 60 set just below stays visible for that
        // second before the first decrement.
        countDown();
        mGetAuthCodeTV.setTextColor(mGetAuthSColor);
        mGetAuthCodeTV.setText(String.format(mAuthCodeSStr, mCount));
    }

    // 读秒动作
    @UiThread(delay = 1000, propagation = UiThread.Propagation.REUSE)
    void countDown() {
        if (mIsCounting) {
            // Example: after countDownStart the label goes 59, 58 … 0, one step per second; the
            // next call then sees 0, clears the flag and restores the idle label, about 61 seconds
            // in all.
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

    /* 重新获取验证码部分 */
    @Click(R.id.get_auth_code)
    void onClickGetAuthCode() {
        // The flag is set at once so repeated taps during the request are ignored before the
        // countdown takes over.
        if (!mIsCounting) {
            mIsCounting = true;
            requestPreAgain();
        }
    }

    /**
     * The countdown restarts in finally whether or not the resend worked, so even a failed resend
     * locks the label for 60 seconds. Only a true result shows a toast.
     */
    @Background
    void requestPreAgain() {
        showLoading(false);
        boolean result = false;
        try {
            result = mWalletBean.preResetPayPwdAgain();
        } catch (Exception e) {
            FxLog.e(e.getMessage());
        } finally {
            if(result) {
                mApplicationBean.showToast(R.string.mc_wlt_pay_attention_to_your_msg);
            }
            hideLoading();
            countDownStart();
        }
    }

}
