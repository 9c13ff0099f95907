/*
 * Runs the "forgot payment password" flow: as soon as the views are bound it asks the wallet
 * service for a verification code, then lets the user submit that code with a new password.
 * Network calls run on background threads, and UI updates are passed back to the UI thread. Two
 * flags, mIsRequesting and mIsCounting, stop a new code request while one is in flight or while
 * the 60-second resend countdown is running. The WalletResetCodeInfo from the code request is kept
 * so that its session id can go with the reset call.
 */
package com.veldevia.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.branoro.activity.MdBaseActivity;
import com.branoro.bean.CommonTitleBean;
import com.branoro.bean.ConnectApplicationBean;
import com.branoro.common.log.FxLog;
import com.branoro.connect.R;
import com.branoro.widget.ClearEditText;
import com.branoro.widget.ClearEditTextChangeListener;
import com.veldevia.bean.OutWalletBean;
import com.veldevia.model.BaseWalletInfo;
import com.veldevia.model.WalletResetCodeInfo;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.res.ColorRes;
import org.androidannotations.annotations.res.StringRes;

@EActivity(R.layout.activity_wallet_password_retrieve)
public class PayPwdRetrieveActivity extends MdBaseActivity implements ClearEditTextChangeListener {

    @ViewById(R.id.retrieve_next)
    Button mNextBtn;
    @ViewById(R.id.retrieve_pwd)
    ClearEditText mPwdET;
    @ViewById(R.id.retrieve_ll)
    LinearLayout mRetrieveLL;
    @ViewById(R.id.verify_code_ll)
    LinearLayout mVerifyCodeLL;
    @ViewById(R.id.input_verify_code)
    ClearEditText mVerifyCodeET;
    @ViewById(R.id.get_auth_code)
    TextView mGetAuthCodeTV;

    @StringRes(R.string.mc_wlt_get_auth_code)
    String mAuthCodeStr;
    @StringRes(R.string.mc_wlt_get_auth_code_s)
    String mAuthCodeSStr;

    @ColorRes(R.color.mc_wlt_get_auth)
    int mGetAuthColor;
    @ColorRes(R.color.mc_wlt_get_auth_s)
    int mGetAuthSColor;

    @Bean
    ConnectApplicationBean mApplicationBean;
    @Bean
    OutWalletBean mWalletBean;

    /**
     * Set by requestVerifyCode and read by requestRetrieveByVerifyCode for the session id, so a
     * reset needs an earlier code request to have run.
     */
    private WalletResetCodeInfo mCodeInfo;

    private boolean mIsCounting = false;
    /**
     * Volatile because it is set on the UI thread but cleared from the background thread when a
     * code request fails.
     */
    private volatile boolean mIsRequesting = false;
    /**
     * Seconds left before the user may ask for another code; only meaningful while mIsCounting is
     * true.
     */
    private int mCount;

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
                finish();
            }
        }, R.string.mc_wlt_forgot_pay_pwd);

        // The screen opens straight on the verification-code section; the retrieve section stays
        // hidden.
        mRetrieveLL.setVisibility(View.GONE);
        mVerifyCodeLL.setVisibility(View.VISIBLE);
        mVerifyCodeET.setClearEditTextChangeListener(this);
        mPwdET.setClearEditTextChangeListener(this);
        mNextBtn.setEnabled(false);

        // Raised before the first request so that a tap on the resend link during this request is
        // ignored.
        mIsRequesting = true;
        requestVerifyCode();
    }

    @Override
    public void change(View view, boolean clearIconShown) {
        String code = mVerifyCodeET.getText().toString();
        String pwd = mPwdET.getText().toString();
        if (code.length() == 6
                && pwd.length() == 6) {
            mNextBtn.setEnabled(true);
        } else {
            mNextBtn.setEnabled(false);
        }
    }

    @Click(R.id.retrieve_next)
    void onClickNext() {
        requestRetrieveByVerifyCode(mVerifyCodeET.getText().toString(),
                mPwdET.getText().toString());
    }

    @Background
    void requestVerifyCode() {
        mCodeInfo = null;
        try {
            showLoading();
            mCodeInfo = mWalletBean.preResetPayPwd();
        } catch (Exception e) {
            FxLog.e(e.getMessage());
        } finally {
            hideLoading();
            // The finally block decides the outcome: success starts the countdown, which clears
            // mIsRequesting on the UI thread; failure or an exception clears the flag here so the
            // user can tap again.
            if (mCodeInfo != null
                    && mCodeInfo.isSuccess()) {
                mApplicationBean.showToast(R.string.out_wlt_code_sent);
                countDownStart();
            } else {
                mIsRequesting = false;
            }
        }
    }

    @Background
    void requestRetrieveByVerifyCode(String verifyCode, String newPwd) {
        try {
            showLoading();
            // Sends the code, the saved session id and the new password; the page closes only on a
            // successful result, otherwise it stays open for another try.
            BaseWalletInfo info = mWalletBean.resetPayPwd(verifyCode, mCodeInfo.getSessionId(), newPwd);
            if (info != null
                    && info.isSuccess()) {
                mApplicationBean.showToast(R.string.mc_wlt_retrieve_pwd_success);
                finishPage();
            }
        } catch (Exception e) {
            FxLog.e(e.getMessage());
        } finally {
            hideLoading();
        }
    }

    @UiThread(propagation = UiThread.Propagation.REUSE)
    void finishPage() {
        finish();
    }

    @UiThread(propagation = UiThread.Propagation.REUSE)
    void countDownStart() {
        mIsCounting = true;
        mIsRequesting = false;
        // The label shows 60 at once; each tick lowers it by one, so 0 appears after 60 ticks and
        // the plain label returns on the 61st.
        mCount = 60;
        countDown();
        mGetAuthCodeTV.setTextColor(mGetAuthSColor);
        mGetAuthCodeTV.setText(String.format(mAuthCodeSStr, mCount));
    }

    @UiThread(delay = 1000L, propagation = UiThread.Propagation.REUSE)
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

    @Click(R.id.get_auth_code)
    void onClickGetAuthCode() {
        // Blocks a new request while counting or while a request is in flight, which also stops a
        // second countdown chain from running alongside the first.
        if (!mIsCounting && !mIsRequesting) {
            mIsRequesting = true;
            requestVerifyCode();
        }
    }
}
