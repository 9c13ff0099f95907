/*
 * Signs in as a member of a discussion the peer created. The test reaches the chat settings from
 * the contacts tab's discussion list, lists the members, renames the discussion, and leaves it
 * from its join screen. lunch is the peer's handle on the same discussion, so reading its subject
 * and members proves the server carried each change.
 */
package com.branoro.contacts;

import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.branoro.activity.ChangeDisscussGroupNameActivity_;
import com.branoro.activity.ChatActivity_;
import com.branoro.activity.ChatSettingActivity_;
import com.branoro.activity.CommonSearchActivity_;
import com.branoro.activity.DiscussionJoinActivity_;
import com.branoro.activity.DiscussionMemberActivity_;
import com.branoro.activity.GroupAndDiscussionActivity_;
import com.branoro.activity.MainActivity_;
import com.branoro.activity.SignedIn;
import com.branoro.activity.VCardActivity_;
import com.branoro.connect.R;
import com.branoro.helper.ConnectIntentBuilder;
import com.lannonix.unicorn.xmpp.interfaces.RyDiscussion;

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
 * A discussion's screens, for a member: its members (a member opens his card), a new subject
 * that every member gets, and the discussion's join screen (as a scanned code opens it), where a
 * member leaves it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Screens.PHONE)
public class DiscussionScreensTest {

    @Test
    public void membersSubjectLeave() throws Exception {
        final AndroidHost host = AndroidHost.start();
        MainActivity_ main = SignedIn.main(host, "alice", "alice123");
        Peer bob = Peer.login(host, "bob");
        // The peer is in the discussion as its creator, and the two listed users are added as
        // members.
        String jid = bob.discussions.create(bob.features.getDiscussion(), "Lunch",
                new String[] {"alice@im.company.example", "dave@im.company.example"});
        final RyDiscussion lunch = bob.discussions.getDiscussion(jid);
        host.settle(1000);

        SignedIn.tab(host, main, R.id.contact_rbtn);
        main.findViewById(R.id.container_contact).findViewById(R.id.group_layout).performClick();
        GroupAndDiscussionActivity_ groups = host.waitForScreen(GroupAndDiscussionActivity_.class, 5000);
        // tab2 switches the group screen to its discussions list.
        groups.findViewById(R.id.tab2).performClick();
        Screens.tapRow(host, "Lunch");
        ChatActivity_ chat = host.waitForScreen(ChatActivity_.class, 5000);
        // The Robolectric shadow clicks the chat's settings menu item directly, with no menu
        // opened.
        shadowOf(chat).clickMenuItem(R.id.action_setting);
        ChatSettingActivity_ settings = host.waitForScreen(ChatSettingActivity_.class, 5000);

        settings.findViewById(R.id.chat_setting_member).performClick();
        host.waitForScreen(DiscussionMemberActivity_.class, 5000);
        assertTrue(SignedIn.shows(host, "[Dave Zhou]", 5000));
        String list = host.screen();
        // The member list is in the order Alice Chen, Bob Li, Dave Zhou.
        assertTrue(list, list.indexOf("[Alice Chen]") < list.indexOf("[Bob Li]")
                && list.indexOf("[Bob Li]") < list.indexOf("[Dave Zhou]"));
        Screens.tapRow(host, "Dave Zhou");
        VCardActivity_ card = host.waitForScreen(VCardActivity_.class, 5000);
        assertEquals("dave@im.company.example", card.getIntent().getStringExtra("jid"));
        card.finish();
        host.waitForScreen(DiscussionMemberActivity_.class, 5000);
        // Equal first and last positions mean Search appears only once, so the click opens that
        // one.
        assertEquals(host.screen(), host.screen().indexOf("[Search]"), host.screen().lastIndexOf("[Search]"));
        host.clickText("Search");
        // Each finish closes one screen, returning through the member list to the settings.
        host.waitForScreen(CommonSearchActivity_.class, 5000).finish();
        host.waitForScreen(DiscussionMemberActivity_.class, 5000).finish();
        host.waitForScreen(ChatSettingActivity_.class, 5000);

        settings.findViewById(R.id.view_chat_setting_name).performClick();
        ChangeDisscussGroupNameActivity_ rename = host.waitForScreen(ChangeDisscussGroupNameActivity_.class, 5000);
        EditText subject = (EditText) rename.findViewById(R.id.group_name);
        assertEquals("Lunch", subject.getText().toString());
        // The counter shows characters left. Lunch has 5 characters and leaves 25, so the limit is
        // 30. Team lunch, with 10 characters, leaves 20.
        assertEquals("25", ((TextView) rename.findViewById(R.id.word_number)).getText().toString());
        subject.setText("Team lunch");
        assertEquals("20", ((TextView) rename.findViewById(R.id.word_number)).getText().toString());
        shadowOf(rename).clickMenuItem(R.id.menu_finish);
        assertTrue(SignedIn.toast(host, "Changed.", 5000));
        host.waitForScreen(ChatSettingActivity_.class, 5000);
        // The rename reaches the peer asynchronously, so the test polls his copy of the subject
        // instead of checking it at once.
        host.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "Team lunch".equals(lunch.getSubject());
            }
        }, 5000);
        assertEquals("Team lunch", lunch.getSubject());

        // This builds the intent a scanned discussion code opens, and starts it from the settings
        // screen.
        settings.startActivity(ConnectIntentBuilder.buildDiscussionJoin(jid));
        DiscussionJoinActivity_ join = host.waitForScreen(DiscussionJoinActivity_.class, 5000);
        // The user is already a member, so the screen offers Leave and shows the new subject.
        assertTrue(host.screen(), host.screen().contains("[Team lunch]") && host.screen().contains("[Leave the discussion]"));
        join.findViewById(R.id.join_or_quit).performClick();
        // Leaving waits for a confirmation dialog, and the positive answer finishes the join
        // screen.
        SignedIn.answer(host, DialogAction.POSITIVE);
        assertTrue(join.isFinishing());
        // The peer logs in again to refresh his member list. The user who left must be gone from
        // it, and the third member must still be there.
        lunch.login();
        assertFalse(lunch.getMembers().contains("alice@im.company.example"));
        assertTrue(lunch.getMembers().contains("dave@im.company.example"));
    }
}
