/*
 * Sets the wallet payment password in two steps, both run by this activity. A first instance,
 * started without the isSuccess extra, shows the password grid. A full grid sends the password to
 * preInitPayPwd in the background; if that succeeds, the instance starts a second one with
 * isSuccess true and finishes itself. The second instance shows the SMS code input with a
 * 60-second resend countdown and enables the next button only for a 6-character code. It submits
 * the code through initPayPwd, and on success refreshes the account detail, shows a toast and
 * closes.
 */
package com.branoro.wallet.activity;

import android.inputmethodservice.KeyboardView;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.branoro.activity.MdBaseActivity;
import com.branoro.bean.CommonTitleBean;
import com.branoro.bean.ConnectApplicationBean;
import com.branoro.common.log.FxLog;
import com.branoro.connect.R;
import com.branoro.wallet.bean.KeyboardBean;
import com.branoro.wallet.bean.WalletBean;
import com.branoro.wallet.widget.gridpasswordview.GridPasswordView;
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
 * 设置支付密码 - 1.输入短信验证码 2.输入复杂密码
 */
@EActivity(R.layout.activity_wallet_password_init)
public class PasswordInitActivity extends MdBaseActivity implements ClearEditTextChangeListener {

    /**
     * Selects the step: false or absent means password entry, and true means SMS code entry. It
     * also picks the title string.
     */
    @Extra("isSuccess") // isSuccess 可选, 为一个 boolean 类型的 extra
            boolean mSuccess;

    @ViewById(R.id.password_init_rl)
    RelativeLayout mInitLayout;

    @ViewById(R.id.gpv_normal)
    GridPasswordView mPasswordET;

    @ViewById(R.id.keyboard_view)
    KeyboardView keyboardView;

    @ViewById(R.id.verify_code_ll)
    LinearLayout mVerifyLayout;

    @ViewById(R.id.input_verify_code)
    ClearEditText mVerifyET;

    @ViewById(R.id.verify_code_next)
    Button mNextBtn;

    @Bean
    KeyboardBean mKeyboardBean;

    @Bean
    WalletBean mWalletBean;

    @Bean
    ConnectApplicationBean mApplicationBean;

    @ViewById(R.id.get_auth_code)
    TextView mGetAuthCodeTV;
    /**
     * Seconds left on the resend countdown, set to 60 by countDownStart and lowered by countDown.
     */
    private int mCount;
    /**
     * True while a countdown runs or a resend request is in flight, which blocks further taps on
     * the get-code label.
     */
    private boolean mIsCounting = false;

    @StringRes(R.string.mc_wlt_get_auth_code_s)
    String mAuthCodeSStr;

    @StringRes(R.string.mc_wlt_get_auth_code)
    String mAuthCodeStr;

    @ColorRes(R.color.mc_wlt_get_auth_s)
    int mGetAuthSColor;

    @ColorRes(R.color.mc_wlt_get_auth)
    int mGetAuthColor;

    /**
     * 目标1：获取输入短信验证码
     * 目标2：获取输入复杂密码
     * 目标3：请求接口状态
     * 目标4：状态页面跳转
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        noActionBar = true;
        super.onCreate(savedInstanceState);
    }

    @AfterViews
    void afterViews() {
        mTitleBean.setTitleView(this, new CommonTitleBean.NavBarCallback() {
            @Override
            public void onClick(View clickType) {
                finishPage();
            }
        }, mSuccess ? R.string.mc_wlt_verify_code : R.string.mc_wlt_init_pwd);

        // 没传状态值
        if (!mSuccess) {
            mVerifyLayout.setVisibility(View.GONE);
            mInitLayout.setVisibility(View.VISIBLE);
            mKeyboardBean.init(this, keyboardView, mPasswordET);
            mPasswordET.setOnPasswordChangedListener(new GridPasswordView.OnPasswordChangedListener() {
                public void onChanged(String psw) {
                }

                public void onMaxLength(String psw) {
                    requestPreInitPayPwd(psw);
                }
            });
        } else {
            mVerifyLayout.setVisibility(View.VISIBLE);
            mInitLayout.setVisibility(View.GONE);
            mVerifyET.setClearEditTextChangeListener(this);
            mNextBtn.setEnabled(false);
            // The countdown starts as soon as the code step appears.
            countDownStart();
        }
    }

    /**
     * 目标2：点击下一步，输入短信验证码
     */
    @Click(R.id.verify_code_next)
    void onClickVerifyCodeButton() {
        requestInitPayPwd(mVerifyET.getText().toString());
    }

