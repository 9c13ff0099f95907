/*
 * Drives the app store on a 360 by 740 dp phone with native graphics, so text is measured as
 * drawn. It signs in, opens the store from the Apps tab, checks how tiles and names are laid out,
 * then takes the Mail module through download, open, favourite, update and uninstall. Steps wait
 * on what the screen shows, polled through the host's waitFor, because downloads and list loads
 * finish in the background. The store activity stays the same instance throughout, but the detail
 * screen is opened twice, so the second half works on a new activity, again.
 */
package com.branoro.activity;

import android.graphics.Rect;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.branoro.common.config.URL;
import com.branoro.connect.R;
import com.handmark.pulltorefresh.library.PullToRefreshBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import standin.main.Console;
import testhost.AndroidHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app store from the Apps tab: a module's detail, its download, opening it, keeping it in "my
 * apps", an update once the back end lists a newer build, and uninstalling it. On a phone each category
 * and each module shows its whole name, four tiles to a row.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h740dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStoreTest {

    /**
     * Package name of the Mail module: the store tags its tile with it, and it also names the
     * module's unpacked folder and the web page path checked later.
     */
    private static final String MAIL = "com.branoro.mideaemail";

    @Test
    public void detailInstallOpenUpdateUninstall() throws Exception {
        final AndroidHost host = AndroidHost.start();
        MainActivity_ main = SignedIn.main(host, "alice", "alice123");
        SignedIn.tab(host, main, R.id.app_rbtn);
        main.findViewById(R.id.iv_add).performClick();
        final AppStoreActivity_ store = host.waitForScreen(AppStoreActivity_.class, 5000);
        // The tile list fills in after the screen opens, so the test waits for the Mail tile
        // before reading the screen text; read earlier, the text could hold no tiles at all.
        assertTrue(host.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return store.getWindow().getDecorView().findViewWithTag(MAIL) != null;
            }
        }, 5000));
        // The whole screen text is the failure message, so a broken order shows what was there
        // instead; here Office lists To-do first and Mail fourth.
        assertTrue(host.screen(), host.screen().contains("[Office] [To-do] [Tasks] [Schedule] [Mail]"));
        // four tiles to a row: Office's first and fourth stand side by side
        int[] first = new int[2], fourth = new int[2];
        host.findText("To-do").getLocationOnScreen(first);
        host.findText("Mail").getLocationOnScreen(fourth);
        // Equal screen y means To-do and Mail share a row; with fewer than four columns Mail would
        // wrap to a lower row and its y would differ.
        assertEquals(first[1], fourth[1]);
        // on a phone each category and module name shows whole, the categories one under another
        for (String name : new String[]{"Sales", "Shopping guide", "Sales report", "Announcements", "Wallet", "Receive money",
                "Mobile top-up", "Transfer", "Red envelopes", "Campus card", "News", "Office", "To-do", "Tasks", "Schedule", "Mail"}) {
            TextView shown = (TextView) host.findText(name);
            // Names below the visible area are scrolled into view first, using the view's own
            // bounds; true asks for the scroll to happen at once rather than animated.
            shown.requestRectangleOnScreen(new Rect(0, 0, shown.getWidth(), shown.getHeight()), true);
            host.settle(100);
            assertTrue(name, AndroidHost.shownWhole(shown) && shown.getLayout().getEllipsisCount(0) == 0);
        }
        host.clickText("Mail");
        final ModuleDetailActivity_ detail = host.waitForScreen(ModuleDetailActivity_.class, 5000);
        assertEquals("Mail", text(detail, R.id.name_tv));
        assertEquals("Version 1.0.0", text(detail, R.id.version_tv));
        assertEquals("Company mail.", text(detail, R.id.release_note_tv));
        assertEquals("Download", text(detail, R.id.action_btn));
        // A module not yet installed offers Download and hides its uninstall button.
        assertEquals(View.GONE, detail.findViewById(R.id.uninstall_btn).getVisibility());

        // downloaded and unpacked; then it opens, and can be kept in "my apps"
        detail.findViewById(R.id.action_btn).performClick();
        // Download and unpacking run in the background; the button turning to Open, polled for up
        // to 10 seconds, is the sign both have finished.
        waitText(host, detail, R.id.action_btn, "Open");
        // The module is unpacked into the folder given by URL.getModulePath(MAIL), with index.html
        // as its entry page.
        assertTrue(new File(URL.getModulePath(MAIL), "index.html").exists());
        assertEquals("Add to my apps", text(detail, R.id.favorite_btn));
        detail.findViewById(R.id.favorite_btn).performClick();
        waitText(host, detail, R.id.favorite_btn, "Remove from my apps");
        detail.findViewById(R.id.action_btn).performClick();
        ModuleWebActivity_ web = host.waitForScreen(ModuleWebActivity_.class, 5000);
        final WebView view = SignedIn.find(web.getWindow().getDecorView(), WebView.class);
        assertTrue(host.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Robolectric's WebView shadow records the last URL loaded; String.valueOf turns a
                // null, before any load, into "null", so endsWith stays false instead of throwing.
                return String.valueOf(shadowOf(view).getLastLoadedUrl()).endsWith("/www/" + MAIL + "/index.html");
            }
        }, 5000));
        // Finishing the web page and then the detail walks back to the store, whose instance is
        // still used below.
        web.finish();
        host.waitForScreen(ModuleDetailActivity_.class, 5000).finish();
        host.waitForScreen(AppStoreActivity_.class, 5000);

        // the back end lists a newer build: after a refresh the detail offers the update, which brings the new page
        Console.publishModule(MAIL, "1.1.0", 2, "Mail with folders.");
        ((PullToRefreshBase<?>) store.findViewById(R.id.pullToRefreshScrollView)).setRefreshing();
        host.settle(1000);
        // setRefreshing starts the pull-to-refresh reload; the test waits for the Mail tile to
        // exist again before clicking it.
        assertTrue(host.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return store.getWindow().getDecorView().findViewWithTag(MAIL) != null;
            }
        }, 5000));
        // The click goes to the tile found after the reload, not to a view held from before it.
        store.getWindow().getDecorView().findViewWithTag(MAIL).performClick();
        final ModuleDetailActivity_ again = host.waitForScreen(ModuleDetailActivity_.class, 5000);
        assertEquals("Update", text(again, R.id.action_btn));
        // The newer build is offered as Update while the version shown is still the installed
        // 1.0.0.
        assertEquals("Version 1.0.0", text(again, R.id.version_tv));
        again.findViewById(R.id.action_btn).performClick();
        waitText(host, again, R.id.action_btn, "Open");
        // Reading index.html after the update proves the files were replaced: the page carries the
        // release note passed to publishModule.
        String page = new String(Files.readAllBytes(new File(URL.getModulePath(MAIL), "index.html").toPath()),
                StandardCharsets.UTF_8);
        assertTrue(page, page.contains("Mail with folders."));

        // uninstalled: the files go, and it can be downloaded again
        again.findViewById(R.id.uninstall_btn).performClick();
        waitText(host, again, R.id.action_btn, "Download");
        // After uninstall the whole module folder is gone, not just its page, and the favourite
        // button is hidden with it.
        assertFalse(new File(URL.getModulePath(MAIL)).exists());
        assertEquals(View.GONE, again.findViewById(R.id.favorite_btn).getVisibility());
    }

    /**
     * Polls text(a, id) until it equals text, for up to 10 seconds, and fails through assertTrue
     * if it never does; the parameters are final so the anonymous Callable can read them.
     */
    private static void waitText(AndroidHost host, final android.app.Activity a, final int id, final String text) {
        assertTrue(host.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text.equals(text(a, id));
            }
        }, 10000));
    }

    /**
     * The view must be a TextView or a subclass such as the Button at action_btn; String.valueOf
     * gives a String so equals and assertEquals compare contents.
     */
    private static String text(android.app.Activity a, int id) {
        return String.valueOf(((TextView) a.findViewById(id)).getText());
    }
}
