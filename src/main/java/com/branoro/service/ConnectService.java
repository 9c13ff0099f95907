/*
 * Keeps one XMPP connection, obtained from xmppBean once injection has run, and drives it from
 * start intents that carry an "action" extra: "login" uses the credentials in the intent,
 * "restart" uses the stored last login uid and the decrypted stored password, and "logout"
 * disconnects and stops the service. Login and restart both end in startXMPPConnection. That
 * method builds a Profile from the user, password, server, a device-derived resource and optional
 * host/port settings, then hands it to the shared connection. The connection field must be set by
 * afterInject before onStartCommand or onDestroy runs.
 */
package com.branoro.service;

import android.app.Service;
import android.content.Intent;
import android.os.Debug;
import android.os.IBinder;
import android.text.TextUtils;

import com.branoro.ConnectApplication;
import com.branoro.bean.AppBean;
import com.branoro.bean.ConnectApplicationBean;
import com.branoro.bean.RyConfigBean;
import com.branoro.bean.RyXMPPBean;
import com.lannonix.unicorn.logs.RyLog;
import com.lannonix.unicorn.tools.AlgorithmUtils;
import com.lannonix.unicorn.tools.AndroidUtils;
import com.lannonix.unicorn.tools.XMPPUtils;
import com.lannonix.unicorn.xmpp.interfaces.RyConnection;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.App;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EService;
import org.jivesoftware.smack.SmackConfiguration;

/**
 * RY XMPP Connection Manage Service
 *
 */
@EService
public class ConnectService extends Service {

    @App
    ConnectApplication application;

    @Bean
    RyConfigBean configBean;

    @Bean
    RyXMPPBean xmppBean;

    /**
     * Set once in afterInject and shared by every action and by onDestroy; each connect attempt
     * reuses this one object.
     */
    RyConnection connection;

    @Bean
    AppBean appBean;

    @Bean
    ConnectApplicationBean applicationBean;

    /**
     * Replaced on every connect attempt, so it holds the credentials and endpoint of the latest
     * attempt only.
     */
    private RyConnection.Profile profile;

    @Override
    public void onCreate() {
        super.onCreate();
        RyLog.d("onCreate()");
    }

    @Override
    public void onDestroy() {
        RyLog.d("onDestroy()");
        // Depends on afterInject having set connection; after logout this runs a second disconnect
        // on the same object.
        connection.disconnect();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        RyLog.d("onBind()");
        // Binding clients get no interface; the service is driven only through start intents.
        return null;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        RyLog.d("onUnbind()");
        return super.onUnbind(intent);
    }

