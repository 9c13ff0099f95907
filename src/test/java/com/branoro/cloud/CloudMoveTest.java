/*
 * Checks moving files into a folder two ways, reading CloudServer's listings after each step. The
 * root holds a.txt, b.txt, a c.txt with "new c" and an Archive folder that already holds its own
 * c.txt with "old c". The first move goes through the multi-select popup and the remote folder
 * chooser. The second starts from c.txt's preview and runs into the name clash, so the test can
 * see the old content kept until OK and replaced after it. The @Config pins a 360 x 740 dp screen
 * for the run.
 */
package com.branoro.cloud;

import com.branoro.activity.MainActivity_;
import com.branoro.activity.SignedIn;
import com.branoro.cloud.android.activity.HomeActivity;
import com.branoro.cloud.android.activity.RemoteFileBrowserActivity;
import com.branoro.cloud.android.activity.RemoteFilePreviewActivity;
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
import static org.junit.Assert.assertTrue;

/**
 * Files moved into a folder: two chosen in the list's multi-select mode, the folder picked on the
 * folder chooser; then one from its preview onto a name the folder already holds, which the server
 * refuses until the user agrees to overwrite it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h740dp")
public class CloudMoveTest {

    @Test
    public void movesChosenFilesIntoAFolder() throws Exception {
        AndroidHost host = AndroidHost.start();
        long archive = CloudServer.putFolder("alice", 0, 0, "Archive");
        CloudServer.putFile("alice", 0, archive, "c.txt", "old c".getBytes("UTF-8"));
        CloudServer.putFile("alice", 0, 0, "a.txt", "a".getBytes("UTF-8"));
        CloudServer.putFile("alice", 0, 0, "b.txt", "b".getBytes("UTF-8"));
        CloudServer.putFile("alice", 0, 0, "c.txt", "new c".getBytes("UTF-8"));
        MainActivity_ main = SignedIn.main(host, "alice", "alice123");
        CloudSession.openCloud(host, main);
        CloudSession.waitForText(host, "a.txt");

        // The long press starts multi-select with a.txt chosen, and the click on b.txt adds it,
        // giving the two files the toast counts.
        CloudSession.longPress(host, "a.txt");
        host.clickText("b.txt");
        // The move button lives in the popup's content view, not in the activity's layout.
        CloudSession.popup(host).getContentView().findViewById(R.id.btn_bottom_move).performClick();
        host.step();
        RemoteFileBrowserActivity chooser = host.waitForScreen(RemoteFileBrowserActivity.class, 5000);
        CloudSession.waitForText(host, "Archive");
        host.clickText("Archive");
        // Seeing c.txt shows the chooser is inside Archive, so confirming targets Archive and not
        // the root.
        CloudSession.waitForText(host, "c.txt");
        chooser.findViewById(R.id.btn_select_confirm).performClick();
        host.waitForScreen(HomeActivity.class, 5000);
        assertTrue(SignedIn.toast(host, "2 files moved.", 10000));
        Map<String, byte[]> inArchive = CloudServer.list("alice", 0, archive);
        // Archive now holds both moved files beside its own c.txt, while the root keeps only
        // Archive and the other c.txt.
        assertEquals("[a.txt, b.txt, c.txt]", inArchive.keySet().toString());
        assertEquals("[Archive, c.txt]", CloudServer.list("alice", 0, 0).keySet().toString());
        // The home list drops a.txt once it refreshes after the move.
        CloudSession.waitForNoText(host, "a.txt");

        // c.txt onto the folder's own c.txt: refused, then moved over it once the user agrees
        host.clickText("c.txt");
        RemoteFilePreviewActivity preview = host.waitForScreen(RemoteFilePreviewActivity.class, 10000);
        preview.findViewById(R.id.file_move_to_group).performClick();
        chooser = host.waitForScreen(RemoteFileBrowserActivity.class, 5000);
        CloudSession.waitForText(host, "Archive");
        host.clickText("Archive");
        // a.txt is listed only inside Archive now, so seeing it shows the chooser has entered the
        // folder.
        CloudSession.waitForText(host, "a.txt");
        chooser.findViewById(R.id.btn_select_confirm).performClick();
        host.waitForScreen(RemoteFilePreviewActivity.class, 5000);
        CloudSession.waitForText(host, "真的要覆盖原文件");
        // Before OK, Archive's c.txt still holds "old c": the refused move left it untouched.
        assertEquals("old c", new String(CloudServer.list("alice", 0, archive).get("c.txt"), "UTF-8"));
        host.clickText("OK");
        assertTrue(SignedIn.toast(host, "File moved.", 10000));
        // After OK the root's "new c" has replaced it, and the next line checks the root no longer
        // has c.txt.
        assertEquals("new c", new String(CloudServer.list("alice", 0, archive).get("c.txt"), "UTF-8"));
        assertFalse(CloudServer.list("alice", 0, 0).containsKey("c.txt"));
    }
}
