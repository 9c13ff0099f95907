/*
 * Runs one long test on a group named "Project" that alice owns with bob as its other member; bob
 * is a separate Peer login, so his side can be checked directly. The settings screen is opened
 * from the chat's options menu. Each entry screen is checked by its "jid" extra, which must equal
 * the room id, and is then closed with back() so the next entry starts from the settings again.
 * Adding a member goes through the contact chooser's organisation tree. The dismissal is checked
 * from both bob's group list and alice's chat list.
 */
package com.branoro.chat;

import com.afollestad.materialdialogs.DialogAction;
import com.branoro.activity.ChatActivity_;
import com.branoro.activity.ChatSettingActivity_;
import com.branoro.activity.ContactChooserActivity_;
import com.branoro.activity.GroupChatDesc_;
import com.branoro.activity.GroupQrCodeActivity_;
import com.branoro.activity.MainActivity_;
import com.branoro.cloud.android.activity.OpenPublicNetdiskActivity_;
import com.branoro.activity.SignedIn;
import com.branoro.activity.VCardActivity_;
import com.branoro.connect.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.concurrent.Callable;

import testhost.AndroidHost;
import testhost.Peer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The settings of a group that alice owns: its entries lead to the group's QR code, description
 * and cloud folder; a member added there joins the group through the group service
 * (GroupRestClient.addMember); dismissing the group ends it for every member.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h740dp")
public class ChatGroupSettingTest {

    @Test
    public void entriesAddMemberDismiss() throws Exception {
        final AndroidHost host = AndroidHost.start();
        Chats.signIn(host, "alice", "alice123");
        Chats.organisation(host);
        final Peer bob = Peer.login(host, "bob");
        final String room = Chats.projectWithBob(host, bob);
        host.clickText("Project");
        ChatActivity_ chat = host.waitForScreen(ChatActivity_.class, 5000);
        // The settings screen is reached only through the chat's menu item, which is clicked
        // through the activity's Robolectric shadow.
        shadowOf(chat).clickMenuItem(R.id.action_setting);
        host.waitForScreen(ChatSettingActivity_.class, 5000);
        // "2 people" counts alice and bob. host.screen() is passed as the assertion message, so a
        // failure prints what the screen held.
        assertTrue(host.screen(), SignedIn.shows(host, "2 people", 5000));
        assertTrue(host.screen(), SignedIn.shows(host, "Dismiss group", 5000));
        // a member in the strip opens his card
        host.clickText("Bob Li");
        // The card screen is identified by the member's jid in its "jid" extra.
        assertEquals("bob@im.company.example", host.waitForScreen(VCardActivity_.class, 5000).getIntent().getStringExtra("jid"));
        // Bob's mobile number gets a longer 10 s wait than the labels above.
        assertTrue(host.screen(), SignedIn.shows(host, "[13800000002]", 10000));
        back(host);

        host.clickText("QR code");
        assertEquals(room, host.waitForScreen(GroupQrCodeActivity_.class, 5000).getIntent().getStringExtra("jid"));
        back(host);
        host.clickText("Group description");
        assertEquals(room, host.waitForScreen(GroupChatDesc_.class, 5000).getIntent().getStringExtra("jid"));
        back(host);
        // the group has no cloud folder yet: the screen that offers one
        host.clickText("Group files");
        assertEquals(room, host.waitForScreen(OpenPublicNetdiskActivity_.class, 5000).getIntent().getStringExtra("jid"));
        back(host);

        host.clickText("Add member");
        ContactChooserActivity_ chooser = host.waitForScreen(ContactChooserActivity_.class, 5000);
        // The chooser is switched to its organisation view; step() lets that list render before
        // rows are tapped, first the "Sales" department and then Dave inside it.
        chooser.findViewById(R.id.contact_organization).performClick();
        host.step();
        Chats.tapRow(host, "Sales");
        Chats.tapRow(host, "Dave Zhou");
        chooser.findViewById(R.id.ok).performClick();
        host.waitForScreen(ChatSettingActivity_.class, 5000);
        // The count rises from 2 to 3 only after the add goes through, so it is polled for up to
        // 10 s; Dave's name must then be on the same screen.
        assertTrue(host.screen(), SignedIn.shows(host, "3 people", 10000));
        assertTrue(host.screen().contains("[Dave Zhou]"));

        host.clickText("Dismiss group");
        // The positive answer confirms the dismissal, and the app falls back to the main screen.
        SignedIn.answer(host, DialogAction.POSITIVE);
        host.waitForScreen(MainActivity_.class, 10000);
        assertTrue(host.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // Bob's list of group chats is refreshed on every poll. The check passes only once
                // the room is gone for bob and alice's screen no longer lists "Project"; it is
                // retried for up to 30 s.
                bob.groupChats.refresh("groupchat.im.company.example");
                return bob.groupChats.getGroupChat(room) == null && !host.screen().contains("[Project]");
            }
        }, 30000));
    }

    /**
     * Finishes whatever screen is on top and waits for the settings screen, so it only works when
     * the settings screen opened that top screen.
     */
    private static void back(AndroidHost host) {
        host.current().finish();
        host.waitForScreen(ChatSettingActivity_.class, 5000);
    }
}
