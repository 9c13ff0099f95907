package com.branoro.contacts;

import android.widget.TextView;

import com.branoro.activity.ChatActivity_;
import com.branoro.activity.MainActivity_;
import com.branoro.activity.SignedIn;
import com.branoro.connect.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.concurrent.Callable;

import testhost.AndroidHost;
import testhost.Peer;

import static org.junit.Assert.assertEquals;

/**
 * The main screen's unread badge on the message tab: it counts what bob sent while alice had not
 * read it, and goes once she has read the conversation.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Screens.PHONE)
public class UnreadBadgeTest {

    @Test
    public void badgeCountsUnreadMessages() throws Exception {
        final AndroidHost host = AndroidHost.start();
        MainActivity_ main = SignedIn.main(host, "alice", "alice123");
        final TextView badge = (TextView) main.findViewById(R.id.message_count_tv);
        Peer bob = Peer.login(host, "bob");
        host.settle(1000);
        assertEquals("", shown(badge));

        bob.chat.chat("alice@im.company.example", "Lunch?", false, null);
        bob.chat.chat("alice@im.company.example", "At noon", false, null);
        host.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "2".equals(shown(badge));
            }
        }, 10000);
        assertEquals("2", shown(badge));

        Screens.tapRow(host, "Bob Li");
        host.waitForScreen(ChatActivity_.class, 5000);
        host.settle(1000);
        host.current().finish();
        host.waitForScreen(MainActivity_.class, 5000);
        host.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "".equals(shown(badge));
            }
        }, 5000);
        assertEquals("", shown(badge));
    }

    private static String shown(TextView badge) {
        return badge.isShown() ? badge.getText().toString() : "";
    }
}
