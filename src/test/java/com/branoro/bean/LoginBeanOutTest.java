package com.branoro.bean;

import android.widget.EditText;

import com.branoro.activity.SplashActivity_;
import com.branoro.connect.R;
import com.lannonix.unicorn.storage.interfaces.RyConfiguration;
import com.lannonix.unicorn.tools.AlgorithmUtils;
import com.veldevia.activity.LoginActivity_;
import com.veldevia.activity.MainActivity_;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

import standin.SsoTokens;
import testhost.AndroidHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

/**
 * The out package signs in with the password alone (no device key), and its token refresh timer
 * renews the SSO token with the stored password (the password form of the refresh).
 */
@RunWith(RobolectricTestRunner.class)
public class LoginBeanOutTest {

    @Test
    public void passwordLoginAndPasswordTokenRefresh() {
        AndroidHost host = AndroidHost.start();
        // the hourly token refresh, every 6 s here: first run 3 s after the login
        LoginBean_.getInstance_(host.app()).DELAY = 6000;
        host.launch(SplashActivity_.class);
        LoginActivity_ login = host.waitForScreen(LoginActivity_.class, 20000);
        ((EditText) login.findViewById(R.id.login_username_et)).setText("dave");
        ((EditText) login.findViewById(R.id.login_password_et)).setText("dave123");
        login.findViewById(R.id.login).performClick();
        host.waitForScreen(MainActivity_.class, 30000);

        final RyConfiguration config = Im.config(host);
        assertEquals("dave123", AlgorithmUtils.decryptString(config.getString("user_password")));
        assertNull(config.getString("user_secretkey"));
        final String first = config.getString("user_ssotoken");
        assertEquals("dave", SsoTokens.uid(first));
        host.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !first.equals(config.getString("user_ssotoken"));
            }
        }, 10000);
        String renewed = config.getString("user_ssotoken");
        assertNotEquals(first, renewed);
        assertEquals("dave", SsoTokens.uid(renewed));
    }
}
