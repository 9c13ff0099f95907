/*
 * Handles a logged-in user's password change. It checks the three fields locally, sends the update
 * on a background thread, and on success logs the user out and opens the login screen. The package
 * type changes the screen in two ways. It sets whether the notice is shown, and for MMP it adds a
 * rule that the new password must not match a value derived from the uid. The Commit button is
 * disabled while a request runs and is enabled again only after a failed result.
 */
package com.veldevia.activity;

import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.branoro.ConnectApplication;
import com.branoro.activity.MdBaseActivity;
import com.branoro.bean.ConnectApplicationBean;
import com.branoro.bean.LoginBean;
import com.branoro.common.config.PackageType;
import com.branoro.connect.R;
import com.branoro.helper.ConnectIntentBuilder;
import com.branoro.rest.MdRestErrorHandler;
import com.branoro.rest.request.UpdatePwdRequest;
import com.branoro.rest.result.BaseResult;
import com.veldevia.bean.EssToolsBean;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.App;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.OptionsMenu;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_reset_password)
@OptionsMenu(com.branoro.core.R.menu.setting)
public class ResetPasswordActivity extends MdBaseActivity {

    @ViewById(R.id.old_password)
    EditText inputOldPassword;
    @ViewById(R.id.new_password)
    EditText inputNewPassword;
    @ViewById(R.id.new_password_again)
    EditText inputNewPasswordAgain;

    @Bean
    LoginBean loginBean;

    @ViewById(R.id.pwd_modify_commit)
    Button commit;

    @Bean
    ConnectApplicationBean applicationBean;

    @Extra("mmp_modify_pwd")
    boolean isMmpModifyPwdFirst;

    @App ConnectApplication application;

    @Bean MdRestErrorHandler mdRestErrorHandler;

    @Bean
    EssToolsBean mEssToolsBean;
    @AfterViews
    void afterViews() {
        getCustomActionBar().setTitle(getString(com.branoro.core.R.string.change_password));
        // MAP always hides the notice; MMP shows it only on the first-change route, and otherwise
        // keeps the layout's own visibility.
        switch (application.getPackType()) {
            case MAP:
                findViewById(R.id.reset_mmp_pwd_msg).setVisibility(View.GONE);
                break;
            case MMP:
                if (isMmpModifyPwdFirst) {
                    findViewById(R.id.reset_mmp_pwd_msg).setVisibility(View.VISIBLE);
                }
                break;
        }

    }

    @Click(R.id.pwd_modify_commit)
    void commit() {
        if (!checkEditText(inputOldPassword)) {
            return;
        }
        if (!checkEditText(inputNewPassword)) {
            return;
        }
        if (!checkEditText(inputNewPasswordAgain)) {
            return;
        }

        // Values are trimmed after the emptiness check, so a field of spaces passes that check but
        // fails the 6-character minimum, as does "  abc  ", which trims to length 3.
        String oldPassword = inputOldPassword.getText().toString().trim();
        String newPassword = inputNewPassword.getText().toString().trim();
        String newPasswordAgain = inputNewPasswordAgain.getText().toString().trim();

        //新密码的大小
        if (newPassword.length() < 6 || newPasswordAgain.length() < 6) {
            applicationBean.showToast(getString(com.branoro.core.R.string.pwd_modify_two_pwd_too_little));
            return;
        }
        //两次密码输入不一致
        if (!newPassword.equals(newPasswordAgain)) {
            applicationBean.showToast(getString(com.branoro.core.R.string.pwd_modify_two_pwd_not_match));
            return;
        }

        // Checked after the match test, so this compares the old password with the confirmed new
        // one.
        if (oldPassword.equals(newPassword)){
            applicationBean.showToast(getString(com.branoro.core.R.string.pwd_modify_new_old_pwd_can_not_be_same));
            return;
        }

        // For MMP a missing uid stops the change outright, because the uid is needed both for this
        // rule and for the request's username.
        if(application.getPackType() == PackageType.MMP){
           String uid = application.getUid();
            if(TextUtils.isEmpty(uid)) {
                applicationBean.showToast(getString(R.string.ess_change_pwd_error));
                return;
            }
            if (newPassword.equals(mEssToolsBean.getIdcardLast6Num(uid))){
                applicationBean.showToast(getString(R.string.ess_new_pwd_can_can_not_be_last6));
                return;
            }
        }

        // Disables Commit to block repeat submits until the background call reports failure.
        commitInBackgroud(oldPassword, newPassword, newPasswordAgain);
        commit.setEnabled(false);

    }

    @UiThread(propagation = UiThread.Propagation.ENQUEUE)
    void setCommitButtonEnabled() {
        commit.setEnabled(true);
    }

    @Background
    void commitInBackgroud(String oldPassword, String newPassword, String newPasswordAgain) {
        showLoading(false);
        UpdatePwdRequest request = new UpdatePwdRequest();
        request.setUsername(application.getUid());
        request.setOldPwd(oldPassword);
        request.setNewPwd(newPassword);
        request.setConfirmPwd(newPasswordAgain);

        // The stored session key goes with the request as a separate argument from the request
        // body.
        String sessionKey = configuration.getString("user_sessionkey");

        BaseResult result = application.getRestClient().updatePwd(request, sessionKey);
        hideLoading();

        // On success the user is sent to log in again rather than staying signed in; on failure
        // the button is enabled so the form can be resent.
        if(this.mdRestErrorHandler.checkResult(result)){
            applicationBean.showToast(com.branoro.core.R.string.tips_update_pwd_success);
            logout(application.getUid(), null);
        }else{
            applicationBean.showToast(com.branoro.core.R.string.tips_update_pwd_failed);
            setCommitButtonEnabled();
        }

    }

    private boolean checkEditText(EditText et) {
        // A null field counts as valid so that the check does not fail on it; an empty field shows
        // its hint as the error toast.
        if (et == null || !TextUtils.isEmpty(et.getText().toString())) {
            return true;
        } else {
            applicationBean.showToast(et.getHint().toString());
            return false;
        }
    }


    @Override
    public void onBackPressed() {
        if (isMmpModifyPwdFirst) {
            logout(application.getUid(), null);
        } else {
            super.onBackPressed();
        }
    }

    @UiThread
    public void logout(String username, String password) {
        loginBean.doLogout();
        startActivity(ConnectIntentBuilder.buildLogin(null, null));
        finish();
    }
}
