package com.branoro.chat;

import android.widget.CompoundButton;

import com.afollestad.materialdialogs.DialogAction;
import com.branoro.activity.ChatActivity_;
import com.branoro.activity.ChatSettingActivity_;
import com.branoro.activity.ContactChooserActivity_;
import com.branoro.activity.DiscussionCallActivity_;
import com.branoro.activity.MainActivity_;
import com.branoro.activity.SignedIn;
import com.branoro.bean.RyXMPPBean_;
import com.branoro.bean.SettingBean_;
import com.branoro.connect.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.concurrent.Callable;

import testhost.AndroidHost;
import testhost.Peer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The chat settings: from a chat with bob, "add" makes a discussion of alice, bob and the picked
 * colleague; in the discussion's settings the member strip shows the three, do-not-disturb is
 * kept, clearing the history empties the chat, and quitting leaves the discussion. A call in the
 * discussion picks its members and tells the discussion.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h740dp")
public class ChatSettingTest {

    @Test
    public void addMembersDoNotDisturbClearQuit() throws Exception {
        final AndroidHost host = AndroidHost.start();
        Chats.signIn(host, "alice", "alice123");
        Chats.organisation(host);
        Peer bob = Peer.login(host, "bob");
        bob.say("alice@im.company.example", "hello alice");
        assertTrue(Chats.rowShows(host, "hello alice", "Bob Li", 30000));
        host.clickText("hello alice");
        ChatActivity_ chat = host.waitForScreen(ChatActivity_.class, 5000);
        shadowOf(chat).clickMenuItem(R.id.action_setting);
        ChatSettingActivity_ setting = host.waitForScreen(ChatSettingActivity_.class, 5000);
        assertTrue(host.screen(), SignedIn.shows(host, "Bob Li", 5000));
        // bob made a contact: the add button goes and stays away
        host.clickText("Add to contacts");
        host.settle(2000);
        assertFalse(host.screen(), host.screen().contains("[Add to contacts]"));

        host.clickText("Add member");
        ContactChooserActivity_ chooser = host.waitForScreen(ContactChooserActivity_.class, 5000);
        chooser.findViewById(R.id.contact_organization).performClick();
        host.step();
        Chats.tapRow(host, "Sales");
        Chats.tapRow(host, "Dave Zhou");
        chooser.findViewById(R.id.ok).performClick();
        final ChatActivity_ discussion = host.waitForScreen(ChatActivity_.class, 15000);
        assertTrue(host.screen(), SignedIn.shows(host, "Alice Chen,Bob Li,Dave Zhou", 5000));
        // the one chat screen (singleTask) turned to the new discussion
        final String jid = RyXMPPBean_.getInstance_(host.app()).provideDiscussionManager().getDiscussions().iterator().next().getJid();
        ((android.widget.EditText) discussion.findViewById(R.id.edit_input_text)).setText("hello all");
        discussion.findViewById(R.id.button_send).performClick();
        assertTrue(SignedIn.shows(host, "hello all", 5000));
        // a call in the discussion: pick bob, and the discussion hears of it
        discussion.findViewById(R.id.button_add).performClick();
        host.settle(400);
        discussion.findViewById(R.id.select_phone).performClick();
        DiscussionCallActivity_ call = host.waitForScreen(DiscussionCallActivity_.class, 5000);
        assertTrue(host.screen(), SignedIn.shows(host, "Bob Li", 5000));
        host.clickText("Bob Li");
        call.findViewById(R.id.ok).performClick();
        host.waitForScreen(ChatActivity_.class, 5000);
        assertTrue(host.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return Chats.isCall(bob.lastIn(jid));
            }
        }, 30000));

        shadowOf(discussion).clickMenuItem(R.id.action_setting);
        setting = host.waitForScreen(ChatSettingActivity_.class, 5000);
        assertTrue(host.screen(), SignedIn.shows(host, "3 people", 5000));
        assertTrue(host.screen().contains("[Bob Li]") && host.screen().contains("[Dave Zhou]"));
        // do not disturb is kept for this chat
        ((CompoundButton) setting.findViewById(R.id.switch_chat_setting_no_disturb)).setChecked(true);
        assertTrue(SettingBean_.getInstance_(host.app()).isDisturb(jid));
        // clearing the history empties the open chat
        host.clickText("Clear chat history");
        SignedIn.answer(host, DialogAction.POSITIVE);
        assertTrue(SignedIn.toast(host, host.app().getString(com.branoro.core.R.string.chat_setting_finish_delete), 5000));
        assertEquals(0, RyXMPPBean_.getInstance_(host.app()).provideMessageManager().getCount(jid));
        // quitting leaves the discussion: its chat and row go
        host.clickText("Leave the discussion");
        SignedIn.answer(host, DialogAction.POSITIVE);
        // the discussion's chat closes too
        host.waitForScreen(MainActivity_.class, 30000);
        assertTrue(host.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return RyXMPPBean_.getInstance_(host.app()).provideDiscussionManager().getDiscussion(jid) == null
                        && !host.screen().contains("Alice Chen,Bob Li,Dave Zhou");
            }
        }, 30000));
    }
}
