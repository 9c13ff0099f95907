package com.branoro.cloud;

import android.content.ClipboardManager;
import android.content.Context;
import android.os.Environment;

import com.branoro.activity.MainActivity_;
import com.branoro.cloud.android.BasicActivity;
import com.branoro.cloud.android.activity.HomeActivity;
import com.branoro.cloud.android.activity.LocalFileBrowserActivity;
import com.branoro.cloud.android.activity.RemoteFilePreviewActivity;
import com.branoro.connect.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.Callable;

import standin.cloud.CloudServer;
import testhost.AndroidHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * A file goes up from the phone's storage to the personal cloud disk, through the Me tab's cloud entry
 * and the upload picker, and the stand-in then holds its bytes.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudUploadTest {

    @Test
    public void uploadsAFileFromThePhone() throws Exception {
        AndroidHost host = AndroidHost.start();
        final byte[] content = "minutes of the meeting".getBytes("UTF-8");
        File local = new File(Environment.getExternalStorageDirectory(), "minutes.txt");
        FileOutputStream out = new FileOutputStream(local);
        out.write(content);
        out.close();

        MainActivity_ main = CloudSession.login(host, "alice", "alice123");
        HomeActivity home = CloudSession.openCloud(host, main);
        BasicActivity personal = CloudSession.tab(host, home);
        CloudSession.lastActionBarItem(personal).performClick();
        host.step();
        host.clickText("Files");
        LocalFileBrowserActivity picker = host.waitForScreen(LocalFileBrowserActivity.class, 10000);
        host.settle(500);
        host.clickText("minutes.txt");
        picker.findViewById(R.id.execute_upload).performClick();
        host.step();
        // not on Wi-Fi: the app asks first
        host.clickText("OK");

        assertTrue(host.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                byte[] up = CloudServer.list("alice", 0, 0).get("minutes.txt");
                return up != null && Arrays.equals(up, content);
            }
        }, 20000));
        host.waitForScreen(HomeActivity.class, 5000);
        assertTrue(host.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return host.screen().contains("[minutes.txt]");
            }
        }, 10000));
    }
}
