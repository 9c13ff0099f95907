package com.branoro.chat;

import android.view.View;
import android.widget.EditText;

import com.branoro.ConnectApplication;
import com.branoro.activity.ChatActivity_;
import com.branoro.activity.CommonSearchActivity_;
import com.branoro.activity.GroupCallActivity_;
import com.branoro.activity.GroupMemberActivity_;
import com.branoro.activity.MessageReadStateActivity_;
import com.branoro.activity.SignedIn;
import com.branoro.connect.R;
import com.branoro.rest.request.AddMessageRequest;
import com.branoro.rest.request.ChangeFeedbackRequest;
import com.branoro.rest.request.ListConfirm;
import com.branoro.rest.result.GetMessageResult;
import com.lannonix.unicorn.xmpp.interfaces.RyChat;
import com.lannonix.unicorn.xmpp.interfaces.RyMessage;
import com.lannonix.unicorn.xmpp.interfaces.RyRooyeeRichText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import testhost.AndroidHost;
import testhost.Peer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * A group chat of alice and bob: alice's @-mention of bob picked from the member list (narrowed by
 * its search box) is recorded
 * on the server (GroupRestClient.sendMessage) and its read count shows under it, the read-state
 * screen lists who has read it, a mention of alice is reported read when her open chat shows it
 * (changeFeedback), and a group call picks its members and tells the group.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h740dp")
public class ChatGroupTest {

    @Test
    public void mentionsReadStateAndGroupCall() throws Exception {
        final AndroidHost host = AndroidHost.start();
        Chats.signIn(host, "alice", "alice123");
        Chats.organisation(host);
        final Peer bob = Peer.login(host, "bob");
        final String room = Chats.projectWithBob(host, bob);
        host.clickText("Project");
        final ChatActivity_ chat = host.waitForScreen(ChatActivity_.class, 5000);

        // "@" opens the member list; bob's name goes in as a mention
        EditText input = (EditText) chat.findViewById(R.id.edit_input_text);
        input.getText().append("@");
        host.waitForScreen(GroupMemberActivity_.class, 5000);
        // the members are fetched in the background; the search narrows what is there
        assertTrue(host.screen(), SignedIn.shows(host, "[Alice Chen]", 5000) && SignedIn.shows(host, "[Bob Li]", 5000));
        // the member list's search box narrows the list to the name typed
        assertEquals(host.screen(), host.screen().indexOf("[Search]"), host.screen().lastIndexOf("[Search]"));
        host.clickText("Search");
        CommonSearchActivity_ box = host.waitForScreen(CommonSearchActivity_.class, 5000);
        ((EditText) box.findViewById(R.id.search)).setText(" Bob ");
        box.findViewById(R.id.cancel).performClick();
        host.waitForScreen(GroupMemberActivity_.class, 5000);
        assertTrue(host.screen(), SignedIn.shows(host, "Bob Li", 5000) && !host.screen().contains("Alice Chen"));
        host.clickText("Bob Li");
        host.waitForScreen(ChatActivity_.class, 5000);
        assertEquals("@Bob Li", input.getText().toString());
        input.getText().append(" please review");
        chat.findViewById(R.id.button_send).performClick();
        assertTrue(host.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return bob.lastIn(room) != null;
            }
        }, 30000));
        RyMessage mention = bob.lastIn(room);
        assertEquals("@Bob Li please review", mention.getBody());
        RyRooyeeRichText.RyRichRemind remind =
                (RyRooyeeRichText.RyRichRemind) mention.getRichText().getElements().iterator().next();
        assertEquals("bob@im.company.example", remind.getJid());
        String confirmId = mention.getExtra().get("midea_groupchat_confirm");
        assertTrue(SignedIn.shows(host, "1 unread", 5000));

        // who has read it: bob not yet; after bob's app reports it, bob has
        host.clickText("1 unread");
        host.waitForScreen(MessageReadStateActivity_.class, 5000);
        assertTrue(host.screen(), SignedIn.shows(host, "Unread (1)", 5000));
        assertTrue(host.screen().contains("[Bob Li]"));
        host.current().finish();
        host.waitForScreen(ChatActivity_.class, 5000);
        String bobKey = bob.restLogin(host, "bob", "bob123");
        ChangeFeedbackRequest read = new ChangeFeedbackRequest();
        read.setId(confirmId);
        read.setListConfirm(Collections.singletonList(new ListConfirm("bob", 1)));
        ConnectApplication app = (ConnectApplication) host.app();
        assertTrue(app.getGroupRestClient().changeFeedback(bobKey, read).isResult());
        host.clickText("1 unread");
        host.waitForScreen(MessageReadStateActivity_.class, 5000);
        assertTrue(host.screen(), SignedIn.shows(host, "Read (1)", 5000));
        host.current().finish();
        host.waitForScreen(ChatActivity_.class, 5000);

        // bob mentions alice (his app records the mention): alice's open chat reports it read
        AddMessageRequest add = new AddMessageRequest();
        add.setPacket("p1");
        add.setJid(room);
        add.setFrom("bob");
        add.setListConfirm(Collections.singletonList(new ListConfirm("alice", 0)));
        String toAlice = app.getGroupRestClient().sendMessage(bobKey, add).getContent().getId();
        List<RyChat.RichObject> body = new ArrayList<RyChat.RichObject>();
        body.add(new RyChat.RichRemind("@Alice Chen", "alice@im.company.example"));
        body.add(new RyChat.RichText(" lunch?"));
        Map<String, String> extra = new HashMap<String, String>();
        extra.put("midea_groupchat_confirm", toAlice);
        bob.chat.groupChat(room, body, extra);
        assertTrue(SignedIn.shows(host, "@Alice Chen lunch?", 10000));
        assertTrue(host.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                GetMessageResult state = ((ConnectApplication) host.app()).getGroupRestClient().getMessage(bobKey, toAlice);
                return state.getContent().getListConfirm().get(0).getRead() == 1;
            }
        }, 30000));

        // a group call: pick bob, and the group hears of it
        chat.findViewById(R.id.button_add).performClick();
        host.settle(400);
        chat.findViewById(R.id.select_phone).performClick();
        GroupCallActivity_ call = host.waitForScreen(GroupCallActivity_.class, 5000);
        assertTrue(host.screen(), SignedIn.shows(host, "Bob Li", 5000));
        host.clickText("Bob Li");
        call.findViewById(R.id.ok).performClick();
        host.waitForScreen(ChatActivity_.class, 5000);
        assertTrue(host.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return Chats.isCall(bob.lastIn(room));
            }
        }, 30000));
    }
}
