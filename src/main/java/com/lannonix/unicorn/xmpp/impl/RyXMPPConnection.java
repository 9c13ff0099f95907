/*
 * Manages one Smack XMPP session for the SDK. connect() hands login to a worker thread, and a
 * successful login runs the registered objects' hooks and posts the state. A failure that toError
 * maps to null is retried on a separate thread with growing delays on the same Smack connection;
 * an authentication or conflict error, or disconnect(), ends in the disconnected state. The
 * caller, worker, reconnect, ping and Smack listener threads share the volatile fields, and each
 * background path compares its connection with xmppConnection (and its profile with profile) to
 * find out whether it has been superseded. Other managers send through sendPacket, sendAndWait and
 * getReply, which refuse while there is no connected Smack connection.
 */
package com.lannonix.unicorn.xmpp.impl;

import android.content.Context;
import android.text.TextUtils;

import com.lannonix.unicorn.logs.RyLog;
import com.lannonix.unicorn.tools.XMPPUtils;
import com.lannonix.unicorn.xmpp.interfaces.RyConnection;
import com.lannonix.unicorn.xmpp.interfaces.RyDatabaseHelper;
import com.lannonix.unicorn.xmpp.interfaces.RyXMPPException;
import com.lannonix.unicorn.xmpp.protocol.packet.CoworkersIQ;
import com.lannonix.unicorn.xmpp.protocol.packet.ElementIQ;
import com.lannonix.unicorn.xmpp.protocol.packet.ForwardExtension;
import com.lannonix.unicorn.xmpp.protocol.packet.MessageRoamingIQ;
import com.lannonix.unicorn.xmpp.protocol.packet.ResultSetExtension;
import com.lannonix.unicorn.xmpp.protocol.packet.RooyeeRichTextExtension;
import com.lannonix.unicorn.xmpp.protocol.packet.ServiceCenterIQHotChannel;
import com.lannonix.unicorn.xmpp.protocol.packet.XmlElement;
import com.lannonix.unicorn.xmpp.protocol.provider.CoworkerRemindExtensionProvider;
import com.lannonix.unicorn.xmpp.protocol.provider.CoworkersDynamicExtensionProvider;
import com.lannonix.unicorn.xmpp.protocol.provider.CoworkersIQProvider;
import com.lannonix.unicorn.xmpp.protocol.provider.DynamicCommentExtensionProvider;
import com.lannonix.unicorn.xmpp.protocol.provider.DynamicResultMessageProvider;
import com.lannonix.unicorn.xmpp.protocol.provider.ElementExtensionProvider;
import com.lannonix.unicorn.xmpp.protocol.provider.ElementIQProvider;
import com.lannonix.unicorn.xmpp.protocol.provider.ForwardExtensionProvider;
import com.lannonix.unicorn.xmpp.protocol.provider.MessageRoamingIQProvider;
import com.lannonix.unicorn.xmpp.protocol.provider.ResultMessageProvider;
import com.lannonix.unicorn.xmpp.protocol.provider.ResultSetExtensionProvider;
import com.lannonix.unicorn.xmpp.protocol.provider.RooyeeRichTextExtensionProvider;
import com.lannonix.unicorn.xmpp.protocol.provider.ServiceCenterIQHotChannelProvider;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.AndFilter;
import org.jivesoftware.smack.filter.IQTypeFilter;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.XMPPError;
import org.jivesoftware.smack.provider.ProviderManager;

import java.io.IOException;
import java.io.Writer;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import de.greenrobot.event.EventBus;

/**
 * The XMPP connection over Smack 3.2.1. connect() logs in on a thread of its own; every
 * {@link RyXMPPBaseObject} then gets afterConnected in creation order and the state is posted as
 * {@link RyEventConnectionState} (sticky). A connection lost by error is re-established with the
 * same login until disconnect(); an authentication failure or a resource conflict stops it.
 */
public class RyXMPPConnection implements RyConnection {

