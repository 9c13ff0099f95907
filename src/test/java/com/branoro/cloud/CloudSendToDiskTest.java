/*
 * Writes a small file to DCIM/beach.jpg on external storage, registers it through HostMediaStore
 * to get a content Uri, and sends it with ACTION_SEND aimed straight at RemoteFileBrowserActivity,
 * as a gallery's share would. Confirming the chooser at the personal disk's root must put
 * beach.jpg there on CloudServer with the same bytes, and the chooser must then be finishing.
 */
package com.branoro.cloud;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.branoro.activity.SignedIn;
import com.branoro.cloud.android.activity.RemoteFileBrowserActivity;
import com.branoro.connect.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.concurrent.Callable;

import standin.cloud.CloudServer;
import testhost.AndroidHost;
import testhost.HostMediaStore;

import static org.junit.Assert.assertTrue;

/**
 * Another app (the gallery) sends a picture to the cloud disk (ACTION_SEND with a media store
 * Uri): the folder chooser opens on the personal disk, and OK uploads the picture there.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudSendToDiskTest {

    @Test
    public void uploadsAPictureSentByAnotherApp() throws Exception {
        AndroidHost host = AndroidHost.start();
        final byte[] content = "not really a jpeg".getBytes("UTF-8");
        File picture = new File(Environment.getExternalStorageDirectory(), "DCIM/beach.jpg");
        // The DCIM directory may not exist yet, and FileOutputStream does not create parent
        // directories.
        picture.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(picture);
        out.write(content);
        out.close();
        Uri uri = HostMediaStore.scan(host.app(), picture);
        // Gives the chooser's root a name to list, so waiting for it shows the folder is loaded
        // before OK is pressed.
        CloudServer.putFile("alice", 0, 0, "already-there.txt", "x".getBytes("UTF-8"));
        SignedIn.main(host, "alice", "alice123");

        // the gallery's share chooser, the cloud disk picked
        Intent send = new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, uri)
                .setComponent(new ComponentName(host.app(), RemoteFileBrowserActivity.class))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        host.app().startActivity(send);
        RemoteFileBrowserActivity chooser = host.waitForScreen(RemoteFileBrowserActivity.class, 5000);
        CloudSession.waitForText(host, "already-there.txt");
        chooser.findViewById(R.id.btn_select_confirm).performClick();
        host.step();

        assertTrue(host.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // Group 0, fid 0 is the personal disk's root where the chooser opened; the upload
                // must hold exactly the bytes written.
                byte[] up = CloudServer.list("alice", 0, 0).get("beach.jpg");
                return up != null && Arrays.equals(up, content);
            }
        }, 20000));
        // The chooser closes itself once OK starts the upload.
        assertTrue(chooser.isFinishing());
    }
}
