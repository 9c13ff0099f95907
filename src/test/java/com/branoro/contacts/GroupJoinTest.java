/*
 * Drives the group join screen end to end: a second account creates three groups with different
 * join types, the signed-in client opens each one through the scan helper, and the button's label,
 * its enabled state and what a click does are checked against membership as both clients see it.
 * The scan helper starts the join screen with the room jid and its local part as the name, then
 * waits for it and lets it settle, so every check reads a loaded screen. The owner's member list
 * is read through memberType, and pending applications through applications.
 */
package com.branoro.contacts;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import com.afollestad.materialdialogs.DialogAction;
import com.branoro.activity.GroupJoinActivity_;
import com.branoro.activity.MainActivity_;
import com.branoro.activity.SignedIn;
import com.branoro.bean.RyXMPPBean_;
import com.branoro.connect.R;
import com.branoro.helper.IntentBuilder;
import com.lannonix.unicorn.xmpp.interfaces.RyGroupChat;
import com.lannonix.unicorn.xmpp.interfaces.RyGroupChatManager;
import com.lannonix.unicorn.xmpp.interfaces.RyInvite;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;
import java.util.concurrent.Callable;

import testhost.AndroidHost;
import testhost.Peer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * A group's join screen, opened with the group's jid and name as a scanned group QR code opens
 * it: an open group is joined at once; a group that confirms members takes an application with a
 * reason, which its owner approves; a group of one's own offers to leave it; one that takes no
 * applications can't be asked.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Screens.PHONE)
public class GroupJoinTest {

