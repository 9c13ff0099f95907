/*
 * Signs alice in and logs bob in as a second client. Each step drives the session list by XMPP
 * traffic and then polls it through row(), which waits for getSession(jid) and asserts the row
 * exists. The SessionInfo from bob's first message is kept, hidden, and compared by id after his
 * next message to show the row is reused. The invitation row is counted over getSessions() by its
 * fixed JID.
 */
package com.branoro.bean;

import com.branoro.model.SessionInfo;
import com.lannonix.unicorn.xmpp.interfaces.RyGroupChat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

import testhost.AndroidHost;
import testhost.Peer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The session list's rows (SessionManager) as bob talks to alice: a chat row per sender, with the
 * last message; her own message to carol makes one too; a discussion bob adds her to gets a row,
 * which goes when he removes her; every group-chat invitation collapses into one invitation row;
 * a hidden row comes back with the next message.
 */
@RunWith(RobolectricTestRunner.class)
public class SessionManagerTest {

    private static final String ALICE = "alice@im.company.example";
    private static final String BOB = "bob@im.company.example";

    @Test
    public void rowsFollowMessagesInvitesAndDiscussions() throws Exception {
        final AndroidHost host = AndroidHost.start();
        Im.signIn(host, "alice", "alice123");
        final RyXMPPBean xmpp = Im.xmpp(host);
        final SessionManager sessions = SessionManager_.getInstance_(host.app());
        Peer bob = Peer.login(host, "bob", "android_b0b0");

        bob.chat.chat(ALICE, "hello", false, null);
        SessionInfo chat = row(host, sessions, BOB);
        assertEquals(SessionInfo.Type.CHAT, chat.getType());
        assertEquals(BOB, chat.getGroupId());
        // Ties the row to the message store: its message id is that of bob's last stored message.
        assertEquals(xmpp.provideMessageManager().getLastMessage(BOB).getId(), chat.getMessageId().longValue());

        // An outgoing message from alice also creates a row, keyed by the recipient.
        xmpp.provideChat().chat("carol@im.company.example", "see you", false, null);
        assertEquals(SessionInfo.Type.CHAT, row(host, sessions, "carol@im.company.example").getType());

        // create returns the discussion's JID, the key of its row; a discussion row is of type
        // CHAT.
        String discussion = bob.discussions.create(bob.features.getDiscussion(), "Lunch", new String[]{ALICE});
        SessionInfo group = row(host, sessions, discussion);
        assertEquals(SessionInfo.Type.CHAT, group.getType());

        // Room JIDs get the current millis plus a 1 or 2 suffix, so the two rooms differ and
        // reruns do not reuse them.
        String room1 = System.currentTimeMillis() + "1@" + bob.features.getGroupChat();
        String room2 = System.currentTimeMillis() + "2@" + bob.features.getGroupChat();
        for (String room : new String[]{room1, room2}) {
            bob.groupChats.create(room, "Project " + room.charAt(0), RyGroupChat.GroupChatType.disableAnyone);
            bob.groupChats.getGroupChat(room).invite(ALICE, "join us");
        }
        // Both invites must be stored first, so that a count of 1 shows they collapsed and does
        // not just mean one is still missing.
        host.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return xmpp.provideInviteManager().getInvites(null, 0, 10).size() == 2;
            }
        }, 10000);
        // Every group-chat invitation goes to this one fixed JID.
        SessionInfo invites = row(host, sessions, "midea_connect_invite_jid@im.company.example");
        assertEquals(SessionInfo.Type.INVITE, invites.getType());
        assertEquals(1, count(sessions, "midea_connect_invite_jid@im.company.example"));

        // hidden, then shown again by bob's next message (the same row)
        sessions.hide(chat, true);
        assertFalse(sessions.getSession(BOB).isShown());
        // The old message id, so the poll below can tell when bob's next message has reached the
        // row.
        final long before = chat.getMessageId();
        bob.chat.chat(ALICE, "are you there?", false, null);
        host.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return sessions.getSession(BOB).getMessageId() != before;
            }
        }, 10000);
        assertTrue(sessions.getSession(BOB).isShown());
        // Same id: the hidden row is shown again, and no new row is made.
        assertEquals(chat.getId(), sessions.getSession(BOB).getId());

        // removed from the discussion: its row goes
        bob.discussions.removeMember(discussion, ALICE);
        final String gone = discussion;
        host.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return sessions.getSession(gone) == null;
            }
        }, 10000);
        assertNull(sessions.getSession(discussion));
        bob.connection.disconnect();
    }

    /**
     * Polls for up to 10 s, then throws an AssertionError naming the JID if there is still no row.
     */
    private static SessionInfo row(AndroidHost host, final SessionManager sessions, final String jid) throws Exception {
        host.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return sessions.getSession(jid) != null;
            }
        }, 10000);
        SessionInfo info = sessions.getSession(jid);
        if (info == null) {
            throw new AssertionError("no session row for " + jid);
        }
        return info;
    }

    /**
     * Counts rows by getJid over the whole list, so a duplicate row for the JID would show up as
     * more than 1.
     */
    private static int count(SessionManager sessions, String jid) throws Exception {
        int n = 0;
        for (SessionInfo info : sessions.getSessions()) {
            if (jid.equals(info.getJid())) {
                n++;
            }
        }
        return n;
    }
}
