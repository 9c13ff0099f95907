/*
 * Signs in, visits the Apps tab and settles, then opens the developer list of unpacked H5 modules
 * by its intent action and opens To-do from it. Afterwards it goes from the Me tab through
 * Settings to the native plugin list and checks that it is empty.
 */
package com.branoro.activity;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.branoro.common.constans.IntentConstants;
import com.branoro.connect.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

import testhost.AndroidHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The developers' lists (opened by their action): the H5 modules unpacked on this device, one of
 * them opened from its files, and the native plugins installed in the plugin host (none: the back
 * end offers no plugins).
 */
@RunWith(RobolectricTestRunner.class)
public class DebugTest {

    @Test
    public void unpackedModulesAndInstalledPlugins() {
        final AndroidHost host = AndroidHost.start();
        MainActivity_ main = SignedIn.main(host, "alice", "alice123");
        SignedIn.tab(host, main, R.id.app_rbtn);
        host.settle(1000);

        main.startActivity(new Intent(IntentConstants.INTENT_ACTION_DebugActivity));
        DebugActivity_ debug = host.waitForScreen(DebugActivity_.class, 5000);
        ListView list = (ListView) debug.findViewById(R.id.listView);
        // getChildCount counts the rows laid out, so exactly two modules must be shown.
        assertEquals(2, list.getChildCount());
        String modules = AndroidHost.text(list);
        assertTrue(modules, modules.contains("[To-do] [com.branoro.mip.todo]")
                && modules.contains("[Schedule] [com.branoro.mip.schedule]"));
        // The row order is not fixed here, so To-do's position is taken from its text: 0 if the
        // first row names To-do, otherwise 1.
        int todo = AndroidHost.text(list.getChildAt(0)).contains("To-do") ? 0 : 1;
        // performItemClick takes the row view, its position and its id; the position doubles as
        // the id.
        list.performItemClick(list.getChildAt(todo), todo, todo);
        ModuleWebActivity_ web = host.waitForScreen(ModuleWebActivity_.class, 5000);
        final WebView page = SignedIn.find(web.getWindow().getDecorView(), WebView.class);
        assertTrue(host.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return String.valueOf(shadowOf(page).getLastLoadedUrl()).endsWith("/www/com.branoro.mip.todo/index.html");
            }
        }, 5000));
        web.finish();
        host.waitForScreen(DebugActivity_.class, 5000).finish();

        // With the developer screens finished, main is fetched again as the current screen before
        // its Me tab is used.
        main = host.waitForScreen(MainActivity_.class, 5000);
        SignedIn.tab(host, main, R.id.me_rbtn);
        main.findViewById(R.id.mc_setting_btn).performClick();
        host.waitForScreen(SettingActivity_.class, 5000).findViewById(R.id.setting_debug_native).performClick();
        DebugNativeActivity_ plugins = host.waitForScreen(DebugNativeActivity_.class, 5000);
        // The adapter holds no plugins, so the empty layout is shown in place of rows.
        assertEquals(0, ((ListView) plugins.findViewById(R.id.listView)).getCount());
        assertEquals(View.VISIBLE, plugins.findViewById(R.id.empty_layout).getVisibility());
    }
}
