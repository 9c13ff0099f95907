/*
 * Enrols the user's face from one still picture. The camera lives only between surfaceCreated and
 * surfaceDestroyed, which fire once afterViews has hooked this screen to the preview surface. The
 * shared camera field is null outside that span or when FaceCamera.open failed, and the capture
 * click checks it first. A capture disables the button and takes a picture, whose bytes go to the
 * SDK registration. A failure re-enables the button and restarts the preview for another try.
 */
package com.branoro.activity;

import android.app.Activity;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import com.branoro.common.constans.MdEvent;
import com.branoro.common.log.FxLog;
import com.branoro.connect.R;
import com.telbevo.sdk.TelbevoSDK;
import com.telbevo.sdk.entity.ErrorInfo;
import com.telbevo.sdk.toolbox.RequestListener;

import de.greenrobot.event.EventBus;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

/**
 * Face enrolment: the front camera's picture shows behind the face mask; the user places the face
 * in it and takes a picture, which the SDK registers. Success sends a successful FaceTrainEvent
 * (the face settings screen then turns face lock on) and closes the screen; a refusal lets the
 * user try again.
 */
@EActivity(R.layout.activity_face_train)
public class FaceTrainActivity extends Activity implements SurfaceHolder.Callback {

    private static final String TAG = "FaceTrainActivity";

    @ViewById
    TextView tv_title;

    @ViewById
    SurfaceView face_preview;

    @ViewById
    TextView tv_face_tips;

    @ViewById
    View face_capture;

    @ViewById
    View other_login;

    private Camera camera;

    @AfterViews
    void afterViews() {
        tv_title.setText(R.string.face_train_title);
        other_login.setVisibility(View.GONE);
        // Until the surface exists and surfaceCreated runs, camera stays null and a capture only
        // shows the unavailable tip.
        face_preview.getHolder().addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Null when the device has no camera or opening it threw.
        camera = FaceCamera.open(holder);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        FaceCamera.release(camera);
        // Cleared so that a capture after the surface is gone finds null rather than a released
        // camera.
        camera = null;
    }

    @Click(R.id.face_capture)
    void clickCapture() {
        if (camera == null) {
            tv_face_tips.setText(R.string.face_camera_unavailable);
            return;
        }
        // Kept disabled while the picture and the registration are pending, so a second tap cannot
        // start another takePicture; it is enabled again only by onFailed.
        face_capture.setEnabled(false);
        tv_face_tips.setText(com.telbevo.sdk.R.string.handle_loading);
        // The third argument is the JPEG callback, so the data is a compressed image, and Android
        // stops the preview once the picture is taken.
        camera.takePicture(null, null, new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] data, Camera c) {
                register(data);
            }
        });
    }

    private void register(byte[] picture) {
        TelbevoSDK.faceRegister(this, picture, new RequestListener() {
            @Override
            public void onSuccess(Bundle values) {
                EventBus.getDefault().post(new MdEvent.FaceTrainEvent(MdEvent.Status.Success));
                finish();
            }

            @Override
            public void onFailed(ErrorInfo errorInfo) {
                if (errorInfo != null) {
                    FxLog.d(TAG, "face register fail message:" + errorInfo.errorMsg);
                }
                tv_face_tips.setText(com.telbevo.sdk.R.string.do_fail);
                face_capture.setEnabled(true);
                // Restarts the preview that takePicture stopped; the camera may have been released
                // meanwhile, hence the null check.
                if (camera != null) {
                    camera.startPreview();
                }
            }
        });
    }

    @Click(R.id.tv_cancel)
    void clickCancel() {
        finish();
    }
}
