package com.branoro.contacts;

import android.content.Context;

import com.branoro.ConnectApplication;
import com.branoro.rest.request.CreateIMGroupRequest;
import com.branoro.rest.result.BaseCloudResult;

import com.lannonix.unicorn.xmpp.impl.RySQLiteDatabaseHelper;
import com.lannonix.unicorn.xmpp.impl.RyXMPPChat;
import com.lannonix.unicorn.xmpp.impl.RyXMPPConnection;
import com.lannonix.unicorn.xmpp.impl.RyXMPPContactManager;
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
import com.lannonix.unicorn.xmpp.interfaces.RyDiscussionManager;
import com.lannonix.unicorn.xmpp.interfaces.RyFeatureManager;
import com.lannonix.unicorn.xmpp.interfaces.RyGroupChat;
import com.lannonix.unicorn.xmpp.interfaces.RyGroupChatManager;
import com.lannonix.unicorn.xmpp.interfaces.RyInviteManager;
import com.lannonix.unicorn.xmpp.interfaces.RyMessage;
import com.lannonix.unicorn.xmpp.interfaces.RyMessageManager;
import com.lannonix.unicorn.xmpp.interfaces.RyPresenceManager;
import com.lannonix.unicorn.xmpp.interfaces.RyVCardManager;
import com.lannonix.unicorn.tools.XMPPUtils;

import java.util.concurrent.Callable;

import standin.SsoTokens;
import standin.Users;
import testhost.AndroidHost;

/**
 * A second user on the same stand-ins, in the same JVM: an XMPP connection of his own, built
 * from the app's SDK classes as RyXMPPBean builds its own (the managers a peer needs to invite,
 * answer invitations, keep a roster, chat, hold groups and discussions and read vCards).
 */
final class Peer {

    final RyConnection connection;
    final RyFeatureManager features;
    final RyPresenceManager presence;
    final RyContactManager contacts;
    final RyMessageManager messages;
    final RyChat chat;
    final RyGroupChatManager groupChats;
    final RyDiscussionManager discussions;
    final RyInviteManager invites;
    final RyVCardManager vCards;

    private Peer(Context context) {
        RySQLiteDatabaseHelper db = new RySQLiteDatabaseHelper(context);
        RyXMPPConnection c = new RyXMPPConnection(context, db);
        connection = c;
        RyXMPPFeatureManager featureManager = new RyXMPPFeatureManager(c);
        features = featureManager;
        presence = new RyXMPPPresenceManager(c, db, new RyPresenceManager.PresenceConfiguration() {
            @Override
            public boolean filterDiscussOwner() {
                return false;
            }
        });
        RyXMPPInviteHandleManager handles = new RyXMPPInviteHandleManager(c, db);
        messages = new RyXMPPMessageManager(new RyMessageManager.MessageConfiguration() {
            @Override
            public boolean filterAdvanceMessage() {
                return false;
            }

            @Override
            public boolean filterMessage(RyMessage message) {
                return false;
            }
        }, c, presence, db);
        RyXMPPFileSessionManager files = new RyXMPPFileSessionManager(c, db);
        discussions = new RyXMPPDiscussionManager(c, db);
        groupChats = new RyXMPPGroupChatManager(c, db);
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
        }, c, db, featureManager, files);
        contacts = new RyXMPPContactManager(c, db, presence, new RyContactManager.Configuration() {
            @Override
            public boolean isShowInRosterBeforeAgree() {
                return true;
            }
        });
        invites = new RyXMPPInviteManager(c, db, contacts, groupChats);
        vCards = new RyXMPPVCardManager(c, db);
    }

    /** Signs the user in on a connection of his own and waits until it is up. */
    static Peer login(AndroidHost host, String user) {
        final Peer peer = new Peer(host.app());
        RyConnection.Profile profile = new RyConnection.Profile(user, Users.get(user).password, Users.DOMAIN, "peer");
        profile.host = "127.0.0.1";
        peer.connection.connect(profile);
        if (!host.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return peer.connection.getState() == RyConnection.State.connected;
            }
        }, 40000)) {
            throw new AssertionError(user + " could not sign in: " + peer.connection.getLastError());
        }
        return peer;
    }

    String jid() {
        return connection.getJid();
    }

    /**
     * A group chat of his, with its folder on the cloud disk, as the app's group creation makes
     * them (CreateSuccessActivity); its jid.
     */
    String createGroup(AndroidHost host, String name) throws Exception {
        return createGroup(host, name, RyGroupChat.GroupChatType.allowAnyone);
    }

    String createGroup(AndroidHost host, String name, RyGroupChat.GroupChatType type) throws Exception {
        String room = System.currentTimeMillis() + "@" + features.getGroupChat();
        groupChats.create(room, name, type);
        String token = SsoTokens.issue(XMPPUtils.parseName(jid()));
        BaseCloudResult made = ((ConnectApplication) host.app()).getCloudImGroupClient()
                .createIMGroup(new CreateIMGroupRequest(token, name, XMPPUtils.parseName(room)));
        if (made == null || !made.isOKey()) {
            throw new AssertionError("no cloud folder for " + name);
        }
        return room;
    }
}
