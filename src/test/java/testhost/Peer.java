package testhost;

import android.content.ContextWrapper;

import com.branoro.ConnectApplication;
import com.branoro.common.util.DESUtils;
import com.branoro.rest.request.CreateIMGroupRequest;
import com.branoro.rest.request.LoginRequest;
import com.branoro.rest.result.BaseCloudResult;

import com.lannonix.unicorn.tools.XMPPUtils;
import com.lannonix.unicorn.xmpp.impl.RySQLiteDatabaseHelper;
import com.lannonix.unicorn.xmpp.impl.RyXMPPChat;
import com.lannonix.unicorn.xmpp.impl.RyXMPPConnection;
import com.lannonix.unicorn.xmpp.impl.RyXMPPContactManager;
import com.lannonix.unicorn.xmpp.impl.RyXMPPCoworkersManager;
import com.lannonix.unicorn.xmpp.impl.RyXMPPDiscussionManager;
import com.lannonix.unicorn.xmpp.impl.RyXMPPFeatureManager;
import com.lannonix.unicorn.xmpp.impl.RyXMPPFileSessionManager;
import com.lannonix.unicorn.xmpp.impl.RyXMPPGroupChatManager;
import com.lannonix.unicorn.xmpp.impl.RyXMPPInviteHandleManager;
import com.lannonix.unicorn.xmpp.impl.RyXMPPInviteManager;
import com.lannonix.unicorn.xmpp.impl.RyXMPPMessageManager;
import com.lannonix.unicorn.xmpp.impl.RyXMPPPresenceManager;
import com.lannonix.unicorn.xmpp.impl.RyXMPPVCardManager;
import com.lannonix.unicorn.xmpp.interfaces.RyChat;
import com.lannonix.unicorn.xmpp.interfaces.RyConnection;
import com.lannonix.unicorn.xmpp.interfaces.RyContactManager;
import com.lannonix.unicorn.xmpp.interfaces.RyGroupChat;
import com.lannonix.unicorn.xmpp.interfaces.RyMessage;
import com.lannonix.unicorn.xmpp.interfaces.RyMessageManager;
import com.lannonix.unicorn.xmpp.interfaces.RyPresenceManager;

import org.androidannotations.api.BackgroundExecutor;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicInteger;

import standin.SsoTokens;
import standin.Users;

/**
 * A second user of the stand-ins in the test's JVM, as on another phone: his own XMPP connection,
 * built from the app's SDK classes as RyXMPPBean builds its own (the managers a peer needs to chat,
 * send files, invite and answer invitations, keep a roster, hold groups and discussions, read
 * vCards and post to the coworkers' circle), and his own databases. Its events go to the same
 * EventBus as the app's; the app's managers tell them apart by their connection, but the app's
 * handler of the connected state (ConnectApplicationBean) also runs for the peer's: a peer signs in
 * once the app's own connection is up (else it takes the app's first-run work), and login lets that
 * work end before it returns.
 */
public final class Peer {

    private static final AtomicInteger ROOMS = new AtomicInteger();

    public final RyXMPPConnection connection;
    public final RyXMPPFeatureManager features;
    public final RyXMPPMessageManager messages;
    public final RyXMPPFileSessionManager files;
    public final RyXMPPChat chat;
    public final RyXMPPGroupChatManager groupChats;
    public final RyXMPPDiscussionManager discussions;
    public final RyXMPPContactManager contacts;
    public final RyXMPPInviteManager invites;
    public final RyXMPPVCardManager vCards;
    public final RyXMPPCoworkersManager coworkers;
    private final List<RyMessage> roomMessages = new CopyOnWriteArrayList<RyMessage>();

