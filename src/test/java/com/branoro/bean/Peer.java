package com.branoro.bean;

import android.content.Context;

import com.lannonix.unicorn.xmpp.impl.RySQLiteDatabaseHelper;
import com.lannonix.unicorn.xmpp.impl.RyXMPPChat;
import com.lannonix.unicorn.xmpp.impl.RyXMPPConnection;
import com.lannonix.unicorn.xmpp.impl.RyXMPPContactManager;
import com.lannonix.unicorn.xmpp.impl.RyXMPPCoworkersManager;
import com.lannonix.unicorn.xmpp.impl.RyXMPPDiscussionManager;
import com.lannonix.unicorn.xmpp.impl.RyXMPPFeatureManager;
import com.lannonix.unicorn.xmpp.impl.RyXMPPFileSessionManager;
import com.lannonix.unicorn.xmpp.impl.RyXMPPGroupChatManager;
import com.lannonix.unicorn.xmpp.impl.RyXMPPMessageManager;
import com.lannonix.unicorn.xmpp.impl.RyXMPPPresenceManager;
import com.lannonix.unicorn.xmpp.impl.RyXMPPVCardManager;
import com.lannonix.unicorn.xmpp.interfaces.RyChat;
import com.lannonix.unicorn.xmpp.interfaces.RyConnection;
import com.lannonix.unicorn.xmpp.interfaces.RyContactManager;
import com.lannonix.unicorn.xmpp.interfaces.RyMessage;
import com.lannonix.unicorn.xmpp.interfaces.RyMessageManager;
import com.lannonix.unicorn.xmpp.interfaces.RyPresenceManager;

import org.androidannotations.api.BackgroundExecutor;

import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

import testhost.AndroidHost;

/**
 * A second user of the XMPP stand-in in the same JVM, signed in through the app's own SDK classes
 * (a RyXMPPConnection with the managers the tests need), as another phone would be. Its events go
 * to the same EventBus as the app's; the app's managers tell them apart by their connection, but
 * the app's handler of the connected state (ConnectApplicationBean) also runs for the peer's: a
 * peer signs in once the app's own connection is up (else it takes the app's first-run work), and
 * signIn lets that work end before it returns.
 */
public final class Peer {

    public final RyXMPPConnection connection;
    public final RyXMPPFeatureManager features;
    public final RyXMPPMessageManager messages;
    public final RyXMPPFileSessionManager files;
    public final RyXMPPDiscussionManager discussions;
    public final RyXMPPGroupChatManager groupChats;
    public final RyXMPPChat chat;
    public final RyXMPPContactManager contacts;
    public final RyXMPPVCardManager vCards;
    public final RyXMPPCoworkersManager coworkers;

    private Peer(Context context) {
        RySQLiteDatabaseHelper db = new RySQLiteDatabaseHelper(context);
        connection = new RyXMPPConnection(context, db);
        features = new RyXMPPFeatureManager(connection);
        RyXMPPPresenceManager presence = new RyXMPPPresenceManager(connection, db,
                new RyPresenceManager.PresenceConfiguration() {
                    public boolean filterDiscussOwner() {
                        return false;
                    }
                });
        vCards = new RyXMPPVCardManager(connection, db);
        messages = new RyXMPPMessageManager(new RyMessageManager.MessageConfiguration() {
            public boolean filterAdvanceMessage() {
                return false;
            }

            public boolean filterMessage(RyMessage message) {
                return false;
            }
        }, connection, presence, db);
        files = new RyXMPPFileSessionManager(connection, db);
        discussions = new RyXMPPDiscussionManager(connection, db);
        groupChats = new RyXMPPGroupChatManager(connection, db);
        chat = new RyXMPPChat(new RyChat.Configuration() {
            public String getImageText() {
                return "[Image]";
            }

            public String getAudioText() {
                return "[Voice]";
            }

            public String getGPSText() {
                return "[Location]";
            }

            public String getFileText() {
                return "[File]";
            }

            public String getVideoText() {
                return "[Video]";
            }

            public String getUrlText() {
                return null;
            }
        }, connection, db, features, files);
        contacts = new RyXMPPContactManager(connection, db, presence, new RyContactManager.Configuration() {
            public boolean isShowInRosterBeforeAgree() {
                return true;
            }
        });
        coworkers = new RyXMPPCoworkersManager(connection, db, features);
    }

    /** Signs the user in on 127.0.0.1:5222 with this resource and waits until the connection is up. */
    public static Peer signIn(AndroidHost host, String user, String password, String resource) {
        final Peer peer = new Peer(host.app());
        RyConnection.Profile profile = new RyConnection.Profile(user, password, "im.example", resource);
        profile.host = "127.0.0.1";
        profile.port = 5222;
        profile.ping = false;
        peer.connection.connect(profile);
        if (!host.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return peer.connection.isConnected() && peer.features.getCoWorkersServer() != null;
            }
        }, 40000)) {
            throw new AssertionError(user + " did not sign in: " + peer.connection.getLastError());
        }
        host.settle(2000);
        // that work runs on the app's background threads (its fetch of recent messages among it): it ends first
        final ThreadPoolExecutor background = (ThreadPoolExecutor) BackgroundExecutor.DEFAULT_EXECUTOR;
        host.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return background.getActiveCount() == 0 && background.getQueue().isEmpty();
            }
        }, 10000);
        return peer;
    }
}