    /** Time to wait for an IQ reply. */
    static final long REPLY_TIMEOUT = 15000;

    /**
     * Delay before the first ping and between later pings, in milliseconds (one minute).
     */
    private static final long PING_INTERVAL = 60000;

    public static final String PING_NAMESPACE = "urn:xmpp:ping";

    private Context context;

    private RyDatabaseHelper databaseHelper;

    /**
     * Registered objects, oldest first; weak references let collected objects drop out, and
     * getObjects prunes the cleared entries.
     */
    private final List<WeakReference<RyXMPPBaseObject>> objects = new ArrayList<WeakReference<RyXMPPBaseObject>>();

    /**
     * Current Smack connection, null before the first login and after disconnect(); background
     * threads stop once their connection no longer equals it.
     */
    private volatile XMPPConnection xmppConnection;

    private volatile State state = State.disconnected;

    private volatile Error lastError;

    /**
     * Login data of the latest connect(); the reconnect thread, the ping timer and the JID getters
     * read it.
     */
    private volatile Profile profile;

    private volatile String language = "";

    /** Set by disconnect(); stops reconnection. */
    private volatile boolean closing;

    private Thread worker;

    /**
     * Only touched inside the synchronized startPing and stopPing, so at most one ping timer is
     * live.
     */
    private Timer pingTimer;

    static {
        // Runs once when the class loads, before any connection is built, so every Smack
        // connection parses the SDK's packets.
        registerProviders();
        // subscription requests are handled by the invite manager, never answered by Smack
        Roster.setDefaultSubscriptionMode(Roster.SubscriptionMode.manual);
    }

    public RyXMPPConnection(Context context, RyDatabaseHelper databaseHelper) {
        this.context = context;
        this.databaseHelper = databaseHelper;
    }

