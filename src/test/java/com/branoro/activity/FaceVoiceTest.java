/*
 * Walks through Account and security to the face and voice lock screens, turns each on with the
 * login password, and checks that a refused enrolment shows its failure text and leaves the lock's
 * label empty. The camera shadow is given one front-facing camera, and the preview surface's
 * callbacks are called by hand because Robolectric creates no real surface. Each enrolment screen
 * is left with Cancel and its switch screen is finished, so the account screen is current again
 * when its labels are read.
 */
package com.branoro.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.branoro.connect.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.concurrent.Callable;

import testhost.AndroidHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Face and voice login set up from Account and security, against the verification service that
 * refuses every enrolment: the screens say so, and neither lock is turned on.
 */
@RunWith(RobolectricTestRunner.class)
public class FaceVoiceTest {

    @Test
    public void enrolmentsRefused() {
        final AndroidHost host = AndroidHost.start();
        MainActivity_ main = SignedIn.main(host, "alice", "alice123");
        SignedIn.tab(host, main, R.id.me_rbtn);
        main.findViewById(R.id.mc_setting_btn).performClick();
        host.waitForScreen(SettingActivity_.class, 5000).findViewById(R.id.setting_account_ll).performClick();
        AccountAndSafeActivity_ account = host.waitForScreen(AccountAndSafeActivity_.class, 5000);

        // face: after the password, the face is photographed; the service refuses it
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        // Registers camera 0 as front facing with Robolectric's camera shadow before the face
        // screens open, so a front camera is there to be opened.
        ShadowCamera.addCameraInfo(0, front);
        account.findViewById(R.id.setting_face_lock).performClick();
        FaceRecognitionActivity_ face = host.waitForScreen(FaceRecognitionActivity_.class, 5000);
        face.findViewById(R.id.face_switch).performClick();
        password(host, "alice123");
        final FaceTrainActivity_ train = host.waitForScreen(FaceTrainActivity_.class, 5000);
        SurfaceView preview = (SurfaceView) train.findViewById(R.id.face_preview);
        // The fake holder keeps the callbacks the training screen registered; calling
        // surfaceCreated on each takes the place of the surface the platform would create, so the
        // preview can start.
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback c : holder.getCallbacks()) {
            c.surfaceCreated(holder);
        }
        train.findViewById(R.id.face_capture).performClick();
        assertTrue(host.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The tip reads exactly "Failed." once the refusal arrives; the wait allows up to
                // 5 seconds.
                return "Failed.".equals(text(train, R.id.tv_face_tips));
            }
        }, 5000));
        // After a refusal the capture button is enabled again, so the user may retry.
        assertTrue(train.findViewById(R.id.face_capture).isEnabled());
        train.findViewById(R.id.tv_cancel).performClick();
        host.waitForScreen(FaceRecognitionActivity_.class, 5000).finish();
        account = host.waitForScreen(AccountAndSafeActivity_.class, 5000);
        // An empty label on the account screen means the face lock stayed off.
        assertEquals("", text(account, R.id.setting_face_lock));

        // voice: the service gives no digits to read
        account.findViewById(R.id.setting_voice_lock).performClick();
        VoiceRecognitionActivity_ voice = host.waitForScreen(VoiceRecognitionActivity_.class, 5000);
        voice.findViewById(R.id.face_switch).performClick();
        password(host, "alice123");
        final VoiceTrainActivity_ voiceTrain = host.waitForScreen(VoiceTrainActivity_.class, 5000);
        assertTrue(host.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "Could not record the voice print.".equals(text(voiceTrain, R.id.tv_voice_tips));
            }
        }, 5000));
        // With no digits from the service, the field holding the number to read aloud stays empty.
        assertEquals("", text(voiceTrain, R.id.checkvoice_number));
        voiceTrain.findViewById(R.id.tv_cancel).performClick();
        host.waitForScreen(VoiceRecognitionActivity_.class, 5000).finish();
        account = host.waitForScreen(AccountAndSafeActivity_.class, 5000);
        assertEquals("", text(account, R.id.setting_voice_lock));
        // The gesture lock, never touched here, also reads empty.
        assertEquals("", text(account, R.id.setting_gesture_lock));
    }

    /**
     * The host is stepped before the latest dialog is read and again after OK is pressed, so the
     * dialog is up when read and the press has been handled when the caller goes on; the dialog
     * must be an AlertDialog with an input_password field.
     */
    private static void password(AndroidHost host, String password) {
        host.step();
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.input_password)).setText(password);
        ((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.step();
    }

    /**
     * The view must be a TextView; String.valueOf gives a String to compare with the expected
     * text.
     */
    private static String text(android.app.Activity a, int id) {
        return String.valueOf(((TextView) a.findViewById(id)).getText());
    }
}