    /**
     * 目标1：输入6位密码
     *
     * @param pwd 密码
     */
    @Background
    void requestPreInitPayPwd(String pwd) {
        try {
            showLoading();
            // The wallet call's result goes straight to the UI method. An exception is logged and
            // treated as false, which clears the grid.
            refreshPreInitPayPwdUI(mWalletBean.preInitPayPwd(pwd));
        } catch (Exception e) {
            FxLog.e(e.getMessage());
            refreshPreInitPayPwdUI(false);
        }
    }

    /**
     * 目标3：提交短信验证码
     * 目标4：提交错误，后台提示信息
     *
     * @param verifyCode 短信验证码
     */
    @Background
    void requestInitPayPwd(String verifyCode) {
        boolean isSuccess = false;
        try {
            showLoading();
            isSuccess = mWalletBean.initPayPwd(verifyCode);
            // The account detail is refreshed only after the code is accepted, and before the UI
            // is updated.
            if (isSuccess) {
                mWalletBean.refreshAccountDetail();
            }
            refreshInitPayPwdUI(isSuccess);
        } catch (Exception e) {
            FxLog.e(e.getMessage());
            refreshInitPayPwdUI(isSuccess);
        }
    }

    /**
     * 刷新请求密码后结果
     *
     * @param isSuccess 是否请求成功
     */
    @UiThread(propagation = UiThread.Propagation.REUSE)
    void refreshPreInitPayPwdUI(boolean isSuccess) {
        hideLoading();
        if (isSuccess) {
            mKeyboardBean.hideKeyboard(keyboardView);
            // Starts a fresh instance of this activity in the code step with the isSuccess extra,
            // then closes the password step so back navigation does not return to it.
            PasswordInitActivity_.intent(this).extra("isSuccess", isSuccess).start();
            finish();
        } else {
            mPasswordET.clearPassword();
        }
    }

    @UiThread(propagation = UiThread.Propagation.REUSE)
    void refreshInitPayPwdUI(boolean isSuccess) {
        hideLoading();
        // A failed submission only hides the loading indicator. The code field and button stay as
        // they are, so the user can edit the code and try again.
        if (isSuccess) {
            mApplicationBean.showToast("设置支付密码成功");
            finish();
        }
    }

    /**
     * 结束Activity
     */
    @UiThread(propagation = UiThread.Propagation.REUSE)
    void finishPage() {
        finish();
    }

    /**
     * 短信验证码全部输入完毕之后，激活按钮
     *
     * @param view             当前输入框
     * @param isChangeDelCurrs true 表示输出框没有输入值 false 表示没有没有输出框还拥有输入值
     */
    @Override
    public void change(View view, boolean clearIconShown) {
        String verifyCode = mVerifyET.getText().toString();
        // The button is enabled only for exactly 6 characters; for example, 5 or 7 characters
        // leave it disabled.
        if (!TextUtils.isEmpty(verifyCode) && verifyCode.length() == 6) {
            mNextBtn.setEnabled(true);
        } else {
            mNextBtn.setEnabled(false);
        }
    }

    @UiThread(propagation = UiThread.Propagation.REUSE)
    void countDownStart() {
        mIsCounting = true;
        // Example: the label first shows the format string with 60, and each later tick, one
        // second apart, lowers it by one. After the tick that shows 0, the next tick stops the
        // countdown and restores the plain get-code text.
        mCount = 60;
        countDown();
        mGetAuthCodeTV.setTextColor(mGetAuthSColor);
        mGetAuthCodeTV.setText(String.format(mAuthCodeSStr, mCount));
    }

    /**
     * With a delay set, each call is posted to the UI thread one second later. The recursive call
     * below therefore schedules the next tick instead of running it at once.
     */
    @UiThread(propagation = UiThread.Propagation.REUSE, delay = 1000)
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
        if (!mIsCounting) {
            // The flag is set before the request, so repeated taps while the request runs start
            // nothing.
            mIsCounting = true;
            requestPreAgain();
        }
    }

    @Background
    void requestPreAgain() {
        showLoading(false);
        boolean isSuccess = false;
        try {
            isSuccess = mWalletBean.preInitPayPwdAgain();
        } catch (Exception e) {
            FxLog.e(e.getMessage());
        } finally {
            // countDownStart runs in the finally block whether or not the resend succeeded, so the
            // label restarts at 60 in both cases. The toast appears only on success.
            if (isSuccess)
                mApplicationBean.showToast(R.string.mc_wlt_pay_attention_to_your_msg);
            hideLoading();
            countDownStart();
        }
    }
}