    @AfterInject
    void afterInject() {
        // Runs after the bean fields are assigned, so xmppBean is non-null here.
        connection = xmppBean.provideConnection();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        RyLog.d("onStartCommand()");
        // A null intent does nothing, but the redelivery return value below still applies.
        if (intent == null) {
            RyLog.d("intent is null");
        } else {
            // Defaults to "" so a missing extra is caught by the isEmpty check and ignored,
            // instead of reaching "unknown action".
            String action = "";
            // The configured domain is the default server; restart may replace it with the server
            // part of the stored uid.
            String server = configBean.getConfiguration().getString("sys_domain");

            if (intent.hasExtra("action")) {
                action = intent.getStringExtra("action");
            }

            if (!TextUtils.isEmpty(action)) {
                String user;
                String password;

                if ("login".equals(action)) {
                    user = intent.getStringExtra("user");
                    password = intent.getStringExtra("password");
                    RyLog.d("login from by %s  %s", user, server);
                    if (TextUtils.isEmpty(server)) {
                        server = configBean.getConfiguration().getString("sys_domain");
                    }
                    // Login always replaces the current session; without this disconnect,
                    // startXMPPConnection would see a live connection, or the attempt still
                    // connecting (a mistyped password's), and ignore the new credentials.
                    if (connection.getState() != RyConnection.State.disconnected) {
                        connection.disconnect();
                    }
                    startXMPPConnection(user, password, server, false);

                } else if ("restart".equals(action)) {
                    // Restart rebuilds the session from stored config alone; it does nothing when
                    // no last login uid is stored.
                    user = configBean.getConfiguration().getString("sys_last_login_uid");
                    if (!TextUtils.isEmpty(user)) {
                        configBean.getConfiguration().setUserJid(user);
                        password = AlgorithmUtils.decryptString(configBean.getConfiguration().getString("user_password"));

                        // Unlike login, restart never interrupts a live, connecting or
                        // reconnecting connection.
                        if (connection.isConnected() || connection.getState() == RyConnection.State.connecting || connection.getState() == RyConnection.State.reconnecting) {
                            RyLog.w("connection is already connecting!");
                        } else {
                            // After an authFailed error, restart stops here, so stored credentials
                            // that were rejected are not tried again.
                            if (connection.getLastError() == RyConnection.Error.authFailed) {
                                RyLog.w("auth failed or resource conflict, stop reconnect!");
                            } else {
                                boolean resourceConflict = false;
                                // A resourceConflict error is passed on to the resource
                                // computation in startXMPPConnection rather than stopping the
                                // restart.
                                if (connection.getLastError() == RyConnection.Error.resourceConflict) {
                                    resourceConflict = true;
                                }

                                if (TextUtils.isEmpty(user)) {
                                    RyLog.d("last login jid is null");
                                } else {
                                    // When the uid contains "@", both the server and the user are
                                    // derived from it with XMPPUtils; otherwise the whole uid is
                                    // the user and sys_domain is the server.
                                    if (user.contains("@")) {
                                        server = XMPPUtils.parseServer(user);
                                        user = XMPPUtils.parseName(user);
                                    } else {
                                        server = configBean.getConfiguration().getString("sys_domain");
                                    }
                                    startXMPPConnection(user, password, server, resourceConflict);
                                }
                            }
                        }
                    }

                } else if ("logout".equals(action)) {
                    // Logout disconnects, then stopSelf ends the service, which leads to
                    // onDestroy.
                    connection.disconnect();
                    stopSelf();

                } else {
                    RyLog.d("unknown action");
                }
            }
        }
        // If the process is killed while started, Android restarts the service and redelivers the
        // last intent, so a pending login or restart is replayed.
        return START_REDELIVER_INTENT;
    }

    /**
     * Logs and returns without connecting when any of the three strings is empty or the connection
     * is connecting, reconnecting or already connected; otherwise it builds the profile and starts
     * an attempt.
     */
    private void startXMPPConnection(String user, String password, String server, boolean resourceConflict) {
        RyLog.d("start xmpp connection %s@%s", user, server);
        if (TextUtils.isEmpty(user) || TextUtils.isEmpty(password) || TextUtils.isEmpty(server)) {
            RyLog.w("user or password or domain is null");
        } else {
            //check connection state
            if (connection.getState() == RyConnection.State.connecting || connection.getState() == RyConnection.State.reconnecting) {
                RyLog.w("xmpp service is connecting");
            } else {
                //check connection connected
                if (connection.isConnected()) {
                    RyLog.w("xmpp service is already login by %s!", connection.getFullJid());
                } else {
                    // This is a static Smack setting, so it applies to every Smack connection in
                    // the process, not only this one.
                    SmackConfiguration.setKeepAliveInterval(-1);    //disable smack ping

                    String resource = configBean.getConfiguration().getString("sys_resource");
                    // The configured sys_resource is combined with the device id and the
                    // resourceConflict flag to give the resource for this attempt.
                    resource = AndroidUtils.getResourceWithCRC16DeviceId(this, resource, resourceConflict);
                    profile = new RyConnection.Profile(user, password, server, resource);
                    //set connection ping
                    if (Debug.isDebuggerConnected()) {
                        // Ping is switched off only while a debugger is attached; otherwise the
                        // Profile's default is kept.
                        profile.ping = false;
                    }
                    if (!TextUtils.isEmpty(configBean.getConfiguration().getString("sys_host"))) {
                        profile.host = configBean.getConfiguration().getString("sys_host");
                    }

                    String host = configBean.getConfiguration().getString("sys_host");
                    int port = configBean.getConfiguration().getInt("sys_port");
                    // The port is applied only with a non-empty host and only when non-zero: host
                    // set with port 0 keeps the Profile's default port, and a port with no host is
                    // ignored.
                    if (!TextUtils.isEmpty(host)) {
                        profile.host = host;
                        if (port != 0) {
                            profile.port = port;
                        }
                    }

                    //start connect
                    connection.connect(profile);
                }
            }
        }
    }
}
