package com.branoro.chat;

import android.widget.EditText;
import android.widget.ListView;

import com.branoro.activity.ChatActivity_;
import com.branoro.activity.SignedIn;
import com.branoro.bean.RyXMPPBean_;
import com.branoro.connect.R;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lannonix.unicorn.xmpp.interfaces.RyMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import testhost.AndroidHost;
import testhost.Peer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * What the chat screen does beyond sending: a conversation held on another device comes back
 * from the server's archive a page at a time (the newest page first, older ones on a pull), a
 * message over the length or emoji limit is refused, and the screen asks the server whether the
 * peer, who is not in alice's roster, is online.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatRulesTest {

    @Test
    public void roamingPagesLimitsAndPresence() throws Exception {
        final AndroidHost host = AndroidHost.start();
        final Peer bob = Peer.login(host, "bob");
        // bob writes 25 messages while alice reads on her tablet only
        Peer tablet = Peer.login(host, "alice", "tablet_0001");
        // its presence is through before bob writes (else the server keeps the messages offline)
        host.settle(1500);
        for (int i = 1; i <= 25; i++) {
            bob.say("alice@im.company.example", String.format("msg %02d", i));
        }
        assertTrue(host.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "msg 25".equals(tablet.last("bob@im.company.example"));
            }
        }, 30000));
        tablet.connection.disconnect();

        Chats.signIn(host, "alice", "alice123");
        assertTrue(host.screen(), Chats.rowShows(host, "msg 25", "Bob Li", 30000));
        host.clickText("msg 25");
        ChatActivity_ chat = host.waitForScreen(ChatActivity_.class, 5000);
        final ListView list = ((PullToRefreshListView) chat.findViewById(R.id.pullToRefreshListView)).getRefreshableView();
        // the newest page (20) from the archive, the newest at the bottom
        assertTrue(host.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter().getCount() == 20;
            }
        }, 30000));
        assertEquals("msg 06", ((RyMessage) list.getAdapter().getItem(0)).getBody());
        assertTrue(SignedIn.shows(host, "msg 25", 3000));
        // a pull brings the five older ones
        ((PullToRefreshListView) chat.findViewById(R.id.pullToRefreshListView)).setRefreshing();
        assertTrue(host.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter().getCount() == 25;
            }
        }, 30000));
        assertEquals("msg 01", ((RyMessage) list.getAdapter().getItem(0)).getBody());

        // 501 characters, or 21 emoji, are not sent
        EditText input = (EditText) chat.findViewById(R.id.edit_input_text);
        StringBuilder longText = new StringBuilder();
        for (int i = 0; i < 501; i++) {
            longText.append('a');
        }
        input.setText(longText);
        chat.findViewById(R.id.button_send).performClick();
        assertEquals("A message can have at most 500 characters.", ShadowToast.getTextOfLatestToast());
        input.setText("");
        chat.findViewById(R.id.button_face).performClick();
        host.settle(300);
        android.widget.GridView emojis = (android.widget.GridView) chat.findViewById(R.id.Emoji_GridView);
        for (int i = 0; i < 21; i++) {
            emojis.performItemClick(emojis.getChildAt(0), 0, 0);
        }
        chat.findViewById(R.id.button_send).performClick();
        assertEquals("A message can have at most 20 emoji.", ShadowToast.getTextOfLatestToast());
        host.settle(1000);
        assertEquals("msg 25", bob.last("alice@im.company.example"));

        // bob is not in alice's roster: the open chat probes his presence (after 15 s)
        assertTrue(host.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return RyXMPPBean_.getInstance_(host.app()).providePresenceManager()
                        .getResources("bob@im.company.example").contains("peer_0001");
            }
        }, 25000));

        // opened again and then offline, a pull shows the five older rows alice has and ends,
        // though the archive is out of reach
        chat.finish();
        host.step();
        // closed, the chat probes no more: bob's second phone stays unknown to alice
        Peer.login(host, "bob", "peer_0002");
        host.settle(16000);
        assertFalse(RyXMPPBean_.getInstance_(host.app()).providePresenceManager()
                .getResources("bob@im.company.example").contains("peer_0002"));
        host.clickText("msg 25");
        chat = host.waitForScreen(ChatActivity_.class, 5000);
        final PullToRefreshListView pull = (PullToRefreshListView) chat.findViewById(R.id.pullToRefreshListView);
        assertTrue(host.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return pull.getRefreshableView().getAdapter().getCount() == 20;
            }
        }, 30000));
        RyXMPPBean_.getInstance_(host.app()).provideConnection().disconnect();
        pull.setRefreshing();
        assertTrue(host.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !pull.isRefreshing();
            }
        }, 30000));
        assertEquals(25, pull.getRefreshableView().getAdapter().getCount());
    }
}
