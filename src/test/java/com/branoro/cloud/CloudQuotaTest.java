package com.branoro.cloud;

import android.os.Environment;

import com.branoro.activity.MainActivity_;
import com.branoro.cloud.android.activity.HomeActivity;
import com.branoro.cloud.android.activity.LocalFileBrowserActivity;
import com.branoro.connect.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

import standin.cloud.CloudServer;
import testhost.AndroidHost;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * An upload larger than the free space of the personal disk is refused before it starts: the
 * picker says so and nothing reaches the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudQuotaTest {

    @Test
    public void anUploadOverTheQuotaIsRefused() throws Exception {
        AndroidHost host = AndroidHost.start();
        CloudServer.setUserQuota("alice", 100);
        CloudServer.putFile("alice", 0, 0, "kept.txt", new byte[60]);
        File local = new File(Environment.getExternalStorageDirectory(), "big.bin");
        FileOutputStream out = new FileOutputStream(local);
        out.write(new byte[50]);
        out.close();

        MainActivity_ main = CloudSession.login(host, "alice", "alice123");
        HomeActivity home = CloudSession.openCloud(host, main);
        CloudSession.lastActionBarItem(CloudSession.tab(host, home)).performClick();
        host.step();
        host.clickText("Files");
        LocalFileBrowserActivity picker = host.waitForScreen(LocalFileBrowserActivity.class, 10000);
        CloudSession.waitForText(host, "big.bin");
        host.clickText("big.bin");
        picker.findViewById(R.id.execute_upload).performClick();
        host.step();
        host.clickText("OK");

        CloudSession.waitForText(host, host.app().getString(R.string.cloud_out_of_free_space));
        assertTrue(host.current() == picker);
        assertFalse(CloudServer.list("alice", 0, 0).containsKey("big.bin"));
    }
}
