/*
 * Lets the user change or reset the wallet payment password, depending on the mReset extra ("1"
 * change, "0" forgot). After the views are bound, a background check fetches the password state.
 * Null or FAILED ends the screen. SET and UNSET both go on to initViews, and UNSET first takes the
 * stored login password as the old password. Each flow waits for the grid view to fill, then
 * verifies or submits on a background thread and comes back to the UI thread to update views or
 * finish. Background methods share the serial key TAG, so they run one after another and in the
 * order they were called.
 */
package com.branoro.wallet.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.inputmethodservice.KeyboardView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.branoro.activity.MdBaseActivity;
import com.branoro.bean.ApplicationBean;
import com.branoro.bean.RyConfigBean;
import com.branoro.common.log.FxLog;
import com.branoro.connect.R;
import com.branoro.rest.result.BaseResult;
import com.branoro.wallet.bean.KeyboardBean;
import com.branoro.wallet.bean.PropertiesBean;
import com.branoro.wallet.bean.WalletBean;
import com.branoro.wallet.helper.WalletIntentBuilder;
import com.branoro.wallet.type.CheckPasswordType;
import com.branoro.wallet.widget.gridpasswordview.GridPasswordView;
import com.lannonix.unicorn.tools.AlgorithmUtils;

import java.lang.reflect.Field;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.OptionsMenu;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_wallet_password_set)
@OptionsMenu(com.branoro.core.R.menu.setting)
public class PasswordSettingActivity extends MdBaseActivity {
    private static final String TAG = "PasswordSettingActivity";

    /**
     * Starts from the intent extra and may be replaced by the decrypted stored login password;
     * when empty, the user must first verify the current payment password.
     */
    @Extra("intent_extra_old_pwd")
    String mOldPassword;
    @ViewById(R.id.password_set_msg)
    TextView mSetMsgTV;
    @ViewById(R.id.gpv_normal)
    GridPasswordView mPasswordET;
    @ViewById(R.id.keyboard_view)
    KeyboardView keyboardView;
    /**
     * Must be set, since switching on a null String throws. It is also passed to the update call
     * and carried into the relaunched screen.
     */
    @Extra("intent_extra_reset")
    String mReset;

    @Bean
    KeyboardBean mKeyboardBean;
    @Bean
    PropertiesBean mPropertiesBean;
    @Bean
    WalletBean mWalletBean;
    @Bean
    ApplicationBean mApplicationBean;
    @Bean
    RyConfigBean configBean;

    @AfterViews
    void afterViews() {
        // The title stays blank until initViews picks the title for the chosen flow.
        getCustomActionBar().setTitle("");
        getCustomActionBar().setBackButtonText(getString(R.string.wallet_pwd_manager));
        // The check runs in the background, so the keyboard is wired right away, and the
        // flow-specific views appear later when initViews runs on the UI thread.
        checkPayemntPassword();
        mKeyboardBean.init(this, keyboardView, mPasswordET);
    }

    @Background(serial = TAG)
    void checkPayemntPassword() {
        //验证并获取支付密码类型
        CheckPasswordType type = mWalletBean.getCheckPasswordType();
        if (type == null) {
            mApplicationBean.showToast(R.string.wallet_check_pwd_failed);
            finishPage();
            return;
        }
        switch (type) {
            case SET: //已设置支付密码
                initViews();
                break;
            case UNSET: //未设置支付密码(验证原有MIP密码)
                switch (mReset) {
                    //0忘记支付密码,1修改支付密码
                    case "1":
                    case "0":
                    default:
                        //修改与忘记密码时都得先验证原密码,将MIP密码从配置文件中拿出
                        mOldPassword = getMipPassword();
                        break;

                }
                initViews();
                break;
            case FAILED: //验证失败
                mApplicationBean.showToast(R.string.wallet_check_pwd_failed);
                finishPage();
                break;
        }
    }

    @UiThread(propagation = UiThread.Propagation.REUSE)
    void initViews() {
        switch (mReset) {
            //0忘记支付密码,1修改支付密码
            case "1":
                changePaymentPassword();
                break;
            case "0":
                forgotPaymentPassword();
                break;
            default:
                break;
        }

    }

    /**
     * 忘记支付密码
     */
    private void forgotPaymentPassword() {
        mOldPassword = getMipPassword();
        setNewPaymentPassword();
        mPasswordET.setOnPasswordChangedListener(new GridPasswordView.OnPasswordChangedListener() {
            @Override
            public void onChanged(String psw) {

            }

            @Override
            public void onMaxLength(String psw) {
                changePaymentPassword(mOldPassword, psw);
            }
        });
    }

    /**
     * 获取用户输入的mip密码
     */
    private String getMipPassword() {
        // Reads the saved encrypted login password from the configuration and decrypts it with the
        // shared algorithm helper.
        String p = configBean.getConfiguration().getString("user_password");
        String mipPassword = AlgorithmUtils.decryptString(p);
        return mipPassword;
    }

    /**
     * With no old password, the first full entry is checked as the current payment password. With
     * one, the screen asks for a new password and rejects a new password equal to the old one
     * before submitting.
     */
    private void changePaymentPassword() {
        if (TextUtils.isEmpty(mOldPassword)) {
            mSetMsgTV.setText(R.string.wallet_verify_msg);
            getCustomActionBar().setTitle(getString(R.string.wallet_verify_payment_password));
        } else {
            setNewPaymentPassword();
        }
        mPasswordET.setOnPasswordChangedListener(new GridPasswordView.OnPasswordChangedListener() {
            @Override
            public void onChanged(String psw) {

            }

            @Override
            public void onMaxLength(String psw) {
                if (TextUtils.isEmpty(mOldPassword)) {//无密码
                    verifyOldPassword(psw);
                } else {
                    if (mOldPassword.equals(psw)) {
                        mApplicationBean.showToast(R.string.wallet_new_old_pwd_not_same_msg);
                        return;
                    }
                    changePaymentPassword(mOldPassword, psw);
                }
            }
        });
    }