    @Test
    public void joinApplyLeave() throws Exception {
        final AndroidHost host = AndroidHost.start();
        final MainActivity_ main = SignedIn.main(host, "alice", "alice123");
        final Peer bob = Peer.login(host, "bob");
        // The signed-in client's own group manager; a group only appears here once that client has
        // actually entered it.
        final RyGroupChatManager groups = RyXMPPBean_.getInstance_(main).provideGroupChatManager();
        String open = bob.createGroup(host, "Open", RyGroupChat.GroupChatType.allowAnyone);
        final String confirm = bob.createGroup(host, "Confirm", RyGroupChat.GroupChatType.joinByConfirm);
        String closed = bob.createGroup(host, "Closed", RyGroupChat.GroupChatType.disableAnyone);

        GroupJoinActivity_ join = scan(host, main, open);
        // An open group offers joining and already lists its members before the user is one.
        assertEquals("Join the group", text(join, R.id.quit_or_apply));
        assertTrue(host.screen(), host.screen().contains("[Group members]"));
        join.findViewById(R.id.quit_or_apply).performClick();
        // Joining an open group needs no confirmation: the click returns to the main screen, and
        // the owner's side then lists the user as a plain member.
        host.waitForScreen(MainActivity_.class, 5000);
        assertEquals("Open", groups.getGroupChat(open).getName());
        assertEquals(RyGroupChat.MemberType.member, memberType(bob.groupChats.getGroupChat(open), "alice@im.company.example"));

        join = scan(host, main, confirm);
        join.findViewById(R.id.quit_or_apply).performClick();
        // Runs pending UI work so the reason dialog exists before the latest dialog is fetched.
        host.step();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's field has no id used here, so findEdit takes the first EditText in its view
        // tree.
        findEdit(ask.getWindow().getDecorView()).setText("I design too");
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.waitForScreen(MainActivity_.class, 5000);
        // Applying is not joining: the group stays absent locally until the owner answers.
        assertEquals(null, groups.getGroupChat(confirm));
        // bob, the owner, is asked and lets her in
        host.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !applications(bob).isEmpty();
            }
        }, 5000);
        // Only one application is pending at this point, so the first register-type invite is this
        // user's.
        RyInvite application = applications(bob).get(0);
        assertEquals("alice@im.company.example", application.getExtraJid());
        application.accept(true);
        // accept(true) updates the owner's member list at once, so no wait is needed before this
        // check.
        assertEquals(RyGroupChat.MemberType.member, memberType(bob.groupChats.getGroupChat(confirm), "alice@im.company.example"));
        // and alice's client, told of it, enters the group
        assertTrue(host.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return groups.getGroupChat(confirm) != null && groups.getGroupChat(confirm).isOnline();
            }
        }, 10000));

        join = scan(host, main, closed);
        // A group that takes no one leaves the button disabled, so the screen is closed with
        // finish instead.
        assertFalse(join.findViewById(R.id.quit_or_apply).isEnabled());
        join.finish();
        host.waitForScreen(MainActivity_.class, 5000);
        // a member of a group that takes no one may still leave it
        final String mine = System.currentTimeMillis() + "@" + RyXMPPBean_.getInstance_(main).provideFeatureManager().getGroupChat();
        // Created with the closed type, to show that being a member outweighs the group's join
        // type on the join screen.
        groups.create(mine, "Mine", RyGroupChat.GroupChatType.disableAnyone);
        assertTrue(host.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return groups.getGroupChat(mine) != null;
            }
        }, 10000));
        join = scan(host, main, mine);
        // For a member, the same button reads as leaving and stays enabled whatever the group's
        // type.
        assertEquals("Leave the group", text(join, R.id.quit_or_apply));
        assertTrue(join.findViewById(R.id.quit_or_apply).isEnabled());
        join.finish();
        host.waitForScreen(MainActivity_.class, 5000);

        join = scan(host, main, open);
        assertEquals("Leave the group", text(join, R.id.quit_or_apply));
        join.findViewById(R.id.quit_or_apply).performClick();
        // Leaving asks for confirmation first; SignedIn.answer presses the positive action of that
        // dialog.
        SignedIn.answer(host, DialogAction.POSITIVE);
        host.waitForScreen(MainActivity_.class, 5000);
        // A null member type means the user no longer appears in the owner's member list at all.
        assertEquals(null, memberType(bob.groupChats.getGroupChat(open), "alice@im.company.example"));
    }

    /** What the scanner opens for a group's QR code (its jid and name). */
    private static GroupJoinActivity_ scan(AndroidHost host, MainActivity_ main, String room) {
        // The name passed is the text before '@', so "design@host" opens with the name "design"; a
        // jid without '@' makes substring throw.
        main.startActivity(IntentBuilder.buildGroupJoin(room, room.substring(0, room.indexOf('@'))));
        GroupJoinActivity_ join = host.waitForScreen(GroupJoinActivity_.class, 5000);
        // Gives the screen's asynchronous loads time to finish before the caller reads labels or
        // members.
        host.settle(1000);
        return join;
    }

    /**
     * Depth-first search in child order; it returns the first EditText found, or null when the
     * tree has none.
     */
    private static EditText findEdit(android.view.View v) {
        if (v instanceof EditText) {
            return (EditText) v;
        }
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                EditText e = findEdit(((android.view.ViewGroup) v).getChildAt(i));
                if (e != null) {
                    return e;
                }
            }
        }
        return null;
    }

    private static String text(android.app.Activity a, int id) {
        // String.valueOf turns a null text into "null" rather than throwing.
        return String.valueOf(((android.widget.TextView) a.findViewById(id)).getText());
    }

    private static List<RyInvite> applications(Peer owner) {
        // Only register-type invites (applications to join a group), from offset 0 and at most
        // ten.
        return owner.invites.getInvites(new RyInvite.Type[] {RyInvite.Type.groupChat_register}, 0, 10);
    }

    /**
     * Returns the type of the first member whose jid matches exactly, or null when the jid is not
     * listed; the tests assert that null to show someone has left.
     */
    private static RyGroupChat.MemberType memberType(RyGroupChat group, String jid) throws Exception {
        for (RyGroupChat.Member m : group.getMembers()) {
            if (m.getJid().equals(jid)) {
                return m.getType();
            }
        }
        return null;
    }
}
