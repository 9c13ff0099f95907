package com.branoro.chat;

import android.view.View;
import android.widget.EditText;

import com.branoro.activity.ChatActivity_;
import com.branoro.activity.MainActivity_;
import com.branoro.activity.SignedIn;
import com.branoro.connect.R;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

import testhost.AndroidHost;
import testhost.Peer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The messages tab: a conversation that bob opens shows as a row with its unread count, the row
 * opens the chat, deleting the row hides it until the next message, and a pull brings in a
 * conversation that alice had on another device (message roaming).
 */
@RunWith(RobolectricTestRunner.class)
public class ConversationsTest {

    @Test
    public void rowsOpenChatDeleteAndRefresh() throws Exception {
        final AndroidHost host = AndroidHost.start();
        MainActivity_ main = Chats.signIn(host, "alice", "alice123");
        final Peer bob = Peer.login(host, "bob");

        bob.say("alice@im.company.example", "hello alice");
        assertTrue(host.screen(), Chats.rowShows(host, "hello alice", "Bob Li", 30000));
        assertTrue(Chats.rowText(host, "hello alice").endsWith("[1]"));

        host.clickText("hello alice");
        ChatActivity_ chat = host.waitForScreen(ChatActivity_.class, 5000);
        assertTrue(host.screen(), SignedIn.shows(host, "hello alice", 5000));
        ((EditText) chat.findViewById(R.id.edit_input_text)).setText("hi bob");
        chat.findViewById(R.id.button_send).performClick();
        assertTrue(Chats.until(host, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "hi bob".equals(bob.last("alice@im.company.example"));
            }
        }, 30000));
        chat.onBackPressed();
        host.waitForScreen(MainActivity_.class, 5000);
        // the row shows alice's answer, and nothing unread
        assertTrue(host.screen(), Chats.rowShows(host, "hi bob", "Bob Li", 5000));
        assertFalse(Chats.rowText(host, "hi bob").endsWith("[1]"));

        // deleting hides the row; bob's next message brings it back
        View row = Chats.row(host, "hi bob");
        row.findViewById(R.id.message_item_right_ll).performClick();
        assertTrue(host.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return Chats.row(host, "Bob Li") == null;
            }
        }, 20000));
        bob.say("alice@im.company.example", "are you there");
        assertTrue(host.screen(), Chats.rowShows(host, "are you there", "[1]", 30000));

        // alice writes to carol on another device: the pull brings that conversation in
        Peer other = Peer.login(host, "alice", "tablet_0001");
        other.say("carol@im.company.example", "see you at 3");
        host.settle(1500);
        other.connection.disconnect();
        assertEquals("", Chats.rowText(host, "see you at 3"));
        ((PullToRefreshListView) main.findViewById(R.id.pullToRefreshSwipeListView)).setRefreshing();
        assertTrue(host.screen(), Chats.rowShows(host, "see you at 3", "[Delete]", 30000));
        assertTrue(Chats.rowText(host, "see you at 3").toLowerCase().contains("carol"));
    }
}