    private Peer(AndroidHost host, final String resource) {
        // another device: its own databases
        ContextWrapper context = new ContextWrapper(host.app()) {
            @Override
            public File getDatabasePath(String name) {
                File dir = new File(getBaseContext().getFilesDir(), "peer-" + resource);
                dir.mkdirs();
                return new File(dir, name);
            }
        };
        RySQLiteDatabaseHelper db = new RySQLiteDatabaseHelper(context);
        connection = new RyXMPPConnection(context, db);
        features = new RyXMPPFeatureManager(connection);
        RyXMPPPresenceManager presence = new RyXMPPPresenceManager(connection, db, new RyPresenceManager.PresenceConfiguration() {
            public boolean filterDiscussOwner() {
                return false;
            }
        });
        new RyXMPPInviteHandleManager(connection, db);
        messages = new RyXMPPMessageManager(new RyMessageManager.MessageConfiguration() {
            public boolean filterAdvanceMessage() {
                return false;
            }

            /**
             * Messages of rooms and discussions are only kept in {@link #roomMessages}: stored,
             * their events (on the app's bus, for the same room jid) would reach the app's screens.
             */
            public boolean filterMessage(RyMessage message) {
                if (message.getType() == RyMessage.Type.groupchat) {
                    roomMessages.add(message);
                    return true;
                }
                return false;
            }
        }, connection, presence, db);
        files = new RyXMPPFileSessionManager(connection, db);
        discussions = new RyXMPPDiscussionManager(connection, db);
        groupChats = new RyXMPPGroupChatManager(connection, db);
        chat = new RyXMPPChat(new RyChat.Configuration() {
            public String getImageText() { return "Image"; }
            public String getAudioText() { return "Voice"; }
            public String getGPSText() { return "Location"; }
            public String getFileText() { return "File"; }
            public String getVideoText() { return "Video"; }
            public String getUrlText() { return null; }
        }, connection, db, features, files);
        contacts = new RyXMPPContactManager(connection, db, presence, new RyContactManager.Configuration() {
            public boolean isShowInRosterBeforeAgree() {
                return true;
            }
        });
        invites = new RyXMPPInviteManager(connection, db, contacts, groupChats);
        vCards = new RyXMPPVCardManager(connection, db);
        coworkers = new RyXMPPCoworkersManager(connection, db, features);
    }

    /** Signs the user in on the stand-in (resource "peer_0001") and waits until the connection is up. */
    public static Peer login(AndroidHost host, String user) {
        return login(host, user, "peer_0001");
    }

    public static Peer login(AndroidHost host, String user, String resource) {
        final Peer peer = new Peer(host, resource);
        RyConnection.Profile profile = new RyConnection.Profile(user, Users.get(user).password, Users.DOMAIN, resource);
        profile.host = "127.0.0.1";
        profile.ping = false;
        peer.connection.connect(profile);
        if (!host.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return peer.connection.getState() == RyConnection.State.connected
                        && peer.features.getCoWorkersServer() != null;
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

    /** Sends a chat message of plain text. */
    public void say(String to, String text) throws Exception {
        List<RyChat.RichObject> body = new ArrayList<RyChat.RichObject>();
        body.add(new RyChat.RichText(text));
        chat.chat(to, body);
    }

    /** The body of the newest message of the conversation with this jid in this user's store, or null. */
    public String last(String jid) {
        RyMessage m = messages.getLastMessage(jid);
        return m == null ? null : m.getBody();
    }

    /** The newest message of this room or discussion that reached him, or null. */
    public RyMessage lastIn(String room) {
        for (int i = roomMessages.size() - 1; i >= 0; i--) {
            if (room.equalsIgnoreCase(roomMessages.get(i).getJid())) {
                return roomMessages.get(i);
            }
        }
        return null;
    }

    /** His app's REST login (as LoginBean does it): the session key for the app's REST clients. */
    public String restLogin(AndroidHost host, String user, String password) {
        LoginRequest request = new LoginRequest();
        request.setAppKey("connect-appkey");
        request.setPassword(DESUtils.encryptString("connect-appkey", password));
        request.setEncrypt(true);
        request.setUsername(user);
        return ((ConnectApplication) host.app()).getRestClient().getLogin(request).getContent().getSessionKey();
    }

    /** Enters a group chat he was invited to (the server made him a member). */
    public void enter(AndroidHost host, final String room) throws Exception {
        if (!host.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                groupChats.refresh("groupchat.im.company.example");
                return groupChats.getGroupChat(room) != null;
            }
        }, 10000)) {
            throw new AssertionError("not a member of " + room);
        }
        groupChats.getGroupChat(room).login(true);
    }

    /**
     * A group chat of his, with its folder on the cloud disk, as the app's group creation makes
     * them (CreateSuccessActivity); its jid.
     */
    public String createGroup(AndroidHost host, String name) throws Exception {
        return createGroup(host, name, RyGroupChat.GroupChatType.allowAnyone);
    }

    public String createGroup(AndroidHost host, String name, RyGroupChat.GroupChatType type) throws Exception {
        // the app names its rooms by the millisecond plus 10 to 99: a peer's room has three digits
        // more, so that the two never meet
        String room = (System.currentTimeMillis() * 1000 + ROOMS.incrementAndGet() % 1000) + "@" + features.getGroupChat();
        groupChats.create(room, name, type);
        String token = SsoTokens.issue(XMPPUtils.parseName(connection.getJid()));
        BaseCloudResult made = ((ConnectApplication) host.app()).getCloudImGroupClient()
                .createIMGroup(new CreateIMGroupRequest(token, name, XMPPUtils.parseName(room)));
        if (made == null || !made.isOKey()) {
            throw new AssertionError("no cloud folder for " + name);
        }
        return room;
    }
}
