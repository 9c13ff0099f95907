package com.branoro.cloud;

import android.view.View;
import android.widget.ListView;

import com.branoro.activity.MainActivity_;
import com.branoro.activity.SignedIn;
import com.branoro.cloud.android.BasicActivity;
import com.branoro.cloud.android.activity.HomeActivity;
import com.branoro.cloud.android.activity.RemoteFilePreviewActivity;
import com.branoro.cloud.widget.QuickActionList;
import com.branoro.connect.R;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;
import java.util.concurrent.Callable;

import standin.cloud.CloudServer;
import testhost.AndroidHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Names in the personal cloud disk: a folder made from the file list's function menu (opened, it
 * still offers Upload, as the root does after Back; the same name again is refused by the server,
 * and the user is told why); a file renamed from its preview's menu, the new name keeping the
 * extension (a name already taken is refused, and nothing changes).
 */
@RunWith(RobolectricTestRunner.class)
public class CloudFolderTest {

    @Test
    public void createsAFolderAndRenamesAFileButNotOntoATakenName() throws Exception {
        final AndroidHost host = AndroidHost.start();
        CloudServer.putFile("alice", 0, 0, "notes.txt", "first draft".getBytes("UTF-8"));
        CloudServer.putFile("alice", 0, 0, "taken.txt", "other".getBytes("UTF-8"));
        MainActivity_ main = SignedIn.main(host, "alice", "alice123");
        HomeActivity home = CloudSession.openCloud(host, main);
        BasicActivity files = CloudSession.tab(host, home);
        CloudSession.waitForText(host, "notes.txt");

        // a pull on the folder, which is up to date: within a few seconds the header stops refreshing
        final PullToRefreshListView list = (PullToRefreshListView) files.findViewById(R.id.file_path_list);
        list.setRefreshing();
        assertTrue(list.isRefreshing());
        assertTrue(host.screen(), host.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !list.isRefreshing();
            }
        }, 5000));

        CloudSession.lastActionBarItem(files).performClick();
        host.step();
        host.clickText("Folder");
        CloudSession.answer(host, R.id.file_name, "Minutes", "Confirm");
        CloudSession.waitForText(host, "Minutes");
        Map<String, byte[]> root = CloudServer.list("alice", 0, 0);
        assertTrue(root.containsKey("Minutes"));
        assertNull(root.get("Minutes"));

        // in the user's own folder Upload still shows, and again back at the root
        View upload = CloudSession.lastActionBarItem(files);
        host.clickText("Minutes");
        CloudSession.waitForNoText(host, "notes.txt");
        assertEquals(View.VISIBLE, upload.getVisibility());
        files.onBackPressed();
        CloudSession.waitForText(host, "notes.txt");
        assertEquals(View.VISIBLE, upload.getVisibility());

        // the same name again: the server refuses it, the user is told why
        CloudSession.lastActionBarItem(files).performClick();
        host.step();
        host.clickText("Folder");
        CloudSession.answer(host, R.id.file_name, "Minutes", "Confirm");
        assertTrue(SignedIn.toast(host, "The file already exists.", 10000));
        assertEquals(3, CloudServer.list("alice", 0, 0).size());

        host.clickText("notes.txt");
        RemoteFilePreviewActivity preview = host.waitForScreen(RemoteFilePreviewActivity.class, 10000);
        // a name that is taken: refused, nothing changes
        rename(host, preview, "taken");
        assertTrue(SignedIn.toast(host, "Rename failed: taken.txt", 10000));
        assertTrue(CloudServer.list("alice", 0, 0).containsKey("notes.txt"));

        rename(host, preview, "minutes");
        assertTrue(SignedIn.toast(host, "Renamed.", 10000));
        root = CloudServer.list("alice", 0, 0);
        assertFalse(root.containsKey("notes.txt"));
        assertEquals("first draft", new String(root.get("minutes.txt"), "UTF-8"));
        assertTrue(host.screen(), host.screen().contains("[minutes.txt]"));
    }

    /** The preview's menu, Rename, the name without its extension typed over, OK. */
    private static void rename(AndroidHost host, RemoteFilePreviewActivity preview, String name) {
        CloudSession.lastActionBarItem(preview).performClick();
        host.step();
        ListView menu = ((QuickActionList) CloudSession.popup(host)).getmListView();
        menu.performItemClick(menu.getAdapter().getView(0, null, menu), 0, 0);
        host.step();
        CloudSession.answer(host, R.id.file_name, name, "OK");
    }
}
