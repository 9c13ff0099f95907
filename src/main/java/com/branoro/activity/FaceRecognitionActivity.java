/*
 * Lets the user turn face-based screen lock on or off and reach face training and verification.
 * Face lock counts as on when the setting bean has a lock pattern set and enabled with type 1. The
 * switch, the container and the option rows are kept in line with that state. Turning it on for
 * the first time asks for the account password and compares it with the stored one. It then either
 * starts training or enables the lock directly, and a success event from training also turns the
 * lock on. The flags needDialog and isCurrentOperation decide what a check change does.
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
import android.widget.LinearLayout;
import android.widget.TextView;

import com.branoro.bean.ApplicationBean;
import com.branoro.bean.RyConfigBean;
import com.branoro.bean.TelbevoSettingBean;
import com.branoro.common.constans.MdEvent;
import com.branoro.common.log.FxLog;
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
public class FaceRecognitionActivity extends MdBaseActivity {

    private static final String TAG = "FaceRecognitionActivity";

    @ViewById
    LinearLayout layout_face_container;

    @ViewById
    View layout_option;

    @Bean
    TelbevoSettingBean settingBean;

    @Bean
    ApplicationBean applicationBean;

    @ViewById
    CheckBox face_switch;

    @Bean
    RyConfigBean configBean;

    @ViewById
    TextView tv_recognition_tips;

    @ViewById
    TextView face_recognition_opened;

    @ViewById
    View setting_face_train;

    @ViewById
    View face_retrain_line;

    @StringRes
    String account_and_safe;

    private String token;

    @StringRes
    String out_face_recognition_login_tips;

    @StringRes
    String out_midea_plugin_input_password;

    /**
     * When false, the next checked change is absorbed without a dialog and the flag is reset; it
     * is cleared around code-driven setChecked(true) calls and set back right after.
     */
    private boolean needDialog = true;

    /**
     * Becomes true once face lock has been on during this screen; checking the switch again then
     * re-enables it without asking for the password.
     */
    private boolean isCurrentOperation = false;

    @AfterViews
    void afterViews() {
        getCustomActionBar().setTitle(account_and_safe);
        getCustomActionBar().showBottomLine(true);

        // The screen starts in the on state only when face lock is set, enabled and of type 1;
        // otherwise only the option rows are hidden.
        if (settingBean.isLockPatternEnable() && settingBean.getLockPatternType() == 1 &&
                settingBean.isLockPatternSet()) {

            layout_face_container.setVisibility(View.VISIBLE);
            // The change listener is attached further down, so checking here triggers no callback;
            // the flag is restored right away.
            needDialog = false;
            setRetrainView(true);
            face_switch.setChecked(true);
            needDialog = true;
            isCurrentOperation = true;

        } else {
            setRetrainView(false);
        }

        face_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                switchButton(isChecked);
            }
        });
    }


    /**
     * Checking either consumes a pending needDialog=false, re-enables face lock, or asks for the
     * password. Unchecking always hides the container and options, but clears the settings only if
     * face lock is currently on, resetting the type to -1.
     */
    private void switchButton(boolean isChecked) {

        if (isChecked) {

            if (!needDialog) {
                needDialog = true;

            } else {
                if (isCurrentOperation) {
                    settingBean.setLockPatternSet(true);
                    settingBean.setLockPatternEnable(true);
                    settingBean.setLockPatternType(1);
                    layout_face_container.setVisibility(View.VISIBLE);
                    setRetrainView(true);
                } else {
                    confirmPassword();
                }
            }

        } else {
            layout_face_container.setVisibility(View.GONE);
            setRetrainView(false);
            if (isFaceOpend()) {
                settingBean.setLockPatternSet(false);
                settingBean.setLockPatternEnable(false);
                settingBean.setLockPatternType(-1);
            }
        }
    }

    @Click(R.id.setting_face_train)
    void clickFaceTrain() {
        FaceTrainActivity_.intent(this).start();
    }

    @Click(R.id.setting_face_verify)
    void clickFaceVerify() {
        // A trial verification is started only while face lock is on; otherwise a hint toast is
        // shown.
        if (isFaceOpend()) {
            FaceVerifyActivity_.intent(this).isTryVerify(true).start();
        } else {
            applicationBean.showToast(com.branoro.core.R.string.face_verify_try_tips);
        }
    }

    //EventBus face_train response
    public void onEvent(MdEvent.FaceTrainEvent event) {
        // On a success status the switch is checked with needDialog false, so a resulting callback
        // skips the password dialog. The lock settings are then turned on, the face is marked as
        // trained, and the options are shown.
        FxLog.d(TAG, "event=" + event.getStatus());
        if (event != null) {

            MdEvent.Status facetrain_status = event.getStatus();

            if (facetrain_status == MdEvent.Status.Success) {
                needDialog = false;
                face_switch.setChecked(true);
                needDialog = true;
                settingBean.setLockPatternSet(true);
                settingBean.setLockPatternEnable(true);
                settingBean.setLockPatternType(1);
                settingBean.setHasFaceTrain(true);
                setRetrainView(true);
                layout_face_container.setVisibility(View.VISIBLE);
                isCurrentOperation = true;
            }
        }

    }

    private boolean isFaceOpend() {

        // All three conditions must hold; for example, a set and enabled pattern of any type other
        // than 1 counts as off.
        boolean need_open = settingBean.isLockPatternSet() && settingBean.isLockPatternEnable() &&
                (settingBean.getLockPatternType() == 1);
        return need_open;
    }

    //显示/隐藏 人脸识别的选项
    private void setRetrainView(boolean event) {

        if (event) {
            layout_option.setVisibility(View.VISIBLE);
        } else {
            layout_option.setVisibility(View.GONE);
        }
    }

    /**
     * Builds a non-cancelable password dialog, so the user must pick a button. Cancel unchecks the
     * switch, which runs the unchecked path.
     */
    private void confirmPassword() {
        View layout = LayoutInflater.from(this).inflate(
                R.layout.view_plugin_dialog, null, false);
        final EditText passwordET = (EditText) layout
                .findViewById(R.id.input_password);

        // Only for the CONNECT_OUT pack type is the field's hint replaced; other types keep the
        // layout's hint.
        switch (application.getPackType()) {
            case CONNECT_OUT:
                passwordET.setHint("请输入美的通密码");
                break;
            default:
                break;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(com.branoro.style.R.string.midea_plugin_auth_password);
        builder.setView(layout);
        builder.setCancelable(false);
        builder.setNegativeButton(com.branoro.style.R.string.cancel,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        face_switch.setChecked(false);
                    }
                });
        builder.setPositiveButton(com.branoro.style.R.string.ok,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Without a logged-in user jid, authentication fails and the switch is
                        // unchecked.
                        if (!TextUtils.isEmpty(configuration.getUserJid())) {
                            String pwd = passwordET.getEditableText().toString().trim();
                            // The trimmed input must equal the stored "user_password" value after
                            // decryption. A missing stored value or a mismatch shows a failure
                            // toast and unchecks the switch.
                            String save = AlgorithmUtils.decryptString(configuration.getString("user_password"));
                            if (pwd == null || save == null || !pwd.equals(save)) {

                                applicationBean.showToast(com.branoro.core.R.string.tips_auth_fail);
                                face_switch.setChecked(false);
                                return;
                            }

                            // If the SDK holds no face for this context, or training is not
                            // recorded, training starts. The switch stays checked and the settings
                            // stay unchanged until a success event arrives.
                            if (!TelbevoSDK.hasFace(FaceRecognitionActivity.this) ||
                                    settingBean.getHasFaceTrain() == false) {
                                FaceTrainActivity_.intent(FaceRecognitionActivity.this).start();

                            } else {
                                settingBean.setLockPatternSet(true);
                                settingBean.setLockPatternEnable(true);
                                settingBean.setLockPatternType(1);
                                layout_face_container.setVisibility(View.VISIBLE);
                                setRetrainView(true);
                                isCurrentOperation = true;
                            }
                        } else {
                            applicationBean.showToast(com.branoro.core.R.string.tips_auth_fail);
                            face_switch.setChecked(false);
                        }
                    }
                });

        builder.create();
        builder.show();

    }
}
