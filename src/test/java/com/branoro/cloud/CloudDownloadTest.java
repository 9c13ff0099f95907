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
 * A file of the personal cloud disk is listed, opened and downloaded to the phone.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudDownloadTest {

    @Test
    public void downloadsAListedFile() throws Exception {
        AndroidHost host = AndroidHost.start();
        final byte[] content = "quarterly plan".getBytes("UTF-8");
        CloudServer.putFile("alice", 0, 0, "plan.txt", content);

        MainActivity_ main = CloudSession.login(host, "alice", "alice123");
        CloudSession.openCloud(host, main);
        CloudSession.waitForText(host, "plan.txt");
        host.clickText("plan.txt");
        final RemoteFilePreviewActivity preview = host.waitForScreen(RemoteFilePreviewActivity.class, 10000);
        preview.findViewById(R.id.file_download).performClick();
        host.step();
        host.clickText("OK");

        final File root = Environment.getExternalStorageDirectory();
        assertTrue(host.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                File f = CloudSession.find(root, "plan.txt");
                return f != null && Arrays.equals(CloudSession.read(f), content);
            }
        }, 20000));
    }
}
