package com.branoro.contacts;

import android.widget.EditText;

import com.branoro.activity.ChatActivity_;
import com.branoro.activity.ContactChooserActivity_;
import com.branoro.activity.CreateGroupActivity_;
import com.branoro.activity.CreateSuccessActivity_;
import com.branoro.activity.MainActivity_;
import com.branoro.activity.SignedIn;
import com.branoro.activity.WriteGroupNameActivity_;
import com.branoro.connect.R;
import com.lannonix.unicorn.xmpp.interfaces.RyGroupChat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.HashMap;
import java.util.Map;

import standin.cloud.CloudServer;
import testhost.AndroidHost;
import testhost.Peer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * A group made from the message tab's menu: create group, by contacts, a colleague from the
 * organisation tree, a name of 2 to 10 characters, one more colleague invited on the last step;
 * done creates the group chat (alice owns it), adds the two over the group service, makes the
 * group's folder on the cloud disk for them and opens the chat.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Screens.PHONE)
public class CreateGroupTest {

    @Test
    public void groupWithColleagues() throws Exception {
        AndroidHost host = AndroidHost.start();
        MainActivity_ main = SignedIn.main(host, "alice", "alice123");
        Peer bob = Peer.login(host, "bob");

        main.findViewById(R.id.container_message).findViewById(R.id.mc_common_title_right_ibtn).performClick();
        main.findViewById(R.id.department_create_discuss).performClick();
        CreateGroupActivity_ create = host.waitForScreen(CreateGroupActivity_.class, 5000);
        create.findViewById(R.id.group_by_contact).performClick();
        ContactChooserActivity_ chooser = host.waitForScreen(ContactChooserActivity_.class, 5000);
        chooser.findViewById(R.id.contact_organization).performClick();
        Screens.tapRow(host, "Research");
        Screens.tapRow(host, "Bob Li");
        chooser.findViewById(R.id.ok).performClick();

        WriteGroupNameActivity_ write = host.waitForScreen(WriteGroupNameActivity_.class, 5000);
        EditText name = (EditText) write.findViewById(R.id.et_write_group_name);
        name.setText("P");
        assertFalse(write.findViewById(R.id.group_next).isEnabled());
        name.setText("Project Alpha");
        assertFalse(write.findViewById(R.id.group_next).isEnabled());
        name.setText("Project");
        assertTrue(write.findViewById(R.id.group_next).isEnabled());
        write.findViewById(R.id.group_next).performClick();

        CreateSuccessActivity_ success = host.waitForScreen(CreateSuccessActivity_.class, 5000);
        assertTrue(host.screen(), host.screen().contains("[Project] [Colleagues invited: 1.]"));
        success.findViewById(R.id.invite_colleague).performClick();
        chooser = host.waitForScreen(ContactChooserActivity_.class, 5000);
        chooser.findViewById(R.id.contact_organization).performClick();
        Screens.tapRow(host, "Sales");
        Screens.tapRow(host, "Dave Zhou");
        chooser.findViewById(R.id.ok).performClick();
        host.waitForScreen(CreateSuccessActivity_.class, 5000);
        assertTrue(host.screen(), host.screen().contains("[Colleagues invited: 2.]"));

        success.findViewById(R.id.complete).performClick();
        host.waitForScreen(ChatActivity_.class, 20000);
        assertTrue(SignedIn.toast(host, "Group created", 1000));
        assertTrue(host.screen(), host.screen().contains("[Project]"));
        assertTrue(create.isFinishing() && write.isFinishing() && success.isFinishing());

        // bob is a member of alice's group, on the chat server and on the cloud disk (dave too)
        host.settle(1000);
        bob.groupChats.refresh(bob.features.getGroupChat());
        RyGroupChat group = bob.groupChats.getGroupChats().iterator().next();
        assertEquals("Project", group.getName());
        Map<String, RyGroupChat.MemberType> members = new HashMap<String, RyGroupChat.MemberType>();
        for (RyGroupChat.Member m : group.getMembers()) {
            members.put(m.getJid(), m.getType());
        }
        assertEquals(RyGroupChat.MemberType.owner, members.get("alice@im.company.example"));
        assertEquals(RyGroupChat.MemberType.member, members.get("bob@im.company.example"));
        assertEquals(RyGroupChat.MemberType.member, members.get("dave@im.company.example"));
        assertEquals(3, members.size());
        // the company's shared cloud group (gid 1) holds the group's folder, for its members only
        String folder = "Project" + group.getJid().substring(0, group.getJid().indexOf('@'));
        assertTrue(CloudServer.list("bob", 1, 0).containsKey(folder));
        assertTrue(CloudServer.list("dave", 1, 0).containsKey(folder));
        assertFalse(CloudServer.list("carol", 1, 0).containsKey(folder));
    }
}
