/*
 * Shows a pattern-lock screen that hashes the drawn pattern with MD5, compares it with the stored
 * value, and unlocks the app on a match. When a plugin launches it (mFromPlugin), it reports the
 * outcome back through a "lock" result extra and offers only Cancel. Otherwise it offers the
 * forget-password and other-login exits, which log out, clear the lock settings and open the login
 * screen. Each wrong pattern counts down mTime. When the count runs out, a plugin caller gets
 * FLAG_ERROR, while a normal launch shows a blocking dialog that leads to the other-login path.
 */
package com.branoro.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.branoro.ConnectApplication;
import com.branoro.bean.ApplicationBean;
import com.branoro.bean.ConnectApplicationBean;
import com.branoro.bean.LoginBean;
import com.branoro.bean.TelbevoSettingBean;
import com.branoro.common.config.URL;
import com.branoro.common.util.MD5Util;
import com.branoro.connect.R;
import com.branoro.helper.ConnectIntentBuilder;
import com.branoro.model.UserInfo;
import com.branoro.widget.lock.LockPatternUtils;
import com.branoro.widget.lock.LockPatternView;
import com.branoro.widget.lock.LockPatternView.Cell;
import com.branoro.widget.lock.LockPatternView.DisplayMode;
import com.lannonix.unicorn.xmpp.interfaces.RyConnection;

import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.App;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.Fullscreen;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.WindowFeature;

@EActivity(R.layout.activity_setting_unlock)
@Fullscreen
@WindowFeature(Window.FEATURE_NO_TITLE)
public class SettingUnlockActivity extends MdBaseActivity {
    /**
     * Values of the "lock" result extra: the user cancelled, all attempts were used up, or the
     * pattern matched.
     */
    public static final String FLAG_CANCEL = "-1";
    public static final String FLAG_ERROR = "0";
    public static final String FLAG_SUCCESS = "1";

    /**
     * Remaining attempts. showErrorView decrements it before testing, so the first miss shows 4
     * and the fifth miss brings it to 0 and ends the session.
     */
    private int mTime = 5;

    /**
     * True when a plugin launched this screen and expects a result. It decides which buttons show,
     * and makes success, cancel and lockout report through setResult.
     */
    @Extra("EXTRA_FROM_COMMON_PLUGING")
    boolean mFromPlugin;

    @App
    ConnectApplication application;

    @ViewById(R.id.lock_view)
    LockPatternView mLockView;

    @ViewById(R.id.unlock_head)
    ImageView mHeadIV;
    @ViewById(R.id.unlock_tips)
    TextView mLockTipsTV;
    @ViewById(R.id.unlock_cancel)
    TextView mLockCancel;
    @ViewById(R.id.forget_password)
    TextView forget_password;
    @ViewById(R.id.other_login)
    TextView other_login;
    
