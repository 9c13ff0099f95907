package com.branoro.chat;

import android.content.Intent;
import android.widget.EditText;

import com.branoro.activity.ChatActivity_;
import com.branoro.activity.InviteListActivity_;
import com.branoro.activity.MainActivity_;
import com.branoro.activity.MessageSearchActivity_;
import com.branoro.activity.ServiceChatActivity_;
import com.branoro.activity.SignedIn;
import com.branoro.connect.R;
import com.lannonix.unicorn.xmpp.interfaces.RyGroupChat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.xmpp.XmppServer;
import testhost.AndroidHost;
import testhost.Peer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Where the messages tab leads: its menu's entries (new chat, new discussion, phone conference,
 * new task, add contact, scan), a service number's row to its chat, the invitations' row to their
 * list, and the search bar to a conversation found by name.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h740dp")
public class SessionRoutesTest {

    @Test
    public void menuRowsAndSearch() throws Exception {
        AndroidHost host = AndroidHost.start();
        MainActivity_ main = Chats.signIn(host, "alice", "alice123");

        Intent chat = menu(host, main, R.id.create_chat);
        assertTrue(chat.getBooleanExtra("isCreateSession", false));
        Intent discussion = menu(host, main, R.id.create_discuss);
        assertTrue(discussion.getBooleanExtra("isChoonse", false));
        Intent conference = menu(host, main, R.id.phone);
        assertTrue(conference.getBooleanExtra("isCall", false));
        Intent task = menu(host, main, R.id.new_task);
        assertEquals("com.branoro.msd.taskManagerNew", task.getStringExtra("identifier"));
        Intent contact = menu(host, main, R.id.add_contact_layout);
        assertEquals("com.branoro.connect.ContactChooserActivity", contact.getAction());
        Intent scan = menu(host, main, R.id.add_scan_layout);
        assertEquals("com.branoro.connect.CaptureActivity", scan.getAction());

        // a service number's push: its row opens its chat
        XmppServer.push("ser_no_1@im.company.example", "alice", "chat", "New article");
        assertTrue(host.screen(), SignedIn.shows(host, "Company News", 10000));
        host.clickText("Company News");
        assertEquals("1", host.waitForScreen(ServiceChatActivity_.class, 5000).getIntent().getStringExtra("sid"));
        host.current().finish();
        host.waitForScreen(MainActivity_.class, 5000);

        // bob's invitation to a group: the invitations' row opens their list
        Peer bob = Peer.login(host, "bob");
        String room = System.currentTimeMillis() + "@groupchat.im.company.example";
        bob.groupChats.create(room, "Design", RyGroupChat.GroupChatType.allowAnyone);
        bob.groupChats.getGroupChat(room).invite("alice@im.company.example", "join us");
        assertTrue(host.screen(), SignedIn.shows(host, "Invitations", 10000));
        host.clickText("Invitations");
        host.waitForScreen(InviteListActivity_.class, 5000);
        assertTrue(host.screen(), SignedIn.shows(host, "Bob Li", 5000));
        host.current().finish();
        host.waitForScreen(MainActivity_.class, 5000);

        // the search bar finds the conversation with bob by his name
        bob.say("alice@im.company.example", "hello alice");
        assertTrue(Chats.rowShows(host, "hello alice", "Bob Li", 30000));
        host.clickText("Search");
        MessageSearchActivity_ search = host.waitForScreen(MessageSearchActivity_.class, 5000);
        // the names searched are gathered in the background when the screen opens
        host.settle(300);
        ((EditText) search.findViewById(R.id.search)).setText("Bob");
        Chats.tapRow(host, "Bob Li");
        assertEquals("bob@im.company.example", host.waitForScreen(ChatActivity_.class, 5000).getIntent().getStringExtra("jid"));
    }

    /** Opens the title button's menu, taps an entry, and takes the screen it starts (without showing it). */
    private static Intent menu(AndroidHost host, MainActivity_ main, int entry) {
        main.findViewById(R.id.mc_common_title_right_ibtn).performClick();
        main.findViewById(entry).performClick();
        Intent started = shadowOf(host.app()).getNextStartedActivity();
        if (started == null) {
            throw new AssertionError("the menu entry started nothing");
        }
        return started;
    }
}
