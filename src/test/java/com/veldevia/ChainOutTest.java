package com.veldevia;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import com.branoro.activity.AppStoreActivity_;
import com.branoro.activity.ModuleWebActivity_;
import com.branoro.activity.SplashActivity_;
import com.branoro.connect.R;
import com.veldevia.activity.SettingActivity_;
import com.veldevia.chain.activity.MainActivity_;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.concurrent.Callable;

import standin.xmpp.XmppServer;
import testhost.AndroidHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

/**
 * The supplier's home on a phone: the guide pictures of the first start over it, the messages page
 * with most of the height above the tab bar and its tab selected, the unread count of the messages
 * tab, the apps with their open-item
 * badges (back there sends the app home), the notices module of the work tab,
 * the card of the "me" tab and its settings (no login password there for a supplier); started
 * again from the launcher, the app goes straight to this home.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h740dp")
public class ChainOutTest {

    @Test
    public void appsNoticesMeAndRestart() {
        final AndroidHost host = AndroidHost.start();
        MainActivity_ main = OutApp.signIn(host, "carol", "carol123", MainActivity_.class);
        // the first start shows the three guide pictures over the home, a tap each
        View guide = main.findViewById(R.id.img_guide);
        RadioButton messages = (RadioButton) main.findViewById(R.id.message_rbtn);
        assertTrue(messages.isChecked() && messages.getCurrentTextColor() != ((TextView) main.findViewById(R.id.me_rbtn)).getCurrentTextColor());
        assertTrue(main.findViewById(R.id.container_message).getHeight() > 600);
        for (int i = 0; i < 3; i++) {
            assertEquals(View.VISIBLE, guide.getVisibility());
            guide.performClick();
        }
        assertEquals(View.GONE, guide.getVisibility());
        final TextView unread = (TextView) main.findViewById(R.id.message_count_tv);
        XmppServer.push("alice@imlink.company.example", "carol", "chat", "Your order has shipped.");
        assertTrue(host.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return unread.getVisibility() == View.VISIBLE && "1".equals(unread.getText().toString());
            }
        }, 10000));
        main.findViewById(R.id.app_rg_rbtn).performClick();
        boolean badge = host.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // each tile shows its badge before its name
                return host.screen().contains("[2] [To-do]") && host.screen().contains("[1] [Tasks]");
            }
        }, 15000);
        assertTrue(host.screen(), badge);
        // dave's Add is not shown (the one Add is the grid's last tile), and Add apps, drawn whole, opens the store
        String apps = host.screen();
        assertEquals(apps, apps.indexOf("[Add]"), apps.lastIndexOf("[Add]"));
        assertTrue(AndroidHost.shownWhole(host.findText("Add apps")));
        host.clickText("Add apps");
        host.waitForScreen(AppStoreActivity_.class, 5000).finish();
        host.waitForScreen(MainActivity_.class, 5000);
        // back on the apps tab sends the app home
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        host.step();
        Intent home = host.outsideIntents().get(host.outsideIntents().size() - 1);
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));

        main.findViewById(R.id.work_rg_rbtn).performClick();
        host.clickText("Finance");
        ModuleWebActivity_ notices = host.waitForScreen(ModuleWebActivity_.class, 5000);
        assertEquals("com.branoro.connect.out.anntoshow", notices.getIntent().getStringExtra("identifier"));
        notices.finish();

        host.waitForScreen(MainActivity_.class, 5000).findViewById(R.id.me_rg_rbtn).performClick();
        host.settle(1000);
        String me = host.screen();
        assertTrue(me, me.contains("Carol Wang") && me.contains("Supplier Manager"));
        // her card and its rows sit top down
        assertEquals(main.findViewById(R.id.nav_organization).getBottom(), main.findViewById(R.id.rl_chat_setting).getTop());
        main.findViewById(R.id.rl_chat_setting).performClick();
        SettingActivity_ settings = host.waitForScreen(SettingActivity_.class, 5000);
        assertEquals(View.GONE, settings.findViewById(R.id.modify_password).getVisibility());
        settings.finish();

        host.launch(SplashActivity_.class);
        MainActivity_ again = host.waitForScreen(MainActivity_.class, 10000);
        assertNotSame(main, again);
        assertEquals(View.GONE, again.findViewById(R.id.img_guide).getVisibility());
    }
}
