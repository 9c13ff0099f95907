/*
 * Drives the gesture-lock switch and a reset row that is visible only while the lock is on.
 * Ticking the box turns the lock on at once when isCurrentOperation is already true; otherwise it
 * first asks for the login password. A correct password turns on an existing pattern or opens the
 * pattern-setting screen, whose GestureTrainEvent success then marks the lock as on. Unticking
 * hides the reset row and clears the lock flags. needDialog is set false around the code's own
 * setChecked(true) calls so switchButton ignores that change.
 */
package com.branoro.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.branoro.bean.ApplicationBean;
import com.branoro.bean.TelbevoSettingBean;
import com.branoro.common.constans.MdEvent;
import com.branoro.connect.R;
import com.branoro.helper.ConnectIntentBuilder;
import com.lannonix.unicorn.tools.AlgorithmUtils;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.OptionsMenu;
import org.androidannotations.annotations.ViewById;

//设置界面
@EActivity(R.layout.activity_setting_lock)
@OptionsMenu(com.branoro.core.R.menu.setting)
public class SettingLockActivity extends MdBaseActivity {

    @ViewById(R.id.setting_lock_switch)
    CheckBox mLockSB;

    @ViewById(R.id.setting_lock_reset_ll)
    View mResetView;

    @ViewById(R.id.setting_lock_bottom_line)
    View mLineView;

    @Bean
    TelbevoSettingBean mSettingBean;

    /**
     * False means switchButton should swallow the next checked=true callback, which comes from the
     * code ticking the box itself.
     */
    private boolean needDialog = true;
    /**
     * Becomes true once the lock has been on while this screen exists: at open, after a password
     * check that found a pattern, or after a gesture event. It is not set back to false here, and
     * while true, ticking the box turns the lock on without the password dialog.
     */
    private boolean isCurrentOperation = false;

    @Bean
    ApplicationBean applicationBean;

    @AfterViews
    void afterViews() {
        getCustomActionBar().setTitle(getString(com.branoro.core.R.string.setting_lock_set));
        getCustomActionBar().showBottomLine(true);
        //未开启手势锁时隐藏重置入口
        if (!mSettingBean.isLockPatternEnable()
                || mSettingBean.getLockPatternType() != 0
                || !mSettingBean.isLockPatternSet()) {
            resetViewEnable(false);
        } else {
            // The listener is attached only below, so this setChecked fires no callback and the
            // needDialog toggle around it has no effect yet.
            needDialog = false;
            mLockSB.setChecked(true);
            resetViewEnable(true);
            needDialog = true;
            isCurrentOperation = true;
        }
        mLockSB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                switchButton(isChecked);
            }
        });
    }

    /**
     * INVISIBLE rather than GONE keeps both views' space in the layout.
     */
    private void resetViewEnable(boolean open) {
        if (open) {
            mLineView.setVisibility(View.VISIBLE);
            mResetView.setVisibility(View.VISIBLE);
        } else {
            mLineView.setVisibility(View.INVISIBLE);
            mResetView.setVisibility(View.INVISIBLE);
        }
    }

    private void switchButton(boolean isChecked) {
        if (isChecked) {
            // The swallowed callback resets the flag, so only one tick made by the code is
            // skipped.
            if (!needDialog) {
                needDialog = true;
                return;
            }
            if (isCurrentOperation) {
                mSettingBean.setLockPatternSet(true);
                mSettingBean.setLockPatternEnable(true);
                mSettingBean.setLockPatternType(0);
                resetViewEnable(true);
            } else {
                confirmPassword();
            }
        } else {
            // The flags are cleared only when isGestureOpened holds; type -1 then also fails its
            // type check.
            resetViewEnable(false);
            if (isGestureOpened()) {
                mSettingBean.setLockPatternSet(false);
                mSettingBean.setLockPatternEnable(false);
                mSettingBean.setLockPatternType(-1);
            }
        }
    }

    /**
     * The switch id does nothing here, since toggling goes through the checked-change listener.
     * Reset opens the set-lock screen only while the lock is fully on, otherwise a tip toast is
     * shown. CLEAR_TOP clears activities above an existing instance of it instead of stacking
     * another.
     */
    @Click({R.id.setting_lock_reset_ll, R.id.setting_lock_switch})
    void onClick(View v) {
        switch (v.getId()) {
            case R.id.setting_lock_switch:
                break;
            case R.id.setting_lock_reset_ll:
                if (isGestureOpened()) {
                    startActivity(ConnectIntentBuilder.buildSetLock().setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                } else {
                    applicationBean.showToast(com.branoro.core.R.string.gesture_verify_try_tips);
                }
                break;
        }
    }

    /**
     * Fully on means set, enabled and type 0 all at once.
     */
    private boolean isGestureOpened() {
        return  mSettingBean.isLockPatternSet() && mSettingBean.isLockPatternEnable()
                 && mSettingBean.getLockPatternType() == 0;
    }

    /**
     * Success ticks the box without reaching the password dialog and shows the reset row; a null
     * event or any other status is ignored.
     */
    public void onEvent(MdEvent.GestureTrainEvent event) {
        if (event != null && event.getStatus() == MdEvent.Status.Success) {
            needDialog = false;
            mLockSB.setChecked(true);
            needDialog = true;
            resetViewEnable(true);
            isCurrentOperation = true;
        }
    }

    /**
     * 确认登录密码
     */
    private void confirmPassword(){
        View loginView = LayoutInflater.from(this).inflate(R.layout.view_plugin_dialog, null, false);
        final EditText passwordET = (EditText) loginView.findViewById(R.id.input_password);
        switch (application.getPackType()){
            case CONNECT:
                break;
            case CONNECT_OUT:
                passwordET.setHint("请输入示例应用密码");
                break;
            default:
                break;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(com.branoro.style.R.string.midea_plugin_auth_password);
        builder.setView(loginView);
        // Not cancelable, so the dialog closes only through a button: cancel and any failed check
        // untick the box, and success keeps it ticked.
        builder.setCancelable(false);
        builder.setNegativeButton(com.branoro.style.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Unticking calls switchButton(false), which hides the reset row and clears flags
                // only if the lock was fully on.
                mLockSB.setChecked(false);
            }
        });
        builder.setPositiveButton(com.branoro.style.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Without a configured user JID no comparison is made and the attempt counts as
                // failed.
                if (!TextUtils.isEmpty(configuration.getUserJid())) {
                    String inputPassword = passwordET.getEditableText().toString().trim();
                    String currentPassword = AlgorithmUtils.decryptString(configuration.getString("user_password"));
                    if (inputPassword == null || currentPassword == null || !inputPassword.equals(currentPassword)) {
                        applicationBean.showToast(com.branoro.core.R.string.tips_auth_fail);
                        mLockSB.setChecked(false);
                    } else {
                        //密码验证成功，已有手势则直接开启，否则打开设置手势界面
                        if (!TextUtils.isEmpty(mSettingBean.getLockPattern())) {
                            mSettingBean.setLockPatternSet(true);
                            mSettingBean.setLockPatternEnable(true);
                            mSettingBean.setLockPatternType(0);
                            resetViewEnable(true);
                            isCurrentOperation = true;
                        } else {
                            // Here the lock flags stay unchanged; GestureTrainEvent success later
                            // marks the lock as on through onEvent.
                            SetLockActivity_.intent(SettingLockActivity.this).start();
                        }
                    }
                } else {
                    applicationBean.showToast(com.branoro.core.R.string.tips_auth_fail);
                    mLockSB.setChecked(false);
                }
            }
        });
        builder.create();
        builder.show();
    }
}
