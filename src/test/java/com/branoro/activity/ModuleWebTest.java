/*
 * Opens the Tasks module from the Apps grid of a freshly signed-in main screen and follows it into
 * the web activity. It waits for the WebView to be given a local file URL and reads that file from
 * disk to check the unpacked page. It then presses back and checks the two monitor reports the
 * back end recorded, one for opening and one for closing.
 */
package com.branoro.activity;

import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;

import com.branoro.connect.R;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Callable;

import standin.main.Seen;
import testhost.AndroidHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * An H5 module opened from the Apps tab for the first time: its zip comes from the back end, is
 * unpacked, and its page loads in the app's Cordova host; the back end hears when it is opened and
 * closed.
 */
@RunWith(RobolectricTestRunner.class)
public class ModuleWebTest {

    @Test
    public void moduleDownloadedUnpackedLoadedAndReported() throws Exception {
        AndroidHost host = AndroidHost.start();
        MainActivity_ main = SignedIn.main(host, "alice", "alice123");
        final AdapterView<?> grid = SignedIn.appsGrid(host, main);
        // Child 1 is expected to be Tasks; the text assert makes a change in grid order fail with
        // a readable message.
        View tasks = grid.getChildAt(1);
        assertEquals("[Tasks]", AndroidHost.text(tasks));
        // The id is taken from the adapter, so the click reaches the item listener with the same
        // arguments a real tap would.
        grid.performItemClick(tasks, 1, grid.getItemIdAtPosition(1));

        ModuleWebActivity_ web = host.waitForScreen(ModuleWebActivity_.class, 5000);
        final WebView view = SignedIn.find(web.getWindow().getDecorView(), WebView.class);
        // The longer 15-second wait covers the download and unpacking that happen before the page
        // is loaded.
        host.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(view).getLastLoadedUrl() != null;
            }
        }, 15000);
        String page = shadowOf(view).getLastLoadedUrl();
        // The page lies under a folder named after the module's identifier, inside `www`.
        assertTrue(page, page.startsWith("file://") && page.endsWith("/www/com.branoro.msd.taskManagerNew/index.html"));
        // Stripping the scheme gives a filesystem path; reading it proves the unpacked file
        // exists, not just that a URL was set.
        String html = new String(Files.readAllBytes(new File(page.substring("file://".length())).toPath()),
                StandardCharsets.UTF_8);
        assertTrue(html, html.contains("<h1>Tasks</h1>"));
        assertEquals(View.VISIBLE, view.getVisibility());

        web.onBackPressed();
        // Reports arrive asynchronously: the test waits for at least two, then asserts exactly
        // two, so an extra report fails it.
        host.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return Seen.monitor().size() >= 2;
            }
        }, 5000);
        List<JsonObject> monitor = Seen.monitor();
        assertEquals(2, monitor.size());
        assertEquals("alice com.branoro.msd.taskManagerNew 1.0.0 login", report(monitor.get(0)));
        assertEquals("alice com.branoro.msd.taskManagerNew 1.0.0 logout", report(monitor.get(1)));
    }

    private static String report(JsonObject o) {
        // Gson's `get` returns null for an absent key, so a report missing any of these four
        // fields fails here with a NullPointerException.
        return o.get("username").getAsString() + " " + o.get("identifier").getAsString() + " "
                + o.get("widgetVersion").getAsString() + " " + o.get("action").getAsString();
    }
}
