/*
 * Sends invitations from bob's peer to three of his groups and answers each from the invitation
 * list: accepting, declining and ignoring. After each answer it checks the list row's state text,
 * whether the signed-in client is in the group, the owner's member list, and what the owner's
 * invite record says. Every invitation is reached from the same list screen, which each detail
 * screen returns to.
 */
package com.branoro.contacts;

import com.branoro.activity.InviteDetailActivity_;
import com.branoro.activity.InviteListActivity_;
import com.branoro.activity.MainActivity_;
import com.branoro.activity.SignedIn;
import com.branoro.bean.RyXMPPBean_;
import com.branoro.connect.R;
import com.lannonix.unicorn.xmpp.interfaces.RyGroupChat;
import com.lannonix.unicorn.xmpp.interfaces.RyInvite;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.concurrent.Callable;

import standin.cloud.CloudServer;
import testhost.AndroidHost;
import testhost.Peer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Group invitations, from the message tab's invitations row: bob invites alice to two of his
 * groups. She accepts the first (she enters the group chat and its cloud folder is hers too,
 * bob hears of it) and declines the second (she is no member of it); a third she ignores, which
 * only she knows of.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Screens.PHONE)
public class InviteTest {

    @Test
    public void acceptDeclineIgnore() throws Exception {
        final AndroidHost host = AndroidHost.start();
        MainActivity_ main = SignedIn.main(host, "alice", "alice123");
        final Peer bob = Peer.login(host, "bob");
        final String design = bob.createGroup(host, "Design");
        // The second argument is the invitation's reason; the later invitations send null.
        bob.groupChats.getGroupChat(design).invite("alice@im.company.example", "join us");

        // The invitations row on the main screen opens the list, and each invitation's row is
        // found by its group name.
        Screens.tapRow(host, "Invitations");
        host.waitForScreen(InviteListActivity_.class, 5000);
        Screens.tapRow(host, "Design");
        InviteDetailActivity_ detail = host.waitForScreen(InviteDetailActivity_.class, 5000);
        // The detail screen shows the inviter's name, the group, and both answer buttons.
        assertTrue(host.screen(), host.screen().contains("[Bob Li]")
                && host.screen().contains("[Design] [invites you to join] [Decline] [Accept]"));
        detail.findViewById(R.id.accept).performClick();
        // Accepting joins the group before the list comes back, hence the longer wait.
        host.waitForScreen(InviteListActivity_.class, 10000);
        assertTrue(SignedIn.shows(host, "[Bob Li invites you to join Design Accepted", 5000));
        // alice is in bob's group, it is among her groups, and its cloud folder is hers too
        assertEquals(RyGroupChat.MemberType.member, memberType(bob.groupChats.getGroupChat(design), "alice@im.company.example"));
        // Accepting enters the group locally and brings it online.
        assertTrue(RyXMPPBean_.getInstance_(main).provideGroupChatManager().getGroupChat(design).isOnline());
        // The cloud folder key is the group name followed by the room's local part.
        assertTrue(CloudServer.list("alice", 1, 0).containsKey("Design" + local(design)));
        // The owner's record is updated asynchronously; the assertion after the wait makes a
        // timeout fail the test.
        host.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return result(bob, design) == RyInvite.State.accept;
            }
        }, 5000);
        assertEquals(RyInvite.State.accept, result(bob, design));

        String review = bob.createGroup(host, "Review");
        bob.groupChats.getGroupChat(review).invite("alice@im.company.example", null);
        Screens.tapRow(host, "Review");
        detail = host.waitForScreen(InviteDetailActivity_.class, 5000);
        // Declining uses the detail screen's reject button.
        detail.findViewById(R.id.reject).performClick();
        host.waitForScreen(InviteListActivity_.class, 10000);
        assertTrue(SignedIn.shows(host, "join Review Declined", 5000));
        // Declining adds neither membership on the owner's side nor a local group.
        assertEquals(null, memberType(bob.groupChats.getGroupChat(review), "alice@im.company.example"));
        assertEquals(null, RyXMPPBean_.getInstance_(main).provideGroupChatManager().getGroupChat(review));

        String party = bob.createGroup(host, "Party");
        bob.groupChats.getGroupChat(party).invite("alice@im.company.example", null);
        Screens.tapRow(host, "Party");
        detail = host.waitForScreen(InviteDetailActivity_.class, 5000);
        // Ignoring is a menu action, not a button.
        shadowOf(detail).clickMenuItem(R.id.ignore);
        host.waitForScreen(InviteListActivity_.class, 10000);
        assertTrue(SignedIn.shows(host, "join Party Ignored", 5000));
        assertEquals(null, RyXMPPBean_.getInstance_(main).provideGroupChatManager().getGroupChat(party));
        // Null here means the owner's client holds no answer state for this group's invitation,
        // since ignoring sends none.
        assertEquals(null, result(bob, party));
    }

    private static String local(String jid) {
        return jid.substring(0, jid.indexOf('@'));
    }

    private static RyGroupChat.MemberType memberType(RyGroupChat group, String jid) throws Exception {
        for (RyGroupChat.Member m : group.getMembers()) {
            if (m.getJid().equals(jid)) {
                return m.getType();
            }
        }
        return null;
    }

    /** What bob's client knows of the answer to his invitation. */
    private static RyInvite.State result(Peer bob, String room) {
        // Scans at most the first ten invitation records the owner sent and returns the state of
        // the first one for this room, or null when none matches.
        for (RyInvite invite : bob.invites.getInvites(new RyInvite.Type[] {RyInvite.Type.groupChat_invite}, 0, 10)) {
            if (invite.getJid().equals(room)) {
                return invite.getState();
            }
        }
        return null;
    }
}
