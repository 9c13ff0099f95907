package com.branoro.activity;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.branoro.bean.RyConfigBean_;
import com.branoro.common.config.URL;
import com.branoro.connect.R;
import com.veldevia.activity.LoginActivity_;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Locale;
import java.util.concurrent.Callable;

import standin.main.Seen;
import testhost.AndroidHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Me > Settings: the module cache emptied, the language switched and kept, message notifications
 * turned off and kept, and signing out (the back end's session ends, the login screen keeps the
 * user name).
 */
@RunWith(RobolectricTestRunner.class)
public class SettingTest {

    @Test
    public void cacheLanguageNotificationsAndSignOut() {
        AndroidHost host = AndroidHost.start();
        MainActivity_ main = SignedIn.main(host, "alice", "alice123");
        SignedIn.tab(host, main, R.id.me_rbtn);
        main.findViewById(R.id.mc_setting_btn).performClick();
        final SettingActivity_ settings = host.waitForScreen(SettingActivity_.class, 5000);

        // the cache holds the unpacked modules; emptied, it holds nothing
        assertTrue(new File(URL.getModulePath("com.branoro.mip.todo"), "index.html").exists());
        host.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text(settings, R.id.setting_cache_value).length() > 0;
            }
        }, 5000);
        assertNotEquals("0B", text(settings, R.id.setting_cache_value));
        settings.findViewById(R.id.setting_cache_ll).performClick();
        SignedIn.answer(host, DialogAction.POSITIVE);
        assertTrue(host.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "0B".equals(text(settings, R.id.setting_cache_value));
            }
        }, 5000));
        assertFalse(new File(URL.getModulePath("com.branoro.mip.todo")).exists());

        // message notifications off: the details are hidden, and stay off when the screen opens again
        settings.findViewById(R.id.setting_message_ll).performClick();
        SettingMessageActivity_ messages = host.waitForScreen(SettingMessageActivity_.class, 5000);
        CheckBox notify = (CheckBox) messages.findViewById(R.id.setting_message_new_sb);
        assertTrue(notify.isChecked());
        notify.performClick();
        assertEquals(View.INVISIBLE, messages.findViewById(R.id.setting_message_notice_content_ll).getVisibility());
        for (String detail : new String[] {"Show message content", "Do not disturb at night", "Sound", "Vibrate"}) {
            assertNull(host.screen(), host.findText(detail));
        }
        messages.finish();
        SettingActivity_ again = host.waitForScreen(SettingActivity_.class, 5000);
        again.findViewById(R.id.setting_message_ll).performClick();
        messages = host.waitForScreen(SettingMessageActivity_.class, 5000);
        assertFalse(((CheckBox) messages.findViewById(R.id.setting_message_new_sb)).isChecked());
        assertEquals(View.INVISIBLE, messages.findViewById(R.id.setting_message_notice_content_ll).getVisibility());
        messages.finish();
        again = host.waitForScreen(SettingActivity_.class, 5000);

        // signing out ends the session at the back end; the login screen offers the same user
        String sessionKey = RyConfigBean_.getInstance_(host.app()).getConfiguration().getString("user_sessionkey");
        assertEquals("alice", Seen.sessionUser(sessionKey));
        again.findViewById(R.id.setting_logout_btn).performClick();
        LoginActivity_ login = host.waitForScreen(LoginActivity_.class, 10000);
        assertEquals("alice", ((EditText) login.findViewById(R.id.login_username_et)).getText().toString());
        assertNull(Seen.sessionUser(sessionKey));

        // signed in again: the language is picked, applied to the app and shown again on the next visit
        ((EditText) login.findViewById(R.id.login_password_et)).setText("alice123");
        login.findViewById(R.id.login).performClick();
        main = host.waitForScreen(MainActivity_.class, 40000);
        SignedIn.tab(host, main, R.id.me_rbtn);
        main.findViewById(R.id.mc_setting_btn).performClick();
        again = host.waitForScreen(SettingActivity_.class, 5000);
        assertEquals("English", text(again, R.id.setting_language_value));
        again.findViewById(R.id.setting_language_ll).performClick();
        host.settle(300);
        SignedIn.clickInDialog(host, "中文");
        assertEquals("中文", text(again, R.id.setting_language_value));
        assertEquals("zh", Locale.getDefault().getLanguage());
        // the app starts its main screen again in the new language
        main = host.waitForScreen(MainActivity_.class, 5000);
        SignedIn.tab(host, main, R.id.me_rbtn);
        main.findViewById(R.id.mc_setting_btn).performClick();
        again = host.waitForScreen(SettingActivity_.class, 5000);
        assertEquals("中文", text(again, R.id.setting_language_value));
    }

    private static String text(android.app.Activity a, int id) {
        return String.valueOf(((TextView) a.findViewById(id)).getText());
    }
}
