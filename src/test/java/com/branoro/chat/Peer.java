package com.branoro.chat;

import android.content.Context;
import android.content.ContextWrapper;

import com.branoro.ConnectApplication;
import com.branoro.common.util.DESUtils;
import com.branoro.rest.request.LoginRequest;

import com.lannonix.unicorn.xmpp.impl.RySQLiteDatabaseHelper;
import com.lannonix.unicorn.xmpp.impl.RyXMPPChat;
import com.lannonix.unicorn.xmpp.impl.RyXMPPConnection;
import com.lannonix.unicorn.xmpp.impl.RyXMPPFeatureManager;
import com.lannonix.unicorn.xmpp.impl.RyXMPPFileSessionManager;
import com.lannonix.unicorn.xmpp.impl.RyXMPPGroupChatManager;
import com.lannonix.unicorn.xmpp.impl.RyXMPPMessageManager;
import com.lannonix.unicorn.xmpp.impl.RyXMPPPresenceManager;
import com.lannonix.unicorn.xmpp.interfaces.RyChat;
import com.lannonix.unicorn.xmpp.interfaces.RyConnection;
import com.lannonix.unicorn.xmpp.interfaces.RyMessage;
import com.lannonix.unicorn.xmpp.interfaces.RyMessageManager;
import com.lannonix.unicorn.xmpp.interfaces.RyPresenceManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import testhost.AndroidHost;

/**
 * A second user in the test's JVM: his own connection, built from the app's XMPP SDK classes
 * (as RyXMPPBean builds the app's), as if on another device: his own databases.
 */
final class Peer {

    final RyXMPPConnection connection;
    final RyXMPPMessageManager messages;
    final RyXMPPChat chat;
    final RyXMPPFeatureManager features;
    final RyXMPPFileSessionManager files;
    final RyXMPPGroupChatManager groupChats;
    final List<RyMessage> roomMessages = new CopyOnWriteArrayList<RyMessage>();

    private Peer(Context context) {
        RySQLiteDatabaseHelper db = new RySQLiteDatabaseHelper(context);
        connection = new RyXMPPConnection(context, db);
        features = new RyXMPPFeatureManager(connection);
        RyXMPPPresenceManager presences = new RyXMPPPresenceManager(connection, db, new RyPresenceManager.PresenceConfiguration() {
            @Override
            public boolean filterDiscussOwner() {
                return false;
            }
        });
        messages = new RyXMPPMessageManager(new RyMessageManager.MessageConfiguration() {
            @Override
            public boolean filterAdvanceMessage() {
                return false;
            }

            /**
             * Messages of rooms and discussions are only kept in {@link #roomMessages}: stored,
             * their events (on the app's bus, for the same room jid) would reach the app's screens.
             */
            @Override
            public boolean filterMessage(RyMessage message) {
                if (message.getType() == RyMessage.Type.groupchat) {
                    roomMessages.add(message);
                    return true;
                }
                return false;
            }
        }, connection, presences, db);
        files = new RyXMPPFileSessionManager(connection, db);
        groupChats = new RyXMPPGroupChatManager(connection, db);
        chat = new RyXMPPChat(new RyChat.Configuration() {
            public String getImageText() { return "Image"; }
            public String getAudioText() { return "Voice"; }
            public String getGPSText() { return "Location"; }
            public String getFileText() { return "File"; }
            public String getVideoText() { return "Video"; }
            public String getUrlText() { return null; }
        }, connection, db, features, files);
    }

    /** Sends a chat message of plain text. */
    void say(String to, String text) throws Exception {
        List<RyChat.RichObject> body = new ArrayList<RyChat.RichObject>();
        body.add(new RyChat.RichText(text));
        chat.chat(to, body);
    }

    /** The body of the newest message of the conversation with this jid in this user's store, or null. */
    String last(String jid) {
        RyMessage m = messages.getLastMessage(jid);
        return m == null ? null : m.getBody();
    }

    /** The newest message of this room or discussion that reached him, or null. */
    RyMessage lastIn(String room) {
        for (int i = roomMessages.size() - 1; i >= 0; i--) {
            if (room.equalsIgnoreCase(roomMessages.get(i).getJid())) {
                return roomMessages.get(i);
            }
        }
        return null;
    }

    /** His app's REST login (as LoginBean does it): the session key for the app's REST clients. */
    String restLogin(AndroidHost host, String user, String password) {
        LoginRequest request = new LoginRequest();
        request.setAppKey("connect-appkey");
        request.setPassword(DESUtils.encryptString("connect-appkey", password));
        request.setEncrypt(true);
        request.setUsername(user);
        return ((ConnectApplication) host.app()).getRestClient().getLogin(request).getContent().getSessionKey();
    }

    /** Enters a group chat he was invited to (the server made him a member). */
    void enter(AndroidHost host, final String room) throws Exception {
        if (!host.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                groupChats.refresh("groupchat.im.example");
                return groupChats.getGroupChat(room) != null;
            }
        }, 10000)) {
            throw new AssertionError("not a member of " + room);
        }
        groupChats.getGroupChat(room).login(true);
    }

    /** Signs the user in on the stand-in and waits until the connection is up. */
    static Peer login(AndroidHost host, String user, String password) {
        return login(host, user, password, "peer_0001");
    }

    static Peer login(AndroidHost host, String user, String password, final String resource) {
        // another device: its own databases
        final Peer p = new Peer(new ContextWrapper(host.app()) {
            @Override
            public File getDatabasePath(String name) {
                File dir = new File(getBaseContext().getFilesDir(), "peer-" + resource);
                dir.mkdirs();
                return new File(dir, name);
            }
        });
        RyConnection.Profile profile = new RyConnection.Profile(user, password, "im.example", resource);
        profile.host = "127.0.0.1";
        profile.ping = false;
        p.connection.connect(profile);
        if (!host.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return p.connection.isConnected() && p.connection.getState() == RyConnection.State.connected;
            }
        }, 40000)) {
            throw new AssertionError(user + " did not get in: " + p.connection.getLastError());
        }
        return p;
    }
}