    /**
     * When the old password is the stored login password rather than a verified payment password,
     * the user must first re-enter the login password in a modal dialog. If no login password is
     * stored, the titles are set and the dialog is skipped.
     */
    private void setNewPaymentPassword() {
        mSetMsgTV.setText(R.string.wallet_set_mc_password_msg);
        getCustomActionBar().setTitle(getString(R.string.wallet_set_mc_password));

        final String userPwd = getMipPassword();
        if(TextUtils.isEmpty(userPwd)) {

            return;
        }
        if (mOldPassword.equals(userPwd)) {
            // The password keyboard is hidden so it does not cover the dialog's text field; it is
            // shown again only after a correct entry.
            mKeyboardBean.hideKeyboard(keyboardView);
            View layout = LayoutInflater.from(PasswordSettingActivity.this).inflate(com.branoro.connect.R.layout.view_plugin_dialog, null, false);
            AlertDialog.Builder b = new AlertDialog.Builder(this);
            b.setTitle(com.branoro.style.R.string.midea_plugin_auth_password);
            b.setView(layout);
            b.setCancelable(false);
            final EditText passwordET = (EditText) layout.findViewById(R.id.input_password);
            b.setNegativeButton(com.branoro.style.R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Forces the flag to true first, since an earlier wrong entry may have
                            // left it false, which would make dismiss do nothing; the page then
                            // finishes even if the reflection fails.
                            try {
                                Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
                                field.setAccessible(true);
                                field.set(dialog, true);
                                dialog.dismiss();

                            } catch (Exception e) {
                                e.printStackTrace();
                            } finally {
                                finishPage();
                            }
                        }
                    }
            );

            b.setPositiveButton(com.branoro.style.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            try {
                                boolean isClosed;
                                String pwd = passwordET.getEditableText().toString().trim();
                                // Empty input and a wrong password both keep the dialog open with
                                // a toast; only an exact match after trimming closes it.
                                if (TextUtils.isEmpty(pwd)) {
                                    mApplicationBean.showToast(R.string.wallet_input_mip_pwd);
                                    isClosed = false;
                                } else if (pwd.equals(userPwd)) {
                                    isClosed = true;
                                    mKeyboardBean.showKeyboard(keyboardView);
                                } else {
                                    isClosed = false;
                                    mApplicationBean.showToast(R.string.wallet_mip_password_error);
                                }
                                // Toggling the private mShowing flag controls whether dismiss() actually closes the dialog
                                Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
                                field.setAccessible(true);
                                if (isClosed) {
                                    field.set(dialog, true);
                                } else {
                                    field.set(dialog, false);
                                }
                                dialog.dismiss();

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }

            );

            b.create().show();
        }

    }

    /**
     * The return inside the catch still runs the finally block, so an exception ends like any
     * failure: a failure toast and the page closing. On success the SET state is cached in
     * WalletBean so later checks see the password as set.
     */
    @Background(serial = TAG)
    void changePaymentPassword(String oldPwd, String newPwd) {
        boolean result = false;
        showLoading();
        try {
            result = mWalletBean.updatePaymentPassword(oldPwd, newPwd, mReset);
        } catch (Exception e) {
            FxLog.e(e.getMessage());
            return;
        } finally {
            hideLoading();
            if (result) {
                mWalletBean.setCheckPasswordType(CheckPasswordType.SET);
                mApplicationBean.showToast(R.string.wallet_change_pwd_success);
            } else {
                mApplicationBean.showToast(R.string.wallet_change_pwd_failed);
            }
            finishPage();
        }
    }

    /**
     * 销毁页面
     */
    @UiThread(propagation = UiThread.Propagation.REUSE)
    void finishPage() {
        finish();
    }

    /**
     * Verifies the entered digits against the server. A null result or a rejected one clears the
     * grid for another try, and a rejection also shows the error code through PropertiesBean.
     */
    @Background(serial = TAG)
    void verifyOldPassword(String oldPwd) {
        showLoading();
        BaseResult result = mWalletBean.verifyPaymentPassword(oldPwd);
        hideLoading();
        if (result != null) {
            if (result.isResult()) {
                goToSetNewPassword(oldPwd);
            } else {
                mPropertiesBean.showErrorTips(result.getErorrCode());//可做特殊异常码处理
                verifyOldPasswordFailed();
            }
        } else {
            verifyOldPasswordFailed();
        }
    }

    @UiThread(propagation = UiThread.Propagation.REUSE)
    void verifyOldPasswordFailed() {
        mPasswordET.clearPassword();
    }

    /**
     * Starts a new instance of this screen, carrying the verified password as its old-password
     * extra and the same mReset, then closes this one. When the check there reports SET, the extra
     * is kept and the new screen asks directly for the new password.
     */
    @UiThread(propagation = UiThread.Propagation.REUSE)
    void goToSetNewPassword(String oldPwd) {
        Intent intent = WalletIntentBuilder.buildSetPassword(mReset);
        intent.putExtra("intent_extra_old_pwd", oldPwd);
        startActivity(intent);
        finish();
    }
}
