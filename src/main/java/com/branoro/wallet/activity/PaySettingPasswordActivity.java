/*
 * Asks for the payment password before a settings screen saves, and returns the outcome to its
 * caller as a boolean extra. After the views are bound, the keyboard is attached to the grid
 * input, the amount and mode lines are hidden and the panel slides in. Filling every digit hides
 * the panel and starts verification on a background thread. Verification, the close button and the
 * back key all end in success(), which always sets RESULT_OK, so callers read the extra to tell a
 * pass from a fail or a cancel.
 */
package com.branoro.wallet.activity;

import android.app.Activity;
import android.content.Intent;
import android.inputmethodservice.KeyboardView;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.branoro.bean.ApplicationBean;
import com.branoro.connect.R;
import com.branoro.rest.result.BaseResult;
import com.branoro.wallet.bean.DialogBean;
import com.branoro.wallet.bean.KeyboardBean;
import com.branoro.wallet.bean.PayBean;
import com.branoro.wallet.bean.WalletBean;
import com.branoro.wallet.tool.AnimationUtils;
import com.branoro.wallet.widget.gridpasswordview.GridPasswordView;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.res.ColorRes;

/**
 * 支付密码验证界面(设置其他设置)
 * 1. 设置支付方式
 * 2. 设置免密阀值
 * <p/>
 * 结果通过setResult(RESULT_OK)的Bundle对象的 "intent_extra_verify_setting_password_result" 中获取
 */
@EActivity(R.layout.activity_wallet_pay_setting_pwd)
public class PaySettingPasswordActivity extends BasePayActivity {

    @Override
    public ActionBarActivity getActionBarActivity() {
        return mPayBean.getActionBarActivity();
    }

    @Bean
    ApplicationBean mApplicationBean;
    @Bean
    DialogBean mDialogBean;
    @Bean
    KeyboardBean mKeyboardBean;
    @Bean
    WalletBean mWalletBean;
    @Bean
    PayBean mPayBean;

    //中间部分
    @ViewById(R.id.pay_layout)
    RelativeLayout mPayRL;
    @ViewById(R.id.pay_mode)
    TextView mPayViewModeTV;
    @ViewById(R.id.pay_close)
    ImageView mColseIV;
    @ViewById(R.id.pay_money)
    TextView mPayViewMoneyTV;

    @ViewById(R.id.pay_wallet_connect)
    TextView mConnectTV;
    @ViewById(R.id.gpv_normal)
    GridPasswordView mGridPasswordView;

    //键盘
    @ViewById(R.id.keyboard_view)
    KeyboardView mKeyboardView;

    @AfterViews
    void afterViews() {
        //初始化输入键盘
        mKeyboardBean.init(this, mKeyboardView, mGridPasswordView);

        mPayViewModeTV.setVisibility(View.GONE);
        mPayRL.setVisibility(View.VISIBLE);
        mPayViewMoneyTV.setVisibility(View.GONE);
        mConnectTV.setText(R.string.wallet_pay_setting_save_current);
        mConnectTV.setTextSize(20);

        //输入支付密码
        mGridPasswordView.clearPassword();
        mGridPasswordView.setOnPasswordChangedListener(new GridPasswordView.OnPasswordChangedListener() {
            @Override
            public void onChanged(String psw) {
            }

            // Fires once the input holds its full length; the panel is hidden while the check
            // runs.
            @Override
            public void onMaxLength(String psw) {
                mPayRL.setVisibility(View.GONE);
                validatePassword(psw);
            }
        });
        Animation animation = AnimationUtils.createTranslationInAnimation();
        mPayRL.setBackgroundColor(mColorTb);
        mPayRL.startAnimation(animation);
    }

    @ColorRes(R.color.wl_transparent_background)
    int mColorTb;


    /**
     * 验证支付密码
     *
     * @param password
     */
    @Background
    void validatePassword(String password) {
        // Runs off the UI thread; a null result counts as a failed check, and a toast is shown
        // before false is returned.
        mDialogBean.showLoading(this);
        BaseResult result = mWalletBean.verifyPaymentPassword(password);
        mDialogBean.hideLoading();

        if (result != null && result.isResult()) {
            success(true);
        } else {
            mApplicationBean.showToast(R.string.wallet_pay_setting_verify_pws_failed);
            success(false);
        }
    }

    /**
     * 设置密码验证信息返回
     *
     * @param result
     */
    @UiThread(propagation = UiThread.Propagation.REUSE)
    void success(boolean result) {
        // The extra name matches the key the callers check in onActivityResult.
        Intent data = new Intent();
        data.putExtra("intent_extra_verify_setting_password_result", result);
        // RESULT_OK is set for a failure too; the boolean carries the outcome.
        setResult(Activity.RESULT_OK, data);
        finish();
        // Zero animations make the return to the caller immediate, matching the zero transition
        // used when the caller opened this screen.
        overridePendingTransition(0, 0);
    }

    @Click(R.id.pay_close)
    void onClickPayViewClose() {
        // Plays the slide-out first and reports false after 200 ms, on the UI thread the Runnable
        // is posted to.
        Animation animation = AnimationUtils.createTranslationOutAnimation();
        mPayRL.startAnimation(animation);
        mPayRL.postDelayed(new Runnable() {
            @Override
            public void run() {
                success(false);
            }
        }, 200);
    }

    @Override
    public void onBackPressed() {
        // Back behaves like the close button, so the caller still gets a false result rather than
        // a cancelled one.
        onClickPayViewClose();
    }
}
