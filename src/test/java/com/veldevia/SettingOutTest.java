/*
 * Runs the out settings screen end to end for one signed-in user, in an order that matters. The
 * language is switched first, so every later step runs on a rebuilt home screen and a reopened
 * settings screen. Next the cache is cleared through its confirm dialog. The "what is new" guide
 * under about is then paged to its end. Last, the login password is refused twice by local rules,
 * then changed. The change ends the session, and only the new password is then used to sign in
 * again.
 */
package com.veldevia;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.branoro.activity.SettingAboutActivity_;
import com.branoro.connect.R;
import com.veldevia.activity.GuidePageActivity_;
import com.veldevia.activity.LoginActivity_;
import com.veldevia.activity.MainActivity_;
import com.veldevia.activity.ResetPasswordActivity_;
import com.veldevia.activity.SettingActivity_;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testhost.AndroidHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

/**
 * The out settings page: the language (the home screen is built again in it), the cache, the
 * guide of "what is new" under about, and the login password (its rules; a change signs the user
 * out, and the new password signs in).
 */
@RunWith(RobolectricTestRunner.class)
public class SettingOutTest {

    @Test
    public void languageCacheGuideAndLoginPassword() {
        AndroidHost host = AndroidHost.start();
        MainActivity_ main = OutApp.signIn(host, "dave", "dave123", MainActivity_.class);
        main.findViewById(R.id.me_rbtn).performClick();
        main.findViewById(R.id.ll_setting).performClick();
        SettingActivity_ settings = host.waitForScreen(SettingActivity_.class, 5000);
        TextView language = (TextView) settings.findViewById(R.id.setting_language_value);
        // A fresh install starts in English; the label is read again after the switch through the
        // same view reference.
        assertEquals("English", language.getText().toString());

        settings.findViewById(R.id.language).performClick();
        host.settle(300);
        host.clickText("中文");
        // The label on the settings screen updates at once, before the home screen is rebuilt.
        assertEquals("中文", language.getText().toString());
        // the home screen is built again in the new language, over the settings
        MainActivity_ again = host.waitForScreen(MainActivity_.class, 5000);
        assertNotSame(main, again);
        again.findViewById(R.id.me_rbtn).performClick();
        again.findViewById(R.id.ll_setting).performClick();
        settings = host.waitForScreen(SettingActivity_.class, 5000);
        // Reopening settings from the rebuilt home screen shows that the choice was kept and not
        // only drawn on the old screen.
        assertEquals("中文", ((TextView) settings.findViewById(R.id.setting_language_value)).getText().toString());

        settings.findViewById(R.id.setting_clear_cache).performClick();
        // OutApp.answer waits up to 2000 ms for a showing MaterialDialog, then presses its
        // positive button; without a dialog it fails.
        OutApp.answer(host, DialogAction.POSITIVE, 2000);
        host.settle(500);
        // After the clear, the size label must read exactly "0B".
        assertEquals("0B", ((TextView) settings.findViewById(R.id.setting_cache_value)).getText().toString());

        settings.findViewById(R.id.about).performClick();
        host.waitForScreen(SettingAboutActivity_.class, 5000);
        host.clickText("What is new");
        GuidePageActivity_ guide = host.waitForScreen(GuidePageActivity_.class, 5000);
        // four pictures; the button that leaves shows on the last one only
        ViewPager pager = (ViewPager) guide.findViewById(R.id.view_pager);
        // There are 4 pages; index 3, set below, is the last, since pager items count from 0.
        assertEquals(4, pager.getAdapter().getCount());
        assertEquals(View.GONE, guide.findViewById(R.id.guide_button).getVisibility());
        pager.setCurrentItem(3);
        host.step();
        // The leave button must appear once the pager reaches the last page.
        assertEquals(View.VISIBLE, guide.findViewById(R.id.guide_button).getVisibility());
        guide.findViewById(R.id.guide_button).performClick();
        // The guide button goes back to about, which is finished so that settings is on top for
        // the password change.
        host.waitForScreen(SettingAboutActivity_.class, 5000).finish();

        host.waitForScreen(SettingActivity_.class, 5000).findViewById(R.id.modify_password).performClick();
        ResetPasswordActivity_ reset = host.waitForScreen(ResetPasswordActivity_.class, 5000);
        ((EditText) reset.findViewById(R.id.old_password)).setText("dave123");
        ((EditText) reset.findViewById(R.id.new_password)).setText("dave1");
        ((EditText) reset.findViewById(R.id.new_password_again)).setText("dave1");
        reset.findViewById(R.id.pwd_modify_commit).performClick();
        // The five-character "dave1" is one short of the six-character minimum, so no request is
        // made and the toast must show within 1000 ms.
        assertTrue(OutApp.toast(host, "The password must have at least 6 characters.", 1000));
        ((EditText) reset.findViewById(R.id.new_password)).setText("dave4567");
        ((EditText) reset.findViewById(R.id.new_password_again)).setText("dave4568");
        reset.findViewById(R.id.pwd_modify_commit).performClick();
        // The new passwords are now long enough but differ in their last character, which is also
        // caught on the device.
        assertTrue(OutApp.toast(host, "The two new passwords do not match.", 1000));
        ((EditText) reset.findViewById(R.id.new_password_again)).setText("dave4567");
        reset.findViewById(R.id.pwd_modify_commit).performClick();
        // Only this third try reaches the server, so the toast is given up to 10000 ms.
        assertTrue(OutApp.toast(host, "Password changed.", 10000));

        // A successful change signs the user out to the login screen.
        LoginActivity_ login = host.waitForScreen(LoginActivity_.class, 10000);
        ((EditText) login.findViewById(R.id.login_username_et)).setText("dave");
        ((EditText) login.findViewById(R.id.login_password_et)).setText("dave4567");
        login.findViewById(R.id.login).performClick();
        // Reaching the home screen with "dave4567" shows the server stored the new password.
        host.waitForScreen(MainActivity_.class, 30000);
    }
}
