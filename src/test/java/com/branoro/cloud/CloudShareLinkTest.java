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
 * A file of the personal cloud disk is shared: its link is made on the stand-in and copied (as https).
 */
@RunWith(RobolectricTestRunner.class)
public class CloudShareLinkTest {

    @Test
    public void sharesAFileByLink() throws Exception {
        AndroidHost host = AndroidHost.start();
        CloudServer.putFile("alice", 0, 0, "budget.txt", "numbers".getBytes("UTF-8"));

        MainActivity_ main = CloudSession.login(host, "alice", "alice123");
        CloudSession.openCloud(host, main);
        CloudSession.waitForText(host, "budget.txt");
        host.clickText("budget.txt");
        RemoteFilePreviewActivity preview = host.waitForScreen(RemoteFilePreviewActivity.class, 10000);
        preview.findViewById(R.id.file_share).performClick();
        host.settle(500);
        host.clickText("Copy link");

        final ClipboardManager cm = (ClipboardManager) host.app().getSystemService(Context.CLIPBOARD_SERVICE);
        assertTrue(host.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return cm.hasPrimaryClip();
            }
        }, 10000));
        String link = String.valueOf(cm.getPrimaryClip().getItemAt(0).getText());
        Map<String, String> shares = CloudServer.shares("alice");
        assertEquals(1, shares.size());
        String shareId = shares.keySet().iterator().next();
        assertEquals("budget.txt", shares.get(shareId));
        // the link goes out as https, and names the share
        assertTrue(link, link.startsWith("https://") && link.endsWith("/s/" + shareId));
    }
}