    /**
     * Registers the SDK's packet providers with Smack.
     */
    private static void registerProviders() {
        // Providers are keyed by element name plus namespace; one ElementIQProvider instance
        // serves every generic IQ namespace, and the ping entry pairs with addPingListener, which
        // only accepts ElementIQ packets.
        ProviderManager pm = ProviderManager.getInstance();
        pm.addIQProvider("query", CoworkersIQ.NAMESPACE, new CoworkersIQProvider());
        pm.addIQProvider("query", MessageRoamingIQ.NAMESPACE, new MessageRoamingIQProvider());
        pm.addIQProvider("query", ServiceCenterIQHotChannel.NAMESPACE, new ServiceCenterIQHotChannelProvider());
        ElementIQProvider elementIQProvider = new ElementIQProvider();
        pm.addIQProvider("query", RyXMPPFeatureManager.DISCO_INFO, elementIQProvider);
        pm.addIQProvider("query", RyXMPPFeatureManager.DISCO_ITEMS, elementIQProvider);
        pm.addIQProvider("vCard", RyXMPPVCardManager.VCARD_NAMESPACE, elementIQProvider);
        pm.addIQProvider("vcard", RyXMPPVCardManager.ORG_VCARD_NAMESPACE, elementIQProvider);
        pm.addIQProvider("query", RyXMPPGroupChatManager.MUC_ADMIN, elementIQProvider);
        pm.addIQProvider("query", RyXMPPGroupChatManager.MUC_OWNER, elementIQProvider);
        pm.addIQProvider("query", RyXMPPDiscussionManager.NAMESPACE, elementIQProvider);
        pm.addIQProvider("organization", RyXMPPOrganization.NAMESPACE, elementIQProvider);
        pm.addIQProvider("file", RyXMPPFileSessionManager.NAMESPACE, elementIQProvider);
        pm.addIQProvider("slot", RyXMPPFileSessionManager.UPLOAD_NAMESPACE, elementIQProvider);
        pm.addIQProvider("query", RyXMPPRTPManager.NAMESPACE, elementIQProvider);
        pm.addIQProvider("ping", PING_NAMESPACE, elementIQProvider);

        // The same element name can map to different providers by namespace, e.g. "result" here
        // and "result" under MessageRoamingIQ.NAMESPACE below.
        pm.addExtensionProvider("dynamic", CoworkersIQ.NAMESPACE, new CoworkersDynamicExtensionProvider());
        pm.addExtensionProvider("comment", CoworkersIQ.NAMESPACE, new DynamicCommentExtensionProvider());
        pm.addExtensionProvider("x", CoworkersIQ.NAMESPACE, new CoworkerRemindExtensionProvider());
        pm.addExtensionProvider("result", CoworkersIQ.NAMESPACE, new DynamicResultMessageProvider());
        pm.addExtensionProvider(ResultSetExtension.ELEMENT, ResultSetExtension.NAMESPACE, new ResultSetExtensionProvider());
        pm.addExtensionProvider("result", MessageRoamingIQ.NAMESPACE, new ResultMessageProvider());
        pm.addExtensionProvider(ForwardExtension.ELEMENT, ForwardExtension.NAMESPACE, new ForwardExtensionProvider());
        pm.addExtensionProvider(RooyeeRichTextExtension.ELEMENT, RooyeeRichTextExtension.NAMESPACE,
                new RooyeeRichTextExtensionProvider());
        // One shared provider handles all generic extensions (MUC, data forms, delay, receipts,
        // markers, presence state and others).
        ElementExtensionProvider elementExtensionProvider = new ElementExtensionProvider();
        pm.addExtensionProvider("x", RyXMPPGroupChatManager.MUC_USER, elementExtensionProvider);
        pm.addExtensionProvider("x", RyXMPPGroupChatManager.DATA_FORM, elementExtensionProvider);
        pm.addExtensionProvider("delay", RyXMPPMessageManager.DELAY_NAMESPACE, elementExtensionProvider);
        pm.addExtensionProvider("request", RyXMPPMessageManager.RECEIPTS_NAMESPACE, elementExtensionProvider);
        pm.addExtensionProvider("received", RyXMPPMessageManager.RECEIPTS_NAMESPACE, elementExtensionProvider);
        pm.addExtensionProvider("displayed", RyXMPPMessageManager.MARKERS_NAMESPACE, elementExtensionProvider);
        pm.addExtensionProvider("x", RyXMPPDiscussionManager.NAMESPACE, elementExtensionProvider);
        pm.addExtensionProvider("x", RyXMPPInviteManager.NAMESPACE, elementExtensionProvider);
        pm.addExtensionProvider("state", RyXMPPPresenceManager.STATE_NAMESPACE, elementExtensionProvider);
        pm.addExtensionProvider("x", RyXMPPOrganization.NAMESPACE, elementExtensionProvider);
    }

    Context getContext() {
        return context;
    }

    RyDatabaseHelper getDatabaseHelper() {
        return databaseHelper;
    }

    /**
     * Synchronized with getObjects, so registration cannot interleave with pruning.
     */
    synchronized void addObject(RyXMPPBaseObject object) {
        objects.add(new WeakReference<RyXMPPBaseObject>(object));
    }

    /**
     * Walks the list backwards so removing a cleared reference does not shift indexes still to
     * visit, and inserts at the front to keep creation order; e.g. references to [A, collected, C]
     * give [A, C], and the middle entry is removed.
     */
    private synchronized List<RyXMPPBaseObject> getObjects() {
        List<RyXMPPBaseObject> list = new ArrayList<RyXMPPBaseObject>();
        for (int i = objects.size() - 1; i >= 0; i--) {
            RyXMPPBaseObject object = objects.get(i).get();
            if (object == null) {
                objects.remove(i);
            } else {
                list.add(0, object);
            }
        }
        return list;
    }

    /**
     * @return the first object of the class created on this connection, null when there is none
     */
    <T> T getObject(Class<T> type) {
        // Returns the earliest match in creation order; instances of subclasses match too.
        for (RyXMPPBaseObject object : getObjects()) {
            if (type.isInstance(object)) {
                return type.cast(object);
            }
        }
        return null;
    }

