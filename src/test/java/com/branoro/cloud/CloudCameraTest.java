package com.branoro.cloud;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Environment;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.ImageView;

import com.afollestad.materialdialogs.DialogAction;
import com.branoro.activity.MainActivity_;
import com.branoro.activity.SignedIn;
import com.branoro.cloud.android.activity.HomeActivity;
import com.branoro.cloud.android.activity.ViewLocalFileActivity;
import com.branoro.cloud.android.file.FileInfo;
import com.branoro.cloud.note.NoteListActivity;
import com.branoro.cloud.note.camera.CameraActivity;
import com.branoro.connect.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import standin.cloud.CloudServer;
import testhost.AndroidHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A photo taken with the file list's camera (its function menu): the camera opens on the
 * preview's surface, the shutter takes a photo (after focusing, or after the focus timeout), and
 * the photo, once confirmed, is uploaded as a note into the folder the list shows. The notes
 * screen then lists the photo note and opens it in another app; the app's own image viewer shows
 * it; the notes screen deletes it.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudCameraTest {

    @Test
    public void takesAPhotoNoteUploadsItAndListsIt() throws Exception {
        final AndroidHost host = AndroidHost.start();
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        MainActivity_ main = SignedIn.main(host, "alice", "alice123");
        HomeActivity home = CloudSession.openCloud(host, main);
        CloudSession.lastActionBarItem(CloudSession.tab(host, home)).performClick();
        host.step();
        host.clickText("Camera");
        final CameraActivity camera = host.waitForScreen(CameraActivity.class, 5000);

        // the preview's surface is there: the camera opens on it
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) camera.findViewById(R.id.surface))
                .getFakeSurfaceHolder();
        for (SurfaceHolder.Callback c : holder.getCallbacks()) {
            c.surfaceCreated(holder);
        }
        assertTrue(host.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !camera.findViewById(R.id.loading).isShown() && camera.findViewById(R.id.shutter).isShown();
            }
        }, 10000));
        // no storage card: the shutter says so and can be pressed again once the card is back
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        camera.findViewById(R.id.shutter).performClick();
        assertTrue(SignedIn.toast(host, "No storage card available.", 10000));
        assertTrue(host.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return camera.findViewById(R.id.shutter).isClickable();
            }
        }, 5000));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        camera.findViewById(R.id.shutter).performClick();
        assertTrue(host.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return camera.findViewById(R.id.upload).isShown() && camera.findViewById(R.id.photo).isShown();
            }
        }, 10000));
        // the photo hides the preview, whose surface goes (and comes back at retake); the upload
        // declined on mobile data, the photo is retaken: the note is the new photo
        for (SurfaceHolder.Callback c : holder.getCallbacks()) {
            c.surfaceDestroyed(holder);
        }
        camera.findViewById(R.id.upload).performClick();
        host.step();
        SignedIn.answer(host, DialogAction.NEGATIVE);
        camera.findViewById(R.id.retake).performClick();
        host.step();
        for (SurfaceHolder.Callback c : holder.getCallbacks()) {
            c.surfaceCreated(holder);
        }
        // the camera opens again (its task runs before this one)
        FutureTask<Void> opened = new FutureTask<Void>(new Runnable() {
            public void run() {
            }
        }, null);
        AsyncTask.SERIAL_EXECUTOR.execute(opened);
        opened.get(10, TimeUnit.SECONDS);
        host.step();
        camera.findViewById(R.id.shutter).performClick();
        assertTrue(host.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return camera.findViewById(R.id.upload).isShown();
            }
        }, 10000));
        camera.findViewById(R.id.upload).performClick();
        host.step();
        // not on Wi-Fi: asked first; then whether to upload the note
        SignedIn.answer(host, DialogAction.POSITIVE);
        SignedIn.answer(host, DialogAction.POSITIVE);

        assertTrue(host.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return CloudServer.list("alice", 0, 0).size() == 1;
            }
        }, 20000));
        Map.Entry<String, byte[]> photo = CloudServer.list("alice", 0, 0).entrySet().iterator().next();
        assertTrue(photo.getKey(), photo.getKey().endsWith(".jpg"));
        assertTrue(ImageIO.read(new ByteArrayInputStream(photo.getValue())) != null);
        assertEquals(HomeActivity.class, host.current().getClass());

        // the notes (nothing in the app starts this screen: started as its manifest allows)
        String name = photo.getKey().substring(0, photo.getKey().length() - ".jpg".length());
        host.app().startActivity(new Intent(host.app(), NoteListActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        host.waitForScreen(NoteListActivity.class, 5000);
        CloudSession.waitForText(host, name);
        host.clickText(name);
        List<Intent> outside = host.outsideIntents();
        Intent view = outside.get(outside.size() - 1).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        File note = new File(view.getData().getPath());
        assertEquals(photo.getKey(), note.getName());
        assertTrue(Arrays.equals(photo.getValue(), CloudSession.read(note)));

        // the photo in the local image viewer (started with the extras it reads: nothing in the
        // app starts it yet)
        FileInfo info = new FileInfo();
        info.name = note.getName();
        host.app().startActivity(new Intent(host.app(), ViewLocalFileActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra("path", note.getAbsolutePath()).putExtra("files", info));
        ViewLocalFileActivity viewer = host.waitForScreen(ViewLocalFileActivity.class, 5000);
        ImageView picture = (ImageView) viewer.findViewById(R.id.pic_view);
        assertTrue(picture.isShown());
        assertEquals(ImageIO.read(note).getWidth(), ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth());
        viewer.finish();
        host.waitForScreen(NoteListActivity.class, 5000);

        CloudSession.longPress(host, name);
        CloudSession.windowView(R.id.btn_file_delete).performClick();
        host.step();
        host.clickText("OK");
        CloudSession.waitForNoText(host, name);
        assertFalse(note.exists());
    }
}
