package com.branoro.bean;

import com.branoro.ConnectApplication;
import com.branoro.activity.MainActivity_;
import com.branoro.activity.SettingActivity_;
import com.branoro.cloud.android.CloudBasicHelper;
import com.branoro.cloud.android.user.UserModel;
import com.branoro.common.config.URL;
import com.branoro.common.constans.MdEvent;
import com.branoro.connect.R;
import com.branoro.database.ServiceSubscribeDao_;
import com.branoro.database.UserDao_;
import com.branoro.model.ServiceSubscribeInfo;
import com.branoro.model.UserInfo;
import com.lannonix.unicorn.storage.interfaces.RyConfiguration;
import com.lannonix.unicorn.tools.AlgorithmUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;
import java.util.concurrent.Callable;

import de.greenrobot.event.EventBus;
import standin.SsoTokens;
import standin.Users;
import testhost.AndroidHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The REST side of signing in: the app's start unpacks its H5 base; the login screen's password
 * login stores the session, the SSO token, the roles, the device key and the password, saves the
 * user and then (on LoginEvent) loads the service accounts and logs the cloud disk in, while the
 * refusing Telbevo service leaves no token; the token refresh timer renews the SSO token and
 * hands it to the cloud disk; a screen opened without a signed-in user logs in again with the
 * device key, and a key the server no longer knows ends in LoginEvent Fail.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginBeanTest {

    @Test
    public void passwordLoginFollowUpTokenRefreshKeyLogin() throws Exception {
        final AndroidHost host = AndroidHost.start();
        final ConnectApplication app = (ConnectApplication) host.app();
        // the hourly token refresh, every 6 s here: first run 3 s after the login
        LoginBean_.getInstance_(app).DELAY = 6000;

        MainActivity_ main = Im.signIn(host, "alice", "alice123");
        assertTrue(new File(URL.PACKAGEPATH + "/www/cordova.js").isFile());
        assertFalse(ShadowToast.showedToast(app.getString(R.string.tips_initialize_fail)));

        final RyConfiguration config = Im.config(host);
        assertEquals("alice", config.getString("sys_last_login_uid"));
        assertEquals("alice123", AlgorithmUtils.decryptString(config.getString("user_password")));
        assertEquals(Users.get("alice").roles, config.getString("user_rolestag"));
        assertTrue(config.getString("user_secretkey").length() > 0 && config.getString("user_accesstoken").length() > 0);
        final String firstToken = config.getString("user_ssotoken");
        assertEquals("alice", SsoTokens.uid(firstToken));
        UserInfo saved = UserDao_.getInstance_(app).getDao().queryForId("alice");
        assertEquals("Alice Chen", saved.getCn());

        // after LoginEvent: the service accounts, the cloud disk, no Telbevo token
        host.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return !ServiceSubscribeDao_.getInstance_(app).queryForAll().isEmpty();
            }
        }, 10000);
        List<ServiceSubscribeInfo> services = ServiceSubscribeDao_.getInstance_(app).queryForAll();
        assertEquals(1, services.size());
        assertEquals("1", services.get(0).getServiceId());
        assertTrue(CloudBasicHelper.getInstance().getAccountManager().isLogined("alice"));
        assertNull(config.getString("telbevo_sdk_token"));
        assertNull(EventBus.getDefault().getStickyEvent(MdEvent.TelbevoTokenEvent.class));

        // the refresh timer: a new SSO token, also in the cloud disk's login
        host.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !firstToken.equals(config.getString("user_ssotoken"))
                        && config.getString("user_ssotoken").equals(UserModel.getUser(app.getContentResolver(), "alice").getCToken());
            }
        }, 10000);
        String renewed = config.getString("user_ssotoken");
        assertNotEquals(firstToken, renewed);
        assertEquals("alice", SsoTokens.uid(renewed));
        assertEquals(renewed, UserModel.getUser(app.getContentResolver(), "alice").getCToken());
        assertTrue(config.getLong("user_last_update_token") > 0);

        // the process comes back with the stored device key: a screen logs in again with it
        final String secretKey = config.getString("user_secretkey");
        final String firstSession = config.getString("user_sessionkey");
        app.setCurrentUser(null);
        main.findViewById(R.id.me_rbtn).performClick();
        host.settle(800);
        host.current().findViewById(R.id.mc_setting_btn).performClick();
        host.waitForScreen(SettingActivity_.class, 5000);
        host.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return app.isLogin() && !firstSession.equals(config.getString("user_sessionkey"));
            }
        }, 10000);
        assertTrue(app.isLogin());
        assertNotEquals(firstSession, config.getString("user_sessionkey"));
        assertEquals(secretKey, config.getString("user_secretkey"));

        // a device key the server does not know: LoginEvent Fail, the session stays as it was
        String session = config.getString("user_sessionkey");
        config.edit().putString("user_secretkey", "no-such-key").apply();
        app.setCurrentUser(null);
        host.current().finish();
        host.step();
        main.findViewById(R.id.me_rbtn).performClick();
        host.settle(800);
        host.current().findViewById(R.id.mc_setting_btn).performClick();
        host.waitForScreen(SettingActivity_.class, 5000);
        host.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                MdEvent.LoginEvent e = EventBus.getDefault().getStickyEvent(MdEvent.LoginEvent.class);
                return e != null && e.getState() == MdEvent.Status.Fail;
            }
        }, 10000);
        assertEquals(MdEvent.Status.Fail, EventBus.getDefault().getStickyEvent(MdEvent.LoginEvent.class).getState());
        assertFalse(app.isLogin());
        assertEquals(session, config.getString("user_sessionkey"));
    }
}
