/*
 * Seeds a "Quarterly reports" folder holding q1.txt and a root budget.txt, searches for "QUART"
 * from the cloud tab and checks that only the folder is found. Tapping the result must return to
 * HomeActivity showing the folder's q1.txt and no longer the root's budget.txt.
 */
package com.branoro.cloud;

import android.widget.EditText;

import com.branoro.activity.MainActivity_;
import com.branoro.activity.SignedIn;
import com.branoro.cloud.android.activity.FileSearchActivity;
import com.branoro.cloud.android.activity.HomeActivity;
import com.branoro.connect.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.cloud.CloudServer;
import testhost.AndroidHost;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The file list's search: the names already listed that contain the typed text (any case); a
 * folder found is opened in the file list, which then fetches what it holds.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudSearchTest {

    @Test
    public void findsAFolderAndOpensIt() throws Exception {
        AndroidHost host = AndroidHost.start();
        long reports = CloudServer.putFolder("alice", 0, 0, "Quarterly reports");
        CloudServer.putFile("alice", 0, reports, "q1.txt", "q1".getBytes("UTF-8"));
        CloudServer.putFile("alice", 0, 0, "budget.txt", "b".getBytes("UTF-8"));
        MainActivity_ main = SignedIn.main(host, "alice", "alice123");
        HomeActivity home = CloudSession.openCloud(host, main);
        // Waits until the root is listed, since the search looks only through names already
        // listed.
        CloudSession.waitForText(host, "budget.txt");

        CloudSession.tab(host, home).findViewById(R.id.file_search).performClick();
        FileSearchActivity search = host.waitForScreen(FileSearchActivity.class, 5000);
        ((EditText) search.findViewById(R.id.edit_search_key)).setText("QUART");
        // One result: the folder matches and budget.txt does not.
        CloudSession.waitForText(host, "Results: 1");
        assertTrue(host.screen().contains("[Quarterly reports]"));
        assertFalse(host.screen().contains("[budget.txt]"));

        host.clickText("Quarterly reports");
        host.waitForScreen(HomeActivity.class, 5000);
        CloudSession.waitForText(host, "q1.txt");
        assertTrue(host.screen(), host.screen().contains("[Quarterly reports]"));
        // budget.txt being gone shows the list now holds the folder's contents, not the root's.
        assertFalse(host.screen().contains("[budget.txt]"));
    }
}
