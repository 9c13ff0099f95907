/*
 * Builds one of each kind of group membership the signed-in client can have, then checks the
 * contacts tab's group list: the owned group comes before the joined one, discussions are on the
 * second tab, and a row opens its chat. The same list then serves the red envelope picker, and its
 * swipe delete is used both to leave a joined group and to dismiss an owned one. Each membership
 * is created twice, once over XMPP and once in the cloud folder client, because the list and the
 * cloud are checked separately. The row and delete helpers find a group's row by its visible name,
 * so the delete steps depend on the names staying unique on screen.
 */
package com.branoro.contacts;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import com.branoro.ConnectApplication;
import com.branoro.activity.ChatActivity_;
import com.branoro.activity.GroupAndDiscussionActivity_;
import com.branoro.activity.MainActivity_;
import com.branoro.activity.SignedIn;
import com.branoro.bean.GroupChatBean_;
import com.branoro.bean.RyConfigBean_;
import com.branoro.bean.RyXMPPBean;
import com.branoro.bean.RyXMPPBean_;
import com.branoro.connect.R;
import com.branoro.luckymoney.activity.ChooseContactsActivity_;
import com.branoro.luckymoney.model.LMType;
import com.branoro.rest.request.AddIMGroupUserRequest;
import com.branoro.rest.request.CreateIMGroupRequest;
import com.lannonix.unicorn.xmpp.interfaces.RyGroupChat;
import com.lannonix.unicorn.xmpp.interfaces.RyInvite;
import com.lannonix.unicorn.xmpp.interfaces.RyXMPPException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.Callable;

import standin.cloud.CloudServer;
import testhost.AndroidHost;
import testhost.Peer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The contacts tab's groups and discussions: alice's own group listed first, bob's group that she
 * joined after it, bob's discussion on the second tab; a row opens its chat. A red envelope picks
 * a group from the same list. Leaving bob's group takes her out of it and of its cloud folder;
 * dismissing her own ends it and its cloud folder.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h740dp")
public class GroupListTest {

