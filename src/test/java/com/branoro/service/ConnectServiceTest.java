package com.branoro.service;

import android.content.Context;

import com.branoro.ConnectApplication;
import com.branoro.activity.MainActivity_;
import com.branoro.activity.SettingActivity_;
import com.branoro.bean.Im;
import com.branoro.cloud.android.CloudBasicHelper;
import com.branoro.connect.R;
import com.branoro.helper.IntentBuilder;
import com.lannonix.unicorn.tools.AlgorithmUtils;
import com.lannonix.unicorn.tools.AndroidUtils;
import com.lannonix.unicorn.xmpp.interfaces.RyConnection;
import com.veldevia.activity.LoginActivity_;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.concurrent.Callable;

import standin.xmpp.XmppServer;
import testhost.AndroidHost;
import testhost.Peer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/**
 * The XMPP session that ConnectService keeps: the login screen signs in on sys_host:sys_port with
 * the device's resource; a restart while connected does nothing; a resource taken over by another
 * device ends the session, and the next restart signs in with another resource; after a refused
 * password restarts stop; the settings screen's logout ends the REST session, the XMPP session
 * and the cloud disk's login, and forgets the stored password.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectServiceTest {

    @Test
    public void loginRestartConflictAuthFailedLogout() throws Exception {
        final AndroidHost host = AndroidHost.start();
        Context app = host.app();
        MainActivity_ main = Im.signIn(host, "alice", "alice123");
        final RyConnection c = Im.xmpp(host).provideConnection();

        String resource = AndroidUtils.getResourceWithCRC16DeviceId(app, "android", false);
        assertEquals("alice@im.company.example/" + resource, c.getFullJid());
        assertEquals(Collections.singletonList(resource), XmppServer.resources("alice"));

        // a screen opening (MdBaseActivity) while connected: no second session
        app.startService(IntentBuilder.buildXMPPServiceRestart(app));
        host.settle(1500);
        assertEquals(Collections.singletonList(resource), XmppServer.resources("alice"));
        assertEquals(RyConnection.State.connected, c.getState());

        // another device signs in with the same resource: the server ends the app's session
        Peer other = Peer.login(host, "alice", resource);
        waitState(host, c, RyConnection.State.disconnected);
        assertEquals(RyConnection.Error.resourceConflict, c.getLastError());
        app.startService(IntentBuilder.buildXMPPServiceRestart(app));
        waitState(host, c, RyConnection.State.connected);
        String second = c.getFullJid().substring(c.getFullJid().indexOf('/') + 1);
        assertNotEquals(resource, second);
        assertTrue(XmppServer.resources("alice").contains(second));
        other.connection.disconnect();

        // the stored password no longer holds: the restart is refused, and later ones are skipped
        String stored = Im.config(host).getString("user_password");
        Im.config(host).edit().putString("user_password", AlgorithmUtils.encryptString("changed")).apply();
        c.disconnect();
        app.startService(IntentBuilder.buildXMPPServiceRestart(app));
        host.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return c.getLastError() == RyConnection.Error.authFailed;
            }
        }, 20000);
        assertEquals(RyConnection.Error.authFailed, c.getLastError());
        Im.config(host).edit().putString("user_password", stored).apply();
        app.startService(IntentBuilder.buildXMPPServiceRestart(app));
        host.settle(3000);
        assertEquals(RyConnection.State.disconnected, c.getState());
        assertTrue(XmppServer.resources("alice").isEmpty());

        // a login (the login screen) clears it; then the settings screen's logout ends everything
        app.startService(IntentBuilder.buildXMPPServiceLogin(app, "alice", "alice123"));
        waitState(host, c, RyConnection.State.connected);
        assertTrue(CloudBasicHelper.getInstance().getAccountManager().isLogined("alice"));
        String session = Im.config(host).getString("user_sessionkey");
        main.findViewById(R.id.me_rbtn).performClick();
        host.settle(800);
        host.current().findViewById(R.id.mc_setting_btn).performClick();
        host.waitForScreen(SettingActivity_.class, 5000).findViewById(R.id.setting_logout_btn).performClick();
        host.waitForScreen(LoginActivity_.class, 15000);
        waitState(host, c, RyConnection.State.disconnected);
        assertTrue(XmppServer.resources("alice").isEmpty());
        assertEquals("", Im.config(host).getString("sys_last_login_uid"));
        assertEquals("", Im.config(host).getString("user_password"));
        assertFalse(CloudBasicHelper.getInstance().getAccountManager().isLogined("alice"));
        assertFalse(((ConnectApplication) app).getRestClient().updateToken(session).isResult());
    }

    private static void waitState(AndroidHost host, final RyConnection c, final RyConnection.State state) {
        host.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return c.getState() == state;
            }
        }, 20000);
        assertEquals(state, c.getState());
    }
}