    /**
     * @return the language for server generated content, "" for the default
     */
    String getLanguage() {
        return language;
    }

    @Override
    public String getJid() {
        // Prefers the user Smack reports after login, without resource; otherwise builds it from
        // the profile, e.g. user "a" and server "s" give "a@s", and null before any connect().
        XMPPConnection connection = xmppConnection;
        if (connection != null && connection.getUser() != null) {
            return XMPPUtils.parseBareAddress(connection.getUser());
        }
        Profile p = profile;
        return p == null ? null : p.user + "@" + p.server;
    }

    @Override
    public String getFullJid() {
        // Same fallback as getJid, with "/" and the profile's resource appended.
        XMPPConnection connection = xmppConnection;
        if (connection != null && connection.getUser() != null) {
            return connection.getUser();
        }
        Profile p = profile;
        return p == null ? null : p.user + "@" + p.server + "/" + p.resource;
    }

    @Override
    public String getServiceName() {
        XMPPConnection connection = xmppConnection;
        if (connection != null && connection.getServiceName() != null) {
            return connection.getServiceName();
        }
        Profile p = profile;
        return p == null ? null : p.server;
    }

    @Override
    public boolean isConnected() {
        XMPPConnection connection = xmppConnection;
        // Connected alone is not enough: a socket open while login is still running counts as not
        // connected.
        return connection != null && connection.isConnected() && connection.isAuthenticated();
    }

    @Override
    public State getState() {
        return state;
    }

    @Override
    public Error getLastError() {
        return lastError;
    }

    @Override
    public void setLanguege(String language) {
        // Null is stored as "", which getLanguage documents as the default.
        this.language = language == null ? "" : language;
    }

    @Override
    public synchronized void connect(final Profile profile) {
        // Ignored while connecting, reconnecting or connected; otherwise the new profile replaces
        // the old one, and closing and lastError are cleared before the state is posted.
        if (state == State.connecting || state == State.reconnecting || isConnected()) {
            RyLog.w("connect ignored, state %s", state);
            return;
        }
        this.profile = profile;
        this.closing = false;
        this.lastError = null;
        setState(State.connecting);
        // Login blocks on the network, so it runs on its own thread and connect() returns at once.
        worker = new Thread(new Runnable() {
            @Override
            public void run() {
                login(profile);
            }
        }, "RyXMPPConnection");
        worker.start();
    }

