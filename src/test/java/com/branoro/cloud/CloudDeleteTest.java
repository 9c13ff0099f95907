/*
 * Seeds four files in alice's root, opens the cloud tab, and checks each deletion twice: on screen
 * (toast, row gone) and in CloudServer's listing. The single delete goes through the preview's
 * delete button and a confirm dialog; the multi-delete uses a long press, a tap, and the bottom
 * bar of the popup CloudSession returns.
 */
package com.branoro.cloud;

import android.widget.ListView;

import com.branoro.activity.MainActivity_;
import com.branoro.activity.SignedIn;
import com.branoro.cloud.android.BasicActivity;
import com.branoro.cloud.android.activity.HomeActivity;
import com.branoro.cloud.android.activity.RemoteFilePreviewActivity;
import com.branoro.cloud.widget.QuickActionList;
import com.branoro.connect.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Map;

import standin.cloud.CloudServer;
import testhost.AndroidHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Files deleted from the personal cloud disk: one from its preview (which then closes), and
 * several chosen in the list's multi-select mode, one after the other.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h740dp")
public class CloudDeleteTest {

    @Test
    public void deletesFromThePreviewAndSeveralAtOnce() throws Exception {
        AndroidHost host = AndroidHost.start();
        // Three of the four seeded files are deleted below; keep.txt is never touched, so it alone
        // must remain.
        CloudServer.putFile("alice", 0, 0, "old-plan.txt", "x".getBytes("UTF-8"));
        CloudServer.putFile("alice", 0, 0, "draft-1.txt", "1".getBytes("UTF-8"));
        CloudServer.putFile("alice", 0, 0, "draft-2.txt", "2".getBytes("UTF-8"));
        CloudServer.putFile("alice", 0, 0, "keep.txt", "y".getBytes("UTF-8"));
        MainActivity_ main = SignedIn.main(host, "alice", "alice123");
        CloudSession.openCloud(host, main);
        CloudSession.waitForText(host, "old-plan.txt");

        // from the file's preview: asked, deleted, the preview closes
        host.clickText("old-plan.txt");
        RemoteFilePreviewActivity preview = host.waitForScreen(RemoteFilePreviewActivity.class, 10000);
        preview.findViewById(R.id.file_delete).performClick();
        host.step();
        host.clickText("OK");
        host.waitForScreen(HomeActivity.class, 10000);
        // The toast is checked only after HomeActivity is back on screen.
        assertTrue(SignedIn.toast(host, "File deleted.", 5000));
        CloudSession.waitForNoText(host, "old-plan.txt");
        assertFalse(CloudServer.list("alice", 0, 0).containsKey("old-plan.txt"));

        // a long press starts the multi-select mode, a tap adds a file, the bottom bar deletes both
        CloudSession.longPress(host, "draft-1.txt");
        host.clickText("draft-2.txt");
        // In multi-select mode the bottom bar sits in a popup window, not in the activity's views,
        // so the delete button is reached through CloudSession.popup.
        CloudSession.popup(host).getContentView().findViewById(R.id.btn_bottom_delete).performClick();
        host.step();
        host.clickText("OK");
        assertTrue(SignedIn.toast(host, "2 files deleted.", 10000));
        CloudSession.waitForNoText(host, "draft-2.txt");
        // Checked right after the wait for draft-2.txt, with no wait of its own.
        assertFalse(host.screen().contains("[draft-1.txt]"));
        // 4 seeded minus 3 deleted leaves 1, so the key set prints as exactly "[keep.txt]".
        assertEquals("[keep.txt]", CloudServer.list("alice", 0, 0).keySet().toString());
    }
}
