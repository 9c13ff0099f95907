/*
 * Sets up an owned group with two more members, then walks through the screens reached from the
 * group chat's settings: the member list with its order and a member's card, the description
 * editor and how the other members see the saved text, and the group QR code image, which is
 * decoded and compared with a vCard. The settings activity stays open underneath throughout, and
 * each sub-screen is closed back to it before the next one is opened.
 */
package com.branoro.contacts;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.branoro.ConnectApplication;
import com.branoro.activity.ChatActivity_;
import com.branoro.activity.ChatSettingActivity_;
import com.branoro.activity.GroupAndDiscussionActivity_;
import com.branoro.activity.GroupChatDesc_;
import com.branoro.activity.GroupMemberActivity_;
import com.branoro.activity.GroupQrCodeActivity_;
import com.branoro.activity.MainActivity_;
import com.branoro.activity.SignedIn;
import com.branoro.activity.VCardActivity_;
import com.branoro.bean.GroupChatBean_;
import com.branoro.bean.RyConfigBean_;
import com.branoro.connect.R;
import com.branoro.rest.request.AddMemberRequest;
import com.branoro.rest.request.Member;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import testhost.AndroidHost;
import testhost.Peer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A group's screens behind its chat settings, for its owner: the members (owner first, then by
 * name; a member opens his card), the description (the owner edits it, the members get it) and
 * the group's QR code (a card with the group's name and jid, as the scanner reads it).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Screens.PHONE)
public class GroupScreensTest {

    @Test
    public void membersDescriptionQrCode() throws Exception {
        AndroidHost host = AndroidHost.start();
        MainActivity_ main = SignedIn.main(host, "alice", "alice123");
        Peer bob = Peer.login(host, "bob");
        // alice's group with carol and bob, as the group creation makes it
        String room = GroupChatBean_.getInstance_(main).createGroupChat("Project");
        AddMemberRequest add = new AddMemberRequest();
        // The room jid is split at '@': "p@s" sends group "p" and server "s".
        add.setGroup(room.substring(0, room.indexOf('@')));
        add.setServer(room.substring(room.indexOf('@') + 1));
        List<Member> members = new ArrayList<Member>();
        for (String jid : new String[] {"carol@im.company.example", "bob@im.company.example"}) {
            Member m = new Member();
            m.setJid(jid);
            // Each added jid gets the plain "member" affiliation, so the signed-in user stays the
            // only owner.
            m.setAffiliation("member");
            members.add(m);
        }
        add.setMembers(members);
        ((ConnectApplication) host.app()).getGroupRestClient().addMember(
                RyConfigBean_.getInstance_(main).getConfiguration().getString("user_sessionkey"), add);

        SignedIn.tab(host, main, R.id.contact_rbtn);
        main.findViewById(R.id.container_contact).findViewById(R.id.group_layout).performClick();
        host.waitForScreen(GroupAndDiscussionActivity_.class, 5000);
        Screens.waitText(host, "Project", true, 5000);
        View row = host.findText("Project");
        // Climbs to the row's swipe layout, then clicks the item view inside it to open the chat.
        while (row.getId() != R.id.swipe) {
            row = (View) row.getParent();
        }
        row.findViewById(R.id.rl_group_item).performClick();
        ChatActivity_ chat = host.waitForScreen(ChatActivity_.class, 5000);
        // The settings screen opens from the chat's options menu.
        shadowOf(chat).clickMenuItem(R.id.action_setting);
        ChatSettingActivity_ settings = host.waitForScreen(ChatSettingActivity_.class, 5000);
        // Lets the settings screen load the group before its entries are clicked.
        host.settle(1000);

        settings.findViewById(R.id.chat_setting_member).performClick();
        host.waitForScreen(GroupMemberActivity_.class, 5000);
        Screens.waitText(host, "Carol Wang", true, 5000);
        String list = host.screen();
        // The owner comes first, then the others by display name; the wait above ensures the last
        // one has loaded.
        assertTrue(list, list.indexOf("[Alice Chen]") < list.indexOf("[Bob Li]")
                && list.indexOf("[Bob Li]") < list.indexOf("[Carol Wang]"));
        Screens.tapRow(host, "Bob Li");
        VCardActivity_ card = host.waitForScreen(VCardActivity_.class, 5000);
        // A member's card is opened with that member's jid under the "jid" extra.
        assertEquals("bob@im.company.example", card.getIntent().getStringExtra("jid"));
        card.finish();
        // Closing the member list returns to the same settings activity, which is reused below.
        host.waitForScreen(GroupMemberActivity_.class, 5000).finish();
        host.waitForScreen(ChatSettingActivity_.class, 5000);

        settings.findViewById(R.id.view_group_chat_desc).performClick();
        GroupChatDesc_ desc = host.waitForScreen(GroupChatDesc_.class, 5000);
        EditText text = (EditText) desc.findViewById(R.id.et_group_desc);
        // The description field is shown as editable for the group's owner.
        assertTrue(text.isShown());
        text.setText("Weekly sync on Fridays");
        shadowOf(desc).clickMenuItem(R.id.action_send);
        // The save is confirmed by a toast, and only after that does the screen return to the
        // settings.
        assertTrue(SignedIn.toast(host, "群介绍修改成功", 5000));
        host.waitForScreen(ChatSettingActivity_.class, 5000);
        // Reads the description through bob's client; the null check turns a missing info into an
        // assertion failure rather than a NullPointerException, and the cast exposes
        // getDescription.
        assertEquals("Weekly sync on Fridays", bob.groupChats.getGroupChatInfo(room) == null ? null
                : ((com.lannonix.unicorn.xmpp.protocol.groupchat.GroupChatInfo) bob.groupChats.getGroupChatInfo(room)).getDescription());

        settings.findViewById(R.id.view_chat_setting_qr).performClick();
        GroupQrCodeActivity_ qr = host.waitForScreen(GroupQrCodeActivity_.class, 5000);
        final ImageView image = (ImageView) qr.findViewById(R.id.qrcode);
        // the placeholder until the code is drawn in the background
        assertTrue(host.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return image.getDrawable() instanceof BitmapDrawable;
            }
        }, 10000));
        assertTrue(host.screen(), host.screen().contains("[Project]"));
        String scanned = AndroidHost.scanQr(image);
        // The decoded code is a vCard with the group's name in N and the room jid in X-JABBER.
        assertEquals("BEGIN:VCARD\nVERSION:3.0\nN:Project\nX-JABBER:" + room + "\nEND:VCARD", scanned);
    }
}
