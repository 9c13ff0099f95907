package com.branoro.cloud;

import android.os.Environment;
import android.widget.TextView;

import com.branoro.activity.MainActivity_;
import com.branoro.activity.SignedIn;
import com.branoro.cloud.android.activity.HomeActivity;
import com.branoro.cloud.android.activity.LocalFileBrowserActivity;
import com.branoro.connect.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.Callable;

import standin.cloud.CloudServer;
import testhost.AndroidHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * A file goes up from the phone's storage to the personal cloud disk, through the Me tab's cloud
 * entry (which shows the disk's used and total space) and the upload picker. Larger than the free
 * space, it is refused before it starts; with room, it goes up in 8 MiB parts (each with its
 * SHA-1, which the server checks), and the server joins them into the whole file.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudUploadTest {

    @Test
    public void uploadsAFileInPartsWhenThereIsRoom() throws Exception {
        final AndroidHost host = AndroidHost.start();
        CloudServer.setUserQuota("alice", 100);
        CloudServer.putFile("alice", 0, 0, "kept.txt", new byte[60]);
        final byte[] content = new byte[8 * 1024 * 1024 + 1000];
        new Random(3).nextBytes(content);
        File local = new File(Environment.getExternalStorageDirectory(), "backup.zip");
        FileOutputStream out = new FileOutputStream(local);
        out.write(content);
        out.close();

        final MainActivity_ main = SignedIn.main(host, "alice", "alice123");
        // the Me tab shows the disk's used / total space
        main.findViewById(R.id.me_rbtn).performClick();
        assertTrue(host.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "60 B/100 B".equals(((TextView) main.findViewById(R.id.mc_file_count)).getText().toString());
            }
        }, 10000));
        HomeActivity home = CloudSession.openCloud(host, main);
        CloudSession.lastActionBarItem(CloudSession.tab(host, home)).performClick();
        host.step();
        host.clickText("Files");
        LocalFileBrowserActivity picker = host.waitForScreen(LocalFileBrowserActivity.class, 10000);
        CloudSession.waitForText(host, "backup.zip");
        host.clickText("backup.zip");
        picker.findViewById(R.id.execute_upload).performClick();
        host.step();
        // not on Wi-Fi: the app asks first
        host.clickText("OK");

        // over the quota: refused, nothing reaches the server
        CloudSession.waitForText(host, host.app().getString(R.string.cloud_out_of_free_space));
        assertTrue(host.current() == picker);
        assertFalse(CloudServer.list("alice", 0, 0).containsKey("backup.zip"));
        host.clickText("OK");

        CloudServer.setUserQuota("alice", 20L << 20);
        picker.findViewById(R.id.execute_upload).performClick();
        host.step();
        host.clickText("OK");
        assertTrue(host.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                byte[] up = CloudServer.list("alice", 0, 0).get("backup.zip");
                return up != null && Arrays.equals(up, content);
            }
        }, 30000));
        assertEquals(Arrays.asList(0, 1), CloudServer.uploadedParts("backup.zip"));
        host.waitForScreen(HomeActivity.class, 5000);
        CloudSession.waitForText(host, "backup.zip");
    }
}
