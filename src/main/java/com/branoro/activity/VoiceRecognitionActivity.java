/*
 * Switches the voice lock on or off from one switch, keeping the state in settingBean as set and
 * enabled flags plus lock type 2. Switching it on when it was not already confirmed asks for the
 * account password and then either enables the lock or, when no trained voice exists, starts voice
 * training, whose success event enables it later. needDialog makes switchButton ignore checks the
 * code makes itself, and isCurrentOperation lets a later switch-on skip the password dialog.
 * Switching off clears the lock settings only when voice is the active lock.
 */
package com.branoro.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.branoro.bean.ApplicationBean;
import com.branoro.bean.TelbevoSettingBean;
import com.branoro.common.constans.MdEvent;
import com.branoro.connect.R;
import com.lannonix.unicorn.tools.AlgorithmUtils;
import com.telbevo.sdk.TelbevoSDK;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.res.StringRes;

@EActivity(R.layout.activity_face_recognition)
public class VoiceRecognitionActivity extends MdBaseActivity {



    @Bean
    ApplicationBean applicationBean;

    @Bean
    TelbevoSettingBean settingBean;

    @ViewById
    LinearLayout layout_face_container;

    @ViewById
    TextView tv_safe_train;

    @ViewById
    TextView tv_recognition;

    @ViewById
    TextView tv_recognition_tips;

    @ViewById
    CheckBox face_switch;

    @ViewById
    View layout_option;

    @ViewById
    View setting_face_train;

    @ViewById
    View face_retrain_line;

    @ViewById
    TextView face_recognition_opened;

    @StringRes
    String account_and_safe;

    @ViewById
    ImageView img_recogniton_icon;
    