    @Bean
    LoginBean mMdLogin;
    @Bean
    TelbevoSettingBean mSettingBean;
    @Bean
    ConnectApplicationBean mApplicationBean;
    @Bean
    ApplicationBean applicationBean;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	// Both flags are assigned before super.onCreate, so they already hold while the base
    	// class's onCreate runs.
    	doNotStartService = true;
        noActionBar = true;
        super.onCreate(savedInstanceState);
    }

    @AfterViews
    protected void afterViews() {
        mLockView.setTactileFeedbackEnabled(false);
        mLockView.setOnPatternListener(new LockPatternView.OnPatternListener() {

            @Override
            public void onPatternStart() {
                // Starting a new stroke takes the view out of the Wrong mode left by a previous
                // miss.
                mLockView.setDisplayMode(DisplayMode.Correct);
            }

            @Override
            public void onPatternDetected(List<Cell> pattern) {
                // A pattern shorter than three cells gets a toast and is cleared without using up
                // an attempt.
                if (pattern != null && pattern.size() >= 3) {
                    final String save = mSettingBean.getLockPattern();
                    String input = LockPatternUtils.convertToSequence(pattern);

                    // The stored value is an MD5 of the cell sequence, so the input is hashed the
                    // same way before comparing. An empty stored value falls to the else branch
                    // and counts as a wrong attempt.
                    if (!TextUtils.isEmpty(save) && !TextUtils.isEmpty(input) && save.equals(MD5Util.getMd5(input))) {
                        if (mFromPlugin) {
                            Intent singleRtnIntent = new Intent();
                            singleRtnIntent.putExtra("lock", FLAG_SUCCESS);
                            // The outcome itself is carried in the "lock" extra.
                            setResult(RESULT_OK, singleRtnIntent);
                        }
                        // Marks the app as unlocked before closing, for both plugin and normal
                        // launches.
                        application.setCheckLock(true);
                        finish();
                    } else {
                        mLockView.setDisplayMode(DisplayMode.Wrong);
                        showErrorView();
                    }
                } else {
                    applicationBean.showToast(R.string.lock_set_pwd_error);
                    mLockView.setDisplayMode(DisplayMode.Wrong);
                    // The clear runs after clearPattern's 500 ms delay, so the rejected pattern
                    // stays visible briefly.
                    clearPattern(mLockView);
                }
            }

            @Override
            public void onPatternCleared() {

            }

            @Override
            public void onPatternCellAdded(List<Cell> pattern) {

            }
        });

        // Only CONNECT, MAP and MMP load a header image; any other pack type keeps the layout's
        // image. CONNECT loads it by the connection's jid. MAP and MMP load the current user's
        // head icon URL, and load nothing when no user is set.
        switch (application.getPackType()) {
            case CONNECT:
                mApplicationBean.loadHeadImage(mHeadIV, connection.getJid());
                break;

            case MAP:
            case MMP:
                UserInfo userInfo = application.getCurrentUser();
                if (userInfo != null) {
                    applicationBean.loadUrlImage(mHeadIV, URL.getDownloadUrl(userInfo.getHeadicon()), R.drawable.default_head, 90);
                }
                break;
        }


        // A plugin caller can only cancel; the two logout-style exits appear only for normal
        // launches.
        mLockCancel.setVisibility(mFromPlugin ? View.VISIBLE : View.GONE);
        forget_password.setVisibility(mFromPlugin ? View.GONE : View.VISIBLE);
        other_login.setVisibility(mFromPlugin ? View.GONE : View.VISIBLE);
    }

    /**
     * Runs on the UI thread 500 ms after the call, so the Wrong display is seen before the grid is
     * wiped.
     */
    @UiThread(delay = 500)
    void clearPattern(LockPatternView lockPatternView) {
        lockPatternView.clearPattern();
    }

    /**
     * Called for every wrong pattern of at least three cells. It shows the attempts left in red,
     * e.g. 4 after the first miss, and ends the session through one of the two branches below once
     * the count reaches 0.
     */
    private void showErrorView() {
        mTime--;
        if (mTime <= 0) {

            // For a normal launch the dialog cannot be dismissed except by OK. OK turns the lock
            // off and then goes through clickOtherLogin.
            if (!mFromPlugin) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.lock_tip_error);
                builder.setMessage(R.string.lock_tip_pattern_error_msg);
                builder.setCancelable(false);
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        mSettingBean.setLockPatternSet(false);
                        mSettingBean.setLockPatternEnable(false);
                        clickOtherLogin();
                    }
                });
                builder.create().show();
                return;
            }

            // Before FLAG_ERROR is returned, the lockout is recorded with
            // setVerifyPwdPattern(true).
            mSettingBean.setVerifyPwdPattern(true);
            Intent singleRtnIntent = new Intent();
            singleRtnIntent.putExtra("lock", FLAG_ERROR);
            setResult(RESULT_OK, singleRtnIntent);
            finish();
        }

        mLockTipsTV.setTextColor(Color.RED);
        mLockTipsTV.setText(String.format(getString(R.string.lock_input_error_msg), mTime));
        clearPattern(mLockView);
    }

    @Click(R.id.forget_password)
    void clickForgetPassword() {
        // The last uid is read first and handed to the login intent built below.
        final String username = application.getLastUid();

        mMdLogin.doLogout();
    	// Unlike clickOtherLogin, this also erases the stored pattern hash, and it keeps the train
    	// history.
    	mSettingBean.setLockPatternSet(false);
    	mSettingBean.setLockPatternEnable(false);
    	mSettingBean.setLockPatternType(-1);
    	mSettingBean.setLockPattern("");

        startActivity(ConnectIntentBuilder.buildLogin(username, null));
        finish();
    }

    @Click(R.id.other_login)
    void clickOtherLogin() {
        // Clears the lock flags and the train history but leaves the stored pattern hash. The
        // login intent gets a single-space user name instead of the last uid.
        mMdLogin.doLogout();
    	mSettingBean.setLockPatternSet(false);
    	mSettingBean.setLockPatternEnable(false);
    	mSettingBean.setLockPatternType(-1);
        mSettingBean.clearTrainHistory();
        startActivity(ConnectIntentBuilder.buildLogin(" ", null));
        finish();
    }

    @Click(R.id.unlock_cancel)
    void clickCancel() {
        // Does nothing for a normal launch, so Back cannot leave the lock screen unless a plugin
        // opened it.
        if (mFromPlugin) {
            Intent singleRtnIntent = new Intent();
            singleRtnIntent.putExtra("lock", FLAG_CANCEL);
            setResult(RESULT_OK, singleRtnIntent);
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        clickCancel();
    }

    /**
     * Reloads the header image by jid whenever a connection-state event arrives, whatever the pack
     * type.
     */
    public void onEventMainThread(RyConnection.RyEventConnectionState event) {
        mApplicationBean.loadHeadImage(mHeadIV, connection.getJid());
    }
}
