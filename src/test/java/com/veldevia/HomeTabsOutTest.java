package com.veldevia;

import com.branoro.activity.ModuleDetailActivity_;
import com.branoro.activity.ModuleWebActivity_;
import com.branoro.bean.PluginBean_;
import com.branoro.connect.R;
import com.veldevia.activity.MainActivity_;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

import testhost.AndroidHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * What the guide's home tabs open: a favourite of the apps tab, the news of the discover tab (its
 * store page while it is not installed), and
 * the "me" tab's rows, which open the guides' or the salesmen's module at the page their action
 * names.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeTabsOutTest {

    @Test
    public void appsDiscoverAndMeRows() throws Exception {
        final AndroidHost host = AndroidHost.start();
        MainActivity_ main = OutApp.signIn(host, "dave", "dave123", MainActivity_.class);
        main.findViewById(R.id.app_rbtn).performClick();
        assertTrue(host.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return host.screen().contains("[To-do]");
            }
        }, 15000));
        OutApp.tapRow(host, "To-do");
        ModuleWebActivity_ todo = host.waitForScreen(ModuleWebActivity_.class, 5000);
        assertEquals("com.branoro.mip.todo", todo.getIntent().getStringExtra("identifier"));
        todo.finish();

        host.waitForScreen(MainActivity_.class, 5000).findViewById(R.id.found_rbtn).performClick();
        main.findViewById(R.id.container_found).findViewById(R.id.found_layout).performClick();
        // the news module is not installed yet: its store page offers it
        ModuleDetailActivity_ news = host.waitForScreen(ModuleDetailActivity_.class, 5000);
        assertTrue(host.screen(), host.screen().contains("[News]"));
        news.finish();

        String[][] rows = {
                {"Attendance", "com.branoro.msd.shoppingGuideCoNew", "MyAttendance"},
                {"Reports", "com.branoro.msd.salesReport", "report"},
        };
        host.waitForScreen(MainActivity_.class, 5000).findViewById(R.id.me_rbtn).performClick();
        for (String[] row : rows) {
            host.clickText(row[0]);
            ModuleWebActivity_ page = host.waitForScreen(ModuleWebActivity_.class, 5000);
            assertEquals(row[0], row[1], page.getIntent().getStringExtra("identifier"));
            // what the module's page reads as its start parameters
            String extra = PluginBean_.getInstance_(page).getExtra(page, new JSONArray().put(row[1])).toString();
            assertTrue(extra, extra.contains("\"action\":\"" + row[2] + "\""));
            page.finish();
            host.waitForScreen(MainActivity_.class, 5000);
        }
    }
}
