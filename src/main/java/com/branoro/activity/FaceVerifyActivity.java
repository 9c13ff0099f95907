package com.branoro.activity;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import com.branoro.ConnectApplication;
import com.branoro.bean.LoginBean;
import com.branoro.bean.TelbevoSettingBean;
import com.branoro.common.log.FxLog;
import com.branoro.connect.R;
import com.branoro.helper.ConnectIntentBuilder;
import com.telbevo.sdk.TelbevoSDK;
import com.telbevo.sdk.entity.ErrorInfo;
import com.telbevo.sdk.toolbox.RequestListener;
import com.telbevo.sdk.util.ToastUtils;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.App;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.ViewById;

/**
 * The face check, on the face enrolment layout: the user takes a picture of the face, which the
 * SDK compares with the enrolled one. As the lock screen (face lock on) a match unlocks the app,
 * and the way out is logging in again; as a trial (isTryVerify, from the face settings) it only
 * tells the outcome and can be left with back.
 */
@EActivity(R.layout.activity_face_train)
public class FaceVerifyActivity extends Activity implements SurfaceHolder.Callback {

    private static final String TAG = "FaceVerifyActivity";

    @Extra
    boolean isTryVerify;

    @App
    ConnectApplication application;

    @Bean
    TelbevoSettingBean settingBean;

    @Bean
    LoginBean mMdLogin;

    @ViewById
    TextView tv_title;

    @ViewById
    SurfaceView face_preview;

    @ViewById
    TextView tv_face_tips;

    @ViewById
    View face_capture;

    @ViewById
    View tv_cancel;

    @ViewById
    View other_login;

    private Camera camera;

    @AfterViews
    void afterViews() {
        tv_title.setText(R.string.face_verify_title);
        tv_cancel.setVisibility(isTryVerify ? View.VISIBLE : View.INVISIBLE);
        other_login.setVisibility(isTryVerify ? View.GONE : View.VISIBLE);
        face_preview.getHolder().addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        camera = FaceCamera.open(holder);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        FaceCamera.release(camera);
        camera = null;
    }

    @Click(R.id.face_capture)
    void clickCapture() {
        if (camera == null) {
            tv_face_tips.setText(R.string.face_camera_unavailable);
            return;
        }
        face_capture.setEnabled(false);
        tv_face_tips.setText(com.telbevo.sdk.R.string.check_laoding);
        camera.takePicture(null, null, new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] data, Camera c) {
                verify(data);
            }
        });
    }

    private void verify(byte[] picture) {
        TelbevoSDK.faceVerify(this, picture, new RequestListener() {
            @Override
            public void onSuccess(Bundle values) {
                tv_face_tips.setText(com.telbevo.sdk.R.string.check_ok);
                if (!isTryVerify) {
                    application.setCheckLock(true);
                }
                finish();
            }

            @Override
            public void onFailed(ErrorInfo errorInfo) {
                tv_face_tips.setText(com.telbevo.sdk.R.string.check_fail);
                if (errorInfo != null) {
                    FxLog.d(TAG, "face verify fail message:" + errorInfo.errorMsg);
                    ToastUtils.showToast(getApplicationContext(), errorInfo.errorMsg);
                }
                face_capture.setEnabled(true);
                if (camera != null) {
                    camera.startPreview();
                }
            }
        });
    }

    @Click(R.id.tv_cancel)
    void clickCancel() {
        onBackPressed();
    }

    /**
     * Only a trial can be left; the lock screen stays until the face matches or the user logs in
     * again.
     */
    @Override
    public void onBackPressed() {
        if (isTryVerify) {
            super.onBackPressed();
        }
    }

    /**
     * Logs out, turns the face lock off and opens the login screen for the last user.
     */
    @Click(R.id.other_login)
    void clickOtherLogin() {
        String username = application.getLastUid();
        mMdLogin.doLogout();
        settingBean.setLockPatternSet(false);
        settingBean.setLockPatternEnable(false);
        settingBean.setLockPatternType(-1);
        settingBean.setHasFaceTrain(false);
        startActivity(ConnectIntentBuilder.buildLogin(username, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        finish();
    }
}
