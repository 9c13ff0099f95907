package com.veldevia;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.branoro.activity.AppStoreActivity_;
import com.branoro.activity.ModuleDetailActivity_;
import com.branoro.activity.ModuleWebActivity_;
import com.branoro.bean.PluginBean_;
import com.branoro.connect.R;
import com.branoro.widget.banner.BannerViewOne;
import com.veldevia.activity.MainActivity_;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.concurrent.Callable;

import testhost.AndroidHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the guide's home tabs open: a favourite of the apps tab, its banner, the order a drag gives its
 * favourites, the news of the discover tab (its
 * store page while it is not installed), and
 * the "me" tab's rows, which open the guides' or the salesmen's module at the page their action
 * names.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h740dp")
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
        // on a phone the tiles' names and Add are drawn whole; carol's Add apps is not shown, and Add opens the store
        for (String word : new String[]{"Schedule", "Tasks", "To-do", "Add"}) {
            assertTrue(word, AndroidHost.shownWhole(host.findText(word)));
        }
        assertNull(host.findText("Add apps"));
        host.clickText("Add");
        host.waitForScreen(AppStoreActivity_.class, 5000).finish();
        host.waitForScreen(MainActivity_.class, 5000);
        OutApp.tapRow(host, "To-do");
        ModuleWebActivity_ todo = host.waitForScreen(ModuleWebActivity_.class, 5000);
        assertEquals("com.branoro.mip.todo", todo.getIntent().getStringExtra("identifier"));
        todo.finish();
        host.waitForScreen(MainActivity_.class, 5000);

        // the banner shows the three running banners, a page each 10 s; its first, a web banner, opens its page
        final BannerViewOne banner = (BannerViewOne) main.findViewById(R.id.bv_main);
        final ViewGroup dots = (ViewGroup) main.findViewById(R.id.ll_bv_guide);
        assertTrue(host.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return dots.getChildCount() == 3 && banner.getCurIndex() == 0;
            }
        }, 30000));
        long t = SystemClock.uptimeMillis();
        banner.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 2, 0));
        banner.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 5, 2, 0));
        host.waitForScreen(ModuleWebActivity_.class, 5000);
        String loaded = shadowOf(OutApp.page(host)).getLastLoadedUrl();
        assertTrue(loaded, loaded.startsWith("http://127.0.0.1:18080/other/page/security"));
        host.current().finish();
        host.waitForScreen(MainActivity_.class, 5000);

        // To-do dragged onto the first cell: the grid shows it first
        final AdapterView<?> grid = (AdapterView<?>) main.findViewById(R.id.dynamicGridView);
        assertEquals("[Schedule] [Tasks] [To-do]", AndroidHost.text(grid));
        View cell = grid.getChildAt(2);
        float x = cell.getLeft() + cell.getWidth() / 2f;
        float left = grid.getChildAt(0).getLeft() + 1;
        float top = grid.getChildAt(0).getTop() + 1;
        t = SystemClock.uptimeMillis();
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, cell.getTop() + cell.getHeight() / 2f, 0));
        host.settle(1000);
        t = SystemClock.uptimeMillis();
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, left, top, 0));
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, left, top, 0));
        assertTrue(AndroidHost.text(grid), host.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "[To-do] [Schedule] [Tasks]".equals(AndroidHost.text(grid));
            }
        }, 20000));

        host.waitForScreen(MainActivity_.class, 5000).findViewById(R.id.found_rbtn).performClick();
        host.settle(500);
        // the discover tab's rows sit top down, and no sender's picture shows while no post is unread
        View discover = main.findViewById(R.id.container_found);
        assertEquals(discover.findViewById(R.id.service_layout).getBottom(), discover.findViewById(R.id.found_layout).getTop());
        assertFalse(discover.findViewById(R.id.sns_head).isShown());
        discover.findViewById(R.id.found_layout).performClick();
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
