package com.branoro.fragment;

import android.graphics.drawable.GradientDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.TextView;

import com.branoro.activity.AppStoreActivity_;
import com.branoro.activity.MainActivity_;
import com.branoro.activity.ModuleDetailActivity_;
import com.branoro.activity.ModuleWebActivity_;
import com.branoro.activity.SignedIn;
import com.branoro.connect.R;
import com.branoro.wallet.WalletSteps;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.branoro.widget.banner.BannerViewOne;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.concurrent.Callable;

import testhost.AndroidHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Apps tab: the modules the back end puts on the page (heaviest first), the banner, its dots and what a
 * tap on it opens, removing one by its Delete after a long press, the order the user drags the
 * modules into, adding the removed one back from its store page, with a long-named one, its name whole,
 * and the user's choice kept through a pull and a new sign-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h740dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppFragmentTest {

    @Test
    public void favouritesBannerAndDragOrder() {
        AndroidHost host = AndroidHost.start();
        MainActivity_ main = SignedIn.main(host, "alice", "alice123");
        final AdapterView<?> grid = SignedIn.appsGrid(host, main);
        assertEquals("[Schedule] [Tasks] [To-do]", AndroidHost.text(grid));
        // on a phone the tiles stand four to a row, and Add is in sight
        for (int i = 0; i < 3; i++) {
            assertEquals(grid.getChildAt(0).getTop(), grid.getChildAt(i).getTop());
            assertEquals(grid.getWidth() / 4, grid.getChildAt(i).getWidth(), 1);
        }
        assertTrue(AndroidHost.shownWhole(host.findText("Add")));

        // the banner's first page is a web banner: a tap opens its page
        View banner = main.findViewById(R.id.bv_main);
        touch(banner, MotionEvent.ACTION_DOWN, 5, 2);
        touch(banner, MotionEvent.ACTION_UP, 5, 2);
        ModuleWebActivity_ web = host.waitForScreen(ModuleWebActivity_.class, 5000);
        String loaded = shadowOf(SignedIn.find(web.getWindow().getDecorView(), WebView.class)).getLastLoadedUrl();
        assertTrue(loaded, loaded.startsWith("http://127.0.0.1:18080/other/page/security"));
        web.onBackPressed();
        host.settle(500);
        // its three dots show, small and round, one focused; a turn of the page moves the focus on
        BannerViewOne pager = (BannerViewOne) banner;
        int focused = focusedDot((ViewGroup) main.findViewById(R.id.ll_bv_guide));
        pager.setCurrentItem(pager.getCurrentItem() + 1);
        assertEquals((focused + 1) % 3, focusedDot((ViewGroup) main.findViewById(R.id.ll_bv_guide)));

        // a long press on Tasks (not one the back end keeps on the page), then release: its Delete
        // stays, and takes it off the page
        View tasks = grid.getChildAt(1);
        float x = tasks.getLeft() + tasks.getWidth() / 2f;
        float y = tasks.getTop() + tasks.getHeight() / 2f;
        touch(grid, MotionEvent.ACTION_DOWN, x, y);
        host.settle(1000);
        touch(grid, MotionEvent.ACTION_UP, x, y);
        host.settle(1000);
        assertEquals("[Schedule] [Tasks] [Delete] [To-do]", AndroidHost.text(grid));
        host.clickText("Delete");
        assertTrue(host.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "[Schedule] [To-do]".equals(AndroidHost.text(grid));
            }
        }, 5000));

        // To-do dragged onto the first cell: the page keeps the new order
        View todo = grid.getChildAt(1);
        x = todo.getLeft() + todo.getWidth() / 2f;
        y = todo.getTop() + todo.getHeight() / 2f;
        touch(grid, MotionEvent.ACTION_DOWN, x, y);
        host.settle(1000);
        touch(grid, MotionEvent.ACTION_MOVE, grid.getChildAt(0).getLeft() + 1, grid.getChildAt(0).getTop() + 1);
        touch(grid, MotionEvent.ACTION_UP, grid.getChildAt(0).getLeft() + 1, grid.getChildAt(0).getTop() + 1);
        assertTrue(host.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "[To-do] [Schedule]".equals(AndroidHost.text(grid));
            }
        }, 5000));

        // Tasks, downloaded and added to my apps from its store page, is on the page again; Shopping guide
        // too, its name whole
        host.clickText("Add");
        SignedIn.expect(host, "[Tasks]");
        for (String name : new String[]{"Tasks", "Shopping guide"}) {
            host.clickText(name);
            host.waitForScreen(ModuleDetailActivity_.class, 5000);
            host.clickText("Download");
            SignedIn.expect(host, "[Add to my apps]");
            host.clickText("Add to my apps");
            SignedIn.expect(host, "[Remove from my apps]");
            host.current().finish();
            host.waitForScreen(AppStoreActivity_.class, 5000);
        }
        host.current().finish();
        host.waitForScreen(MainActivity_.class, 5000);
        assertTrue(AndroidHost.text(grid), host.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return AndroidHost.text(grid).contains("[Tasks]") && AndroidHost.text(grid).contains("[Shopping guide]");
            }
        }, 5000));
        TextView guide = (TextView) host.findText("Shopping guide");
        assertTrue(AndroidHost.shownWhole(guide) && guide.getLayout().getEllipsisCount(0) == 0);

        // Schedule taken off from its store page; what was chosen stays through a pull and a new sign-in
        host.clickText("Add");
        SignedIn.expect(host, "[Schedule]");
        host.clickText("Schedule");
        host.waitForScreen(ModuleDetailActivity_.class, 5000);
        host.clickText("Remove from my apps");
        SignedIn.expect(host, "[Add to my apps]");
        host.current().finish();
        host.waitForScreen(AppStoreActivity_.class, 5000).finish();
        main = host.waitForScreen(MainActivity_.class, 5000);
        assertTrue(AndroidHost.text(grid), shows(host, grid, CHOSEN));
        final PullToRefreshBase<?> pull = (PullToRefreshBase<?>) main.findViewById(R.id.pullToRefreshScrollView);
        pull.setRefreshing();
        host.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !pull.isRefreshing();
            }
        }, 10000);
        host.settle(1000);
        assertEquals(CHOSEN, AndroidHost.text(grid));
        main = WalletSteps.switchUser(host, "alice", "alice123");
        SignedIn.tab(host, main, R.id.app_rbtn);
        AdapterView<?> again = (AdapterView<?>) main.findViewById(R.id.dynamicGridView);
        assertTrue(AndroidHost.text(again), shows(host, again, CHOSEN));
        host.settle(2000);
        assertEquals(CHOSEN, AndroidHost.text(again));
    }

    private static final String CHOSEN = "[Tasks] [Shopping guide] [To-do]";

    private static boolean shows(AndroidHost host, final View v, final String text) {
        return host.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text.equals(AndroidHost.text(v));
            }
        }, 10000);
    }

    /** The one dot of three that stands out (the focused); each is shown, small and round. */
    private static int focusedDot(ViewGroup dots) {
        int[] colour = new int[3];
        for (int i = 0; i < 3; i++) {
            View dot = dots.getChildAt(i).findViewById(R.id.banner_item_v);
            assertTrue(AndroidHost.shownWhole(dot) && dot.getWidth() == dot.getHeight() && dot.getBackground() instanceof GradientDrawable);
            colour[i] = ((GradientDrawable) dot.getBackground()).getColor().getDefaultColor();
        }
        assertTrue(colour[0] != colour[1] || colour[1] != colour[2]);
        return colour[1] == colour[2] ? 0 : colour[0] == colour[2] ? 1 : 2;
    }

    private static void touch(View v, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }
}