    /**
     * Connects and logs in with a new Smack connection (runs on the worker thread).
     */
    private void login(Profile profile) {
        // An empty host means connecting to the server name itself.
        String host = TextUtils.isEmpty(profile.host) ? profile.server : profile.host;
        ConnectionConfiguration configuration = new ConnectionConfiguration(host, profile.port, profile.server);
        // Smack's own reconnection is off; scheduleReconnect retries instead and runs the objects'
        // hooks.
        configuration.setReconnectionAllowed(false);
        // No initial presence and no roster at login; both are left to the objects' afterConnected
        // hooks or other callers.
        configuration.setSendPresence(false);
        configuration.setRosterLoadedAtLogin(false);
        configuration.setCompressionEnabled(false);
        // TLS is used when the server offers it, and self-signed certificates, unverified chains
        // and roots, and certificates for another domain are all accepted.
        configuration.setSecurityMode(ConnectionConfiguration.SecurityMode.enabled);
        configuration.setSelfSignedCertificateEnabled(true);
        configuration.setVerifyChainEnabled(false);
        configuration.setVerifyRootCAEnabled(false);
        configuration.setNotMatchingDomainCheckEnabled(false);
        final XMPPConnection connection = new XMPPConnection(configuration) {
            @Override
            protected void shutdown(Presence unavailablePresence) {
                // Smack's packet writer can miss the wake-up of its shutdown: it then never ends and
                // closes the stream, and closing the reader waits for ever on the read it holds.
                // Closing the writer here too closes the socket, which ends that read.
                final Writer out = writer;
                // Daemon timer that closes the writer only if super.shutdown is still running
                // after 2 seconds; cancelling it once shutdown returns discards a close that has
                // not fired.
                Timer closer = new Timer("RyXMPPClose", true);
                closer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        try {
                            out.close();
                        } catch (IOException | RuntimeException ignored) {
                            // closed already
                        }
                    }
                }, 2000);
                super.shutdown(unavailablePresence);
                closer.cancel();
            }
        };
        try {
            // connect and login both report failure as XMPPException, which toError sorts into
            // auth, conflict or network.
            connection.connect();
            connection.login(profile.user, profile.password, profile.resource);
        } catch (XMPPException e) {
            RyLog.e("login failed: %s", e.getMessage());
            // The failed connection is shut down either way; for a retry the reconnect loop calls
            // connect() on it again.
            connection.disconnect();
            if (profile != this.profile) {
                return; // a later connect() took over: its state and error stand
            }
            // toError gives null for network trouble; the failed connection is then made current,
            // because the reconnect loop only runs while it equals xmppConnection.
            lastError = toError(e);
            if (!closing && lastError == null) {
                // network or server trouble: try again later with the same profile
                xmppConnection = connection;
                // false tells the loop that listeners were never added to this connection, so it
                // adds them after its own login.
                scheduleReconnect(connection, false);
            } else {
                setState(State.disconnected);
            }
            return;
        } catch (IllegalStateException e) {
            RyLog.e("login failed: %s", e.getMessage());
            connection.disconnect();
            setState(State.disconnected);
            return;
        }
        // disconnect() or a newer connect() during login makes this connection stale; it is closed
        // without changing state or error.
        if (closing || profile != this.profile) {
            connection.disconnect();
            return;
        }
        // Published before the hooks run, since sendPacket and getReply read this field when the
        // hooks send packets.
        xmppConnection = connection;
        addConnectionListener(connection);
        addPingListener(connection);
        afterLogin(false);
    }

    /**
     * Runs every object's hooks, starts the ping and posts the connected state.
     */
    private void afterLogin(boolean isReconnected) {
        // Cleared here as well so that a successful reconnect drops the error of the lost
        // connection.
        lastError = null;
        // One snapshot serves both passes, so each object sees afterConnected and
        // afterAllConnected in the same creation order.
        List<RyXMPPBaseObject> list = getObjects();
        // Every afterConnected finishes before any afterAllConnected starts; a failing hook is
        // logged and the remaining objects still run.
        for (RyXMPPBaseObject object : list) {
            try {
                object.afterConnected(isReconnected);
            } catch (RuntimeException e) {
                RyLog.e("afterConnected %s: %s", object.getClass().getSimpleName(), e.getMessage());
            }
        }
        for (RyXMPPBaseObject object : list) {
            try {
                object.afterAllConnected(isReconnected);
            } catch (RuntimeException e) {
                RyLog.e("afterAllConnected %s: %s", object.getClass().getSimpleName(), e.getMessage());
            }
        }
        // The ping starts before the connected state is posted, so subscribers never see connected
        // without it.
        startPing();
        setState(State.connected);
    }

    private void addConnectionListener(final XMPPConnection connection) {
        connection.addConnectionListener(new ConnectionListener() {
            @Override
            public void connectionClosed() {
                // a disconnect() of ours, or the ping giving up
                if (!closing && connection == xmppConnection && state == State.connected) {
                    // Only a clean close of the current connection while connected counts as a
                    // loss: after disconnect() closing is set, and while the reconnect loop shuts
                    // its own connection the state is reconnecting.
                    connectionLost(connection, null);
                }
            }

            @Override
            public void connectionClosedOnError(Exception e) {
                // An error close of the current connection always goes to connectionLost, which
                // decides between retrying and stopping.
                if (connection == xmppConnection) {
                    connectionLost(connection, e);
                }
            }

            // Smack's reconnection is disabled at configuration, so these callbacks have nothing
            // to report.
            @Override
            public void reconnectingIn(int seconds) {
            }

            @Override
            public void reconnectionSuccessful() {
            }

            @Override
            public void reconnectionFailed(Exception e) {
            }
        });
    }

    /**
     * Answers the server's XEP-0199 pings.
     */
    private void addPingListener(final XMPPConnection connection) {
        // Catches IQ gets that were parsed as ElementIQ; only those carrying a ping element are
        // answered.
        PacketFilter filter = new AndFilter(new PacketTypeFilter(ElementIQ.class), new IQTypeFilter(IQ.Type.GET));
        connection.addPacketListener(new PacketListener() {
            @Override
            public void processPacket(Packet packet) {
                ElementIQ iq = (ElementIQ) packet;
                if (iq.getElement() != null && PING_NAMESPACE.equals(iq.getElement().getNamespace())) {
                    // An empty result addressed to the sender and carrying the ping's packet id is
                    // the reply the server matches.
                    IQ result = new ElementIQ(null, IQ.Type.RESULT, iq.getFrom());
                    result.setPacketID(iq.getPacketID());
                    connection.sendPacket(result);
                }
            }
        }, filter);
    }

    private void connectionLost(XMPPConnection connection, Exception e) {
        // Stopped first so the ping timer cannot disconnect the connection again while the hooks
        // run.
        stopPing();
        // Errors other than XMPPException, such as I/O failures, give null and therefore a retry
        // unless disconnect() is under way.
        Error error = e instanceof XMPPException ? toError((XMPPException) e) : null;
        boolean willReconnect = !closing && error == null;
        // Hooks learn whether a reconnect follows; on false they see the final loss.
        for (RyXMPPBaseObject object : getObjects()) {
            try {
                object.afterDisconnected(willReconnect);
            } catch (RuntimeException ex) {
                RyLog.e("afterDisconnected %s: %s", object.getClass().getSimpleName(), ex.getMessage());
            }
        }
        // Set after the hooks, so lastError changes only once they have run.
        lastError = error;
        if (willReconnect) {
            // true: the listeners added at login stay on this same connection object, so the loop
            // only reruns the hooks.
            scheduleReconnect(connection, true);
        } else {
            setState(State.disconnected);
        }
    }

    /**
     * Tries the same Smack connection again after 5, 10, 20... (at most 60) seconds.
     *
     * @param wasLoggedIn
     *            whether the objects already had afterConnected(false) for this connection
     */
    private void scheduleReconnect(final XMPPConnection connection, final boolean wasLoggedIn) {
        // Posted before the thread starts, which also makes connect() ignore calls during the
        // retries.
        setState(State.reconnecting);
        // Login data captured once for all attempts on this connection.
        final Profile p = profile;
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Delays run 5, 10, 20 and 40 seconds, then 60 seconds for every later attempt.
                long delay = 5000;
                // disconnect() sets closing and clears xmppConnection, and either ends the loop.
                while (!closing && connection == xmppConnection) {
                    try {
                        Thread.sleep(delay);
                    } catch (InterruptedException e) {
                        return;
                    }
                    // Checked again after the sleep, since disconnect() may have happened during
                    // it.
                    if (closing || connection != xmppConnection) {
                        return;
                    }
                    try {
                        // Only the missing step is repeated: a connection still open is not
                        // connected again, and one already authenticated is not logged in again.
                        if (!connection.isConnected()) {
                            connection.connect();
                        }
                        if (!connection.isAuthenticated()) {
                            connection.login(p.user, p.password, p.resource);
                        }
                        // A loss after login keeps its listeners, so only the hooks run again;
                        // after a failed first login the listeners are added here.
                        if (wasLoggedIn) {
                            afterLogin(true);
                        } else {
                            // Smack takes connection listeners only while connected
                            addConnectionListener(connection);
                            addPingListener(connection);
                            afterLogin(false);
                        }
                        return;
                    } catch (XMPPException e) {
                        RyLog.w("reconnect failed: %s", e.getMessage());
                        // An authentication or conflict failure stops retrying, since the same
                        // login would fail again.
                        Error error = toError(e);
                        if (error != null) {
                            lastError = error;
                            connection.disconnect();
                            setState(State.disconnected);
                            return;
                        }
                        // Network failure: the connection is shut down so the next attempt starts
                        // with connect().
                        connection.disconnect();
                    } catch (IllegalStateException e) {
                        RyLog.w("reconnect failed: %s", e.getMessage());
                    }
                    // Doubles the delay, capped at one minute.
                    delay = Math.min(delay * 2, 60000);
                }
            }
        }, "RyXMPPReconnect");
        thread.start();
    }

    /**
     * @return authFailed, resourceConflict, or null for other (network) failures
     */
    private static Error toError(XMPPException e) {
        // Conflict is checked before authentication, first as a stream error and then as an XMPP
        // error condition; e.g. a stream error "conflict" gives resourceConflict, a message
        // containing "SASL authentication" gives authFailed, and a timeout with no error gives
        // null.
        if (e.getStreamError() != null && "conflict".equals(e.getStreamError().getCode())) {
            return Error.resourceConflict;
        }
        XMPPError error = e.getXMPPError();
        if (error != null && "conflict".equals(error.getCondition())) {
            return Error.resourceConflict;
        }
        String message = e.getMessage();
        if (message != null && (message.contains("SASL authentication") || message.contains("not-authorized")
                || message.contains("authentication failed") || message.contains("Authentication failed"))) {
            return Error.authFailed;
        }
        // A condition of not-authorized or a legacy code of 401 on the error also means
        // authFailed.
        if (error != null && ("not-authorized".equals(error.getCondition()) || error.getCode() == 401)) {
            return Error.authFailed;
        }
        return null;
    }

    private synchronized void startPing() {
        // Any earlier timer is cancelled first, so a reconnect never leaves two ping timers
        // running.
        stopPing();
        Profile p = profile;
        // Pinging can be switched off per profile through ping.
        if (p == null || !p.ping) {
            return;
        }
        pingTimer = new Timer("RyXMPPPing", true);
        pingTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                XMPPConnection connection = xmppConnection;
                // A tick while logged out or reconnecting is skipped, not treated as a failure.
                if (connection == null || !isConnected()) {
                    return;
                }
                try {
                    // getReply waits up to REPLY_TIMEOUT; a timeout throws with condition
                    // "remote-server-timeout", and an error reply throws with its own condition.
                    getReply(new ElementIQ(new XmlElement("ping", PING_NAMESPACE), IQ.Type.GET, getServiceName()));
                } catch (RyXMPPException e) {
                    // Only a timeout or a failure without a condition disconnects; an error reply
                    // with a condition still shows that the server answered.
                    if (e.getCondition() == null || "remote-server-timeout".equals(e.getCondition())) {
                        RyLog.w("ping failed, reconnecting");
                        // connectionClosed then starts the reconnection
                        connection.disconnect();
                    }
                }
            }
        }, PING_INTERVAL, PING_INTERVAL);
    }

    private synchronized void stopPing() {
        if (pingTimer != null) {
            pingTimer.cancel();
            pingTimer = null;
        }
    }

    @Override
    public void disconnect() {
        // Set first, so listeners fired by the disconnect below and the reconnect loop see it and
        // do not reconnect.
        closing = true;
        stopPing();
        XMPPConnection connection = xmppConnection;
        // Read before the disconnect below can change the state, so a second disconnect() posts
        // nothing.
        boolean wasConnected = state != State.disconnected;
        // Hooks run only when a connection is actually open, and they are told that no reconnect
        // follows.
        if (connection != null && connection.isConnected()) {
            for (RyXMPPBaseObject object : getObjects()) {
                try {
                    object.afterDisconnected(false);
                } catch (RuntimeException e) {
                    RyLog.e("afterDisconnected %s: %s", object.getClass().getSimpleName(), e.getMessage());
                }
            }
            connection.disconnect();
        }
        // Clearing the field ends any reconnect loop and makes the JID getters fall back to the
        // profile.
        xmppConnection = null;
        if (wasConnected) {
            setState(State.disconnected);
        }
    }

    private void setState(State state) {
        this.state = state;
        RyLog.d("connection state %s", state);
        // Sticky, so a subscriber that registers later still receives the latest state.
        EventBus.getDefault().postSticky(new RyEventConnectionState(this, state));
    }

    /**
     * Listeners are bound to the current Smack connection object: with none the call does nothing,
     * and a connection made by a later connect() does not carry them.
     */
    void addPacketListener(PacketListener listener, PacketFilter filter) {
        XMPPConnection connection = xmppConnection;
        if (connection != null) {
            connection.addPacketListener(listener, filter);
        }
    }

    void sendPacket(Packet packet) throws RyXMPPException {
        XMPPConnection connection = xmppConnection;
        if (connection == null || !connection.isConnected()) {
            throw new RyXMPPException("Not connected to server.");
        }
        try {
            connection.sendPacket(packet);
        } catch (IllegalStateException e) {
            throw new RyXMPPException(e.getMessage(), e);
        }
    }

    /**
     * @return a collector of the packets the filter accepts; the caller cancels it
     */
    PacketCollector createPacketCollector(PacketFilter filter) throws RyXMPPException {
        XMPPConnection connection = xmppConnection;
        if (connection == null || !connection.isConnected()) {
            throw new RyXMPPException("Not connected to server.");
        }
        // The collector keeps queuing packets until the caller cancels it.
        return connection.createPacketCollector(filter);
    }

    /**
     * Sends a packet and waits for the first packet the filter accepts (for example the presence
     * a room reflects), whatever its id.
     *
     * @return the packet, null when none came in time
     */
    Packet sendAndWait(Packet packet, PacketFilter filter) throws RyXMPPException {
        XMPPConnection connection = xmppConnection;
        if (connection == null || !connection.isConnected()) {
            throw new RyXMPPException("Not connected to server.");
        }
        // The collector is created before sending, so a reply that arrives quickly is not missed.
        PacketCollector collector = connection.createPacketCollector(filter);
        try {
            connection.sendPacket(packet);
            // Returns null when nothing matches within REPLY_TIMEOUT (15 seconds).
            return collector.nextResult(REPLY_TIMEOUT);
        } catch (IllegalStateException e) {
            throw new RyXMPPException(e.getMessage(), e);
        } finally {
            // Always cancelled, so a timed-out or failed wait leaves no collector behind.
            collector.cancel();
        }
    }

    Packet getReply(Packet packet) throws RyXMPPException {
        XMPPConnection connection = xmppConnection;
        if (connection == null || !connection.isConnected()) {
            throw new RyXMPPException("Not connected to server.");
        }
        // Matches on the packet id alone, so only the reply to this request is taken.
        PacketCollector collector = connection.createPacketCollector(new PacketIDFilter(packet.getPacketID()));
        try {
            connection.sendPacket(packet);
            Packet reply = collector.nextResult(REPLY_TIMEOUT);
            if (reply == null) {
                // The ping timer treats this condition as a dead link and disconnects.
                throw new RyXMPPException("No response from the server.", "remote-server-timeout");
            }
            // An error reply becomes an exception carrying the XMPP condition, so callers see only
            // successful results as return values.
            if (reply.getError() != null) {
                XMPPError error = reply.getError();
                throw new RyXMPPException(error.toString(), error.getCondition());
            }
            return reply;
        } catch (IllegalStateException e) {
            throw new RyXMPPException(e.getMessage(), e);
        } finally {
            collector.cancel();
        }
    }
}