    @Test
    public void groupsAndDiscussions() throws Exception {
        final AndroidHost host = AndroidHost.start();
        MainActivity_ main = SignedIn.main(host, "alice", "alice123");
        final Peer bob = Peer.login(host, "bob");
        // Cast to the application class to reach the cloud group client.
        ConnectApplication app = (ConnectApplication) host.app();
        final RyXMPPBean xmpp = RyXMPPBean_.getInstance_(main);
        // The single sign-on token from the stored configuration; the cloud requests below need
        // it.
        String token = RyConfigBean_.getInstance_(main).getConfiguration().getString("user_ssotoken");

        // alice's own group with its cloud folder, as the group creation makes them
        final String mine = GroupChatBean_.getInstance_(main).createGroupChat("Mine");
        app.getCloudImGroupClient().createIMGroup(new CreateIMGroupRequest(token, "Mine", local(mine)));
        // bob's group, whose invitation alice accepted (and its cloud folder)
        final String design = bob.createGroup(host, "Design");
        bob.groupChats.getGroupChat(design).invite("alice@im.company.example", null);
        // The invitation arrives asynchronously, so this waits for it before fetching it again to
        // accept it.
        host.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !xmpp.provideInviteManager().getInvites(new RyInvite.Type[] {RyInvite.Type.groupChat}, 0, 1).isEmpty();
            }
        }, 5000);
        xmpp.provideInviteManager().getInvites(new RyInvite.Type[] {RyInvite.Type.groupChat}, 0, 1).get(0).accept(true);
        // Accepting over XMPP leaves the cloud folder untouched, so the user is added to it here
        // as well.
        AddIMGroupUserRequest join = new AddIMGroupUserRequest(local(design), token);
        join.addUser("alice");
        app.getCloudImGroupClient().addIMGroupUser(join);
        // and bob's discussion with her
        bob.discussions.create(bob.features.getDiscussion(), "Lunch", new String[] {"alice@im.company.example"});
        host.settle(1000);

        SignedIn.tab(host, main, R.id.contact_rbtn);
        main.findViewById(R.id.container_contact).findViewById(R.id.group_layout).performClick();
        GroupAndDiscussionActivity_ groups = host.waitForScreen(GroupAndDiscussionActivity_.class, 5000);
        // "[1 people]" shows the owned group holds only its creator, while Design counts both
        // accounts.
        assertTrue(SignedIn.shows(host, "[Mine] [1 people]", 5000));
        // owned groups first, under their header, then the joined ones
        String list = host.screen();
        // host.screen() renders visible texts as bracketed tokens in screen order, so comparing
        // indexOf values checks the order of rows and headers.
        assertTrue(list, list.indexOf("[我创建的群]") < list.indexOf("[Design] [2 people]")
                && list.indexOf("[Mine] [1 people]") < list.indexOf("[我加入的群]") && list.contains("[我加入的群]"));
        groups.findViewById(R.id.tab2).performClick();
        assertTrue(SignedIn.shows(host, "[Lunch]", 5000));
        // The second tab lists discussions only, so the owned group is absent there.
        assertFalse(host.screen().contains("[Mine]"));
        Screens.tapRow(host, "Lunch");
        host.waitForScreen(ChatActivity_.class, 5000);
        assertTrue(host.screen(), host.screen().contains("[Lunch]"));
        host.current().finish();
        host.waitForScreen(GroupAndDiscussionActivity_.class, 5000);
        // Back to the groups tab, so the rows used by the later steps are visible.
        groups.findViewById(R.id.tab1).performClick();

        // a red envelope for a group: the same list hands the picked group back
        ChooseContactsActivity_.intent(main).type(LMType.Common).quantity(1).startForResult(7);
        ChooseContactsActivity_ lm = host.waitForScreen(ChooseContactsActivity_.class, 5000);
        lm.findViewById(R.id.group_layout).performClick();
        host.waitForScreen(GroupAndDiscussionActivity_.class, 5000);
        assertTrue(SignedIn.shows(host, "[Design]", 5000));
        host.clickText("Design");
        // Copied to a final local so the anonymous Callable can use it; the wait ends once the
        // list opened from the contacts tab is current again, which means both the picker's list
        // and the picker itself have closed.
        final GroupAndDiscussionActivity_ first = groups;
        host.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return host.current() == first;
            }
        }, 5000);
        assertTrue(lm.isFinishing());
        // The picker hands back the chosen group's room jid under the extra "jid".
        assertEquals(design, shadowOf(lm).getResultIntent().getStringExtra("jid"));

        // leaving bob's group
        delete(host, "Design", "Leave this group?");
        // Leaving is done in the background; the local manager drops the group once it has
        // finished.
        host.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return xmpp.provideGroupChatManager().getGroupChat(design) == null;
            }
        }, 5000);
        assertTrue(Screens.waitText(host, "Design", false, 5000));
        assertEquals(null, memberType(bob.groupChats.getGroupChat(design), "alice@im.company.example"));
        // Cloud folders are keyed by the group name followed by the room's local part, so
        // "abc@host" named Design gives "Designabc"; the owner keeps his copy.
        assertFalse(CloudServer.list("alice", 1, 0).containsKey("Design" + local(design)));
        assertTrue(CloudServer.list("bob", 1, 0).containsKey("Design" + local(design)));

        // dismissing her own
        delete(host, "Mine", "You own this group. Dismiss it?");
        assertTrue(Screens.waitText(host, "Mine", false, 5000));
        assertEquals(null, xmpp.provideGroupChatManager().getGroupChat(mine));
        // Once the group is dismissed, the server answers bob's info request with an
        // item-not-found error; if the call returns instead, the test fails.
        try {
            bob.groupChats.getGroupChatInfo(mine);
            fail("the group lives on");
        } catch (RyXMPPException gone) {
            assertEquals("item-not-found", gone.getCondition());
        }
        assertFalse(CloudServer.list("alice", 1, 0).containsKey("Mine" + local(mine)));
    }

    /** The group's row (its swipe layout). */
    private static View row(AndroidHost host, String name) {
        // Climbs from the name's text view through its parents to the enclosing swipe layout, so
        // the name must sit inside one.
        View row = host.findText(name);
        while (row.getId() != R.id.swipe) {
            row = (View) row.getParent();
        }
        return row;
    }

    /** The row's delete (behind its swipe), then OK in the question that follows. */
    private static void delete(AndroidHost host, String name, String question) {
        // Clicks the hidden delete view directly, with no swipe gesture, then gives the dialog
        // time to show.
        row(host, name).findViewById(R.id.del_layout).performClick();
        host.settle(500);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The exact message tells the two kinds of delete apart.
        assertEquals(question, shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the positive button started before the caller begins waiting.
        host.step();
    }

    private static String local(String jid) {
        // The part of a jid before '@'; it throws when there is no '@'.
        return jid.substring(0, jid.indexOf('@'));
    }

    private static RyGroupChat.MemberType memberType(RyGroupChat group, String jid) throws Exception {
        // Exact match on jid; null means the jid is not among the members.
        for (RyGroupChat.Member m : group.getMembers()) {
            if (m.getJid().equals(jid)) {
                return m.getType();
            }
        }
        return null;
    }
}
