/*
 * Drives the out login screen from a cold start through three checks that must run in this order,
 * because they share one login activity, its views and the back end's count of refused logins. A
 * three-letter password is stopped on the device. Three refused logins make the captcha row and a
 * 500-pixel-wide image appear. After that, a login without a code is not sent, and a wrong code is
 * refused and swaps the image. Picking Chinese on the language sheet then builds a new login
 * screen that keeps the typed user name.
 */
package com.veldevia;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.branoro.activity.SplashActivity_;
import com.branoro.connect.R;
import com.veldevia.activity.LoginActivity_;
import com.veldevia.activity.MainActivity_;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

import testhost.AndroidHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

/**
 * The out login's rules: a short password is not sent; from the third refused login on, a captcha
 * from the back end must be typed (none typed: not sent; a wrong one: refused, a new one drawn);
 * the language sheet starts the login again in the chosen language, with the user kept.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginOutTest {

    @Test
    public void shortPasswordCaptchaAndLanguage() {
        final AndroidHost host = AndroidHost.start();
        host.launch(SplashActivity_.class);
        // The splash screen hands over to the login, so up to 20000 ms is allowed for it to
        // appear.
        final LoginActivity_ login = host.waitForScreen(LoginActivity_.class, 20000);
        EditText user = (EditText) login.findViewById(R.id.login_username_et);
        EditText password = (EditText) login.findViewById(R.id.login_password_et);
        user.setText("dave");
        password.setText("dav");
        login.findViewById(R.id.login).performClick();
        // The toast must show within 1000 ms, which only a check made before any request can meet.
        assertTrue(OutApp.toast(host, "The password is too short.", 1000));

        // The password is wrong on purpose. The check inside the loop runs before each click, so
        // it proves the captcha row stays hidden through the first three refusals.
        password.setText("dave124");
        for (int i = 0; i < 3; i++) {
            assertEquals(View.GONE, login.findViewById(R.id.code_layout).getVisibility());
            login.findViewById(R.id.login).performClick();
            host.settle(1500);
        }
        final ImageView captcha = (ImageView) login.findViewById(R.id.login_img_code);
        // After the third refusal the captcha must become visible and hold a drawable whose
        // intrinsic width is exactly 500, within 10 s.
        assertTrue(host.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return login.findViewById(R.id.code_layout).getVisibility() == View.VISIBLE
                        && captcha.getDrawable() != null && captcha.getDrawable().getIntrinsicWidth() == 500;
            }
        }, 10000));

        // The right password with an empty code field must be stopped on the device.
        password.setText("dave123");
        login.findViewById(R.id.login).performClick();
        assertTrue(OutApp.toast(host, "Please enter the verification code.", 1000));
        // This keeps the drawable object itself, so the wait below compares references and passes
        // only once a different image object is set.
        final Object first = captcha.getDrawable();
        ((EditText) login.findViewById(R.id.login_code_et)).setText("xxxx");
        login.findViewById(R.id.login).performClick();
        assertTrue(OutApp.toast(host, "Wrong verification code", 10000));
        assertTrue(host.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return captcha.getDrawable() != first;
            }
        }, 10000));
        // A refused captcha must not leave the login screen.
        assertTrue(host.current() == login);

        login.findViewById(R.id.language).performClick();
        host.settle(300);
        host.clickText("中文");
        LoginActivity_ again = host.waitForScreen(LoginActivity_.class, 5000);
        // A different activity instance shows the screen was recreated and not just relabelled,
        // while the user name survives and the captcha row starts hidden again.
        assertNotSame(login, again);
        assertEquals("dave", ((EditText) again.findViewById(R.id.login_username_et)).getText().toString());
        assertEquals(View.GONE, again.findViewById(R.id.code_layout).getVisibility());
    }
}