    /**
     * Cleared only around setChecked calls made by the code, so switchButton treats that change as
     * a no-op and restores the flag.
     */
    private boolean needDialog = true;// 打开或关闭开关时
    /**
     * Becomes true once the voice lock is on in this screen, at start, after the password check or
     * after training, so re-enabling skips the password dialog.
     */
    private boolean isCurrentOperation = false;
    private String token;
    @AfterViews
    void afterViews() {
        getCustomActionBar().setTitle(account_and_safe);
        getCustomActionBar().showBottomLine(true);

        // The layout is shared with face recognition, so the icon and texts are replaced with the
        // voice versions here.
        img_recogniton_icon.setBackgroundResource(com.telbevo.sdk.R.drawable.safe_voice_icon);

        tv_safe_train.setText(com.branoro.core.R.string.safe_voice_train);
        tv_recognition_tips.setText(com.branoro.core.R.string.voice_recognition_login_tips);
        face_recognition_opened.setText(com.branoro.core.R.string.voice_recognition_enabled);
        tv_recognition.setText(com.branoro.core.R.string.safe_voice_recognition);
        
        // 锁类型 2 为声音识别
        if (settingBean.isLockPatternEnable() && settingBean.getLockPatternType() == 2) {
            // The lock is already on: show the container and options and check the switch; the
            // listener is attached only below, so this setChecked never reaches switchButton.
            layout_face_container.setVisibility(View.VISIBLE);
            needDialog = false;
            setRetrainView(true);
            face_switch.setChecked(true);
            needDialog = true;
            isCurrentOperation = true;
        } else{
            setRetrainView(false);
        }

        face_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                switchButton(isChecked);

            }
        });
    }

    private void switchButton(boolean isChecked) {
        if (isChecked) {
            // A check made by the code itself: only restore the flag.
            if (!needDialog) {
                needDialog = true;
            } else {
                if (isCurrentOperation) {
                    settingBean.setLockPatternSet(true);
                    settingBean.setLockPatternEnable(true);
                    settingBean.setLockPatternType(2);
                    layout_face_container.setVisibility(View.VISIBLE);
                    setRetrainView(true);
                } else
                    confirmPassword();
            }

        } else {
            // Switching off always hides the container and options, but clears the stored settings
            // only when voice is the current lock, so another lock type stays untouched.
            if (isVoiceOpend()) {
                settingBean.setLockPatternSet(false);
                settingBean.setLockPatternEnable(false);
                settingBean.setLockPatternType(-1);
            }
            layout_face_container.setVisibility(View.GONE);
            setRetrainView(false);
        }
    }

    @Click(R.id.setting_face_train)
    void clickFaceTrain() {
        VoiceTrainActivity_.intent(this).start();
    }

    @Click(R.id.face_verify)
    void clickFaceVerify() {
        // A trial verification is offered only when the voice lock is fully on.
        if (isVoiceOpend()) {
            VoiceVertifyActivity_.intent(this).isTryVertify(true).start();
        } else {
            applicationBean.showToast(com.branoro.core.R.string.voice_verify_try_tips);
        }

    }

    @SuppressWarnings("unused")
    public void onEvent(MdEvent.VoiceTrainEvent event) {
        if (event != null && event.getStatus()== MdEvent.Status.Success) {
            // The switch is checked with needDialog cleared so switchButton does not reopen the
            // password dialog, then the voice lock settings and the trained flag are stored.
            needDialog = false;
            face_switch.setChecked(true);
            needDialog = true;
            settingBean.setLockPatternSet(true);
            settingBean.setLockPatternEnable(true);
            settingBean.setLockPatternType(2);
            settingBean.setHasVoiceTrain(true);
            setRetrainView(true);
            layout_face_container.setVisibility(View.VISIBLE);
            isCurrentOperation = true;
        }
    }

    private boolean isVoiceOpend() {
        // All three must hold: a lock is set, it is enabled, and its type is 2.
        return settingBean.isLockPatternSet() && settingBean.isLockPatternEnable() && settingBean.getLockPatternType() == 2;
    }

    private void setRetrainView(boolean visible) {
        if (visible) {
            layout_option.setVisibility(View.VISIBLE);
        } else {
            layout_option.setVisibility(View.GONE);
        }
    }

    private void confirmPassword() {
        View layout = LayoutInflater.from(this).inflate(R.layout.view_plugin_dialog, null, false);
        final EditText passwordET = (EditText) layout.findViewById(R.id.input_password);
        // Only the CONNECT_OUT package gets a custom hint; others keep the layout's hint.
        switch (application.getPackType()) {
            case CONNECT_OUT:
                passwordET.setHint("请输入美的通密码");
                break;
			default:
				break;
        }
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setTitle(com.branoro.style.R.string.midea_plugin_auth_password);
        b.setView(layout);
        // The dialog cannot be dismissed, so one button must run; cancel unchecks the switch,
        // which runs switchButton(false) and hides the options.
        b.setCancelable(false);
        b.setNegativeButton(com.branoro.style.R.string.cancel,new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                face_switch.setChecked(false);
            }
        });
        b.setPositiveButton(com.branoro.style.R.string.ok,new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // With no stored user jid the check fails just as a wrong password would.
                if (!TextUtils.isEmpty(configuration.getUserJid())) {
                    String pwd = passwordET.getEditableText().toString().trim();
                    String save_pwd = configuration.getString("user_password");
                    save_pwd= AlgorithmUtils.decryptString(save_pwd);
                    // The trimmed input must equal the decrypted stored password.
                    if (pwd!=null && save_pwd!=null && pwd.equals(save_pwd)) {
                        // The lock is enabled only when the SDK reports a stored voice and the
                        // trained flag is set; otherwise training starts, the switch stays
                        // checked, and onEvent writes the settings after success.
                        if (TelbevoSDK.hasVoice(VoiceRecognitionActivity.this) && settingBean.getHasVoiceTrain()) {
                            settingBean.setLockPatternSet(true);
                            settingBean.setLockPatternEnable(true);
                            settingBean.setLockPatternType(2);
                            setRetrainView(true);
                            layout_face_container.setVisibility(View.VISIBLE);
                            isCurrentOperation = true;
                        } else {
                            VoiceTrainActivity_.intent(VoiceRecognitionActivity.this).start();
                        }
                    } else {
                        applicationBean.showToast(com.branoro.core.R.string.tips_auth_fail);
                        // Unchecking here runs switchButton(false), which hides the options again.
                        face_switch.setChecked(false);
                    }
                } else {
                    applicationBean.showToast(com.branoro.core.R.string.tips_auth_fail);
                    face_switch.setChecked(false);
                }
            }
        });
        b.create();
        b.show();
    }
}
