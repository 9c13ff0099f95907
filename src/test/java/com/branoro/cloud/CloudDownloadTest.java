/*
 * Seeds plan.docx, opens its preview, confirms the download, then polls external storage until
 * CloudSession.find locates a file of that name with identical bytes. The offline screen is driven
 * with a fake WPS package installed, and the view intent is taken from the intents the host
 * recorded as leaving the app. The send and delete buttons come from the window the long press
 * opens, and the send is answered inside the app by RemoteFileBrowserActivity.
 */
package com.branoro.cloud;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Environment;

import com.branoro.activity.MainActivity_;
import com.branoro.activity.SignedIn;
import com.branoro.cloud.android.activity.RemoteFileBrowserActivity;
import com.branoro.cloud.android.activity.RemoteFilePreviewActivity;
import com.branoro.cloud.android.offline.OffLineFileActivity;
import com.branoro.connect.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import standin.cloud.CloudServer;
import testhost.AndroidHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A file of the personal cloud disk is listed, opened and downloaded to the phone; the offline
 * files screen then lists it, hands it to the phone's WPS Office app, sends it (Android's send,
 * here the cloud disk's own "send to disk" screen answers it), and deletes it from the phone.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudDownloadTest {

    @Test
    public void downloadsAFileAndKeepsItOffline() throws Exception {
        AndroidHost host = AndroidHost.start();
        // Kept so the downloaded file can be compared byte for byte.
        final byte[] content = "quarterly plan".getBytes("UTF-8");
        CloudServer.putFile("alice", 0, 0, "plan.docx", content);

        MainActivity_ main = SignedIn.main(host, "alice", "alice123");
        CloudSession.openCloud(host, main);
        CloudSession.waitForText(host, "plan.docx");
        host.clickText("plan.docx");
        final RemoteFilePreviewActivity preview = host.waitForScreen(RemoteFilePreviewActivity.class, 10000);
        preview.findViewById(R.id.file_download).performClick();
        host.step();
        host.clickText("OK");

        final File root = Environment.getExternalStorageDirectory();
        // The download finishes in the background, so the test polls for up to 20 s; matching the
        // bytes, not just the name, waits until the file is complete.
        assertTrue(host.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                File f = CloudSession.find(root, "plan.docx");
                return f != null && Arrays.equals(CloudSession.read(f), content);
            }
        }, 20000));
        // Looked up once after the wait so the Uri comparisons below all use this same path.
        File local = CloudSession.find(root, "plan.docx");

        // the offline files (nothing in the app starts this screen: started as its manifest allows)
        host.app().startActivity(new Intent(host.app(), OffLineFileActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        host.waitForScreen(OffLineFileActivity.class, 5000);
        CloudSession.waitForText(host, "plan.docx");
        // a document: opened with WPS Office, which the phone has
        PackageInfo wps = new PackageInfo();
        wps.packageName = "cn.wps.moffice_eng";
        wps.applicationInfo = new ApplicationInfo();
        wps.applicationInfo.packageName = wps.packageName;
        shadowOf(host.app().getPackageManager()).installPackage(wps);
        host.clickText("plan.docx");
        host.step();
        host.clickText("Open with WPS Office");
        List<Intent> outside = host.outsideIntents();
        // The last recorded outside intent is the one this tap produced.
        Intent view = outside.get(outside.size() - 1);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("cn.wps.moffice_eng", view.getComponent().getPackageName());
        assertEquals(Uri.fromFile(local), view.getData());

        CloudSession.longPress(host, "plan.docx");
        CloudSession.windowView(R.id.btn_file_send).performClick();
        Intent send = host.waitForScreen(RemoteFileBrowserActivity.class, 5000).getIntent();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(Uri.fromFile(local), send.getParcelableExtra(Intent.EXTRA_STREAM));
        host.current().finish();
        host.waitForScreen(OffLineFileActivity.class, 5000);
        // No second long press: the delete button is taken from the same window the send came
        // from.
        CloudSession.windowView(R.id.btn_file_delete).performClick();
        host.step();
        host.clickText("OK");
        CloudSession.waitForNoText(host, "plan.docx");
        // The file must be gone from disk, not only from the list.
        assertFalse(local.exists());
    }
}
