package com.branoro.contacts;

import android.view.KeyEvent;

import com.branoro.activity.ChatActivity_;
import com.branoro.activity.ContactChooserActivity_;
import com.branoro.activity.MainActivity_;
import com.branoro.activity.SignedIn;
import com.branoro.connect.R;
import com.lannonix.unicorn.xmpp.interfaces.RyDiscussion;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.HashSet;

import testhost.AndroidHost;
import testhost.Peer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The main screen's "new discussion": the message tab's menu opens the contact chooser, the user
 * picks colleagues in the organisation tree, and the main screen creates the discussion on the
 * server (named after its members) and opens its chat. One colleague is not enough.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Screens.PHONE)
public class DiscussionFromChooserTest {

    @Test
    public void pickedColleaguesMakeADiscussion() throws Exception {
        AndroidHost host = AndroidHost.start();
        MainActivity_ main = SignedIn.main(host, "alice", "alice123");
        Peer bob = Peer.login(host, "bob");

        ContactChooserActivity_ chooser = openChooser(host, main);
        Screens.tapRow(host, "Research");
        Screens.tapRow(host, "Bob Li");
        chooser.findViewById(R.id.ok).performClick();
        assertTrue(SignedIn.toast(host, "A discussion needs at least 3 members.", 5000));
        assertTrue(host.current() instanceof MainActivity_);

        chooser = openChooser(host, main);
        Screens.tapRow(host, "Research");
        Screens.tapRow(host, "Bob Li");
        chooser.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        Screens.tapRow(host, "Sales");
        Screens.tapRow(host, "Dave Zhou");
        chooser.findViewById(R.id.ok).performClick();

        host.waitForScreen(ChatActivity_.class, 15000);
        assertTrue(SignedIn.toast(host, "Discussion \"Alice Chen,Bob Li,Dave Zhou\" created.", 1000));
        assertTrue(host.screen(), host.screen().contains("[Alice Chen,Bob Li,Dave Zhou]"));
        // bob was told of it, and the server holds the three of them
        host.settle(500);
        assertEquals(1, bob.discussions.getDiscussions().size());
        RyDiscussion made = bob.discussions.getDiscussions().iterator().next();
        assertEquals("Alice Chen,Bob Li,Dave Zhou", made.getSubject());
        made.login();
        assertEquals(new HashSet<String>(Arrays.asList("alice@im.company.example", "bob@im.company.example", "dave@im.company.example")),
                new HashSet<String>(made.getMembers()));
    }

    /** The message tab's menu, "new discussion", then the chooser's organisation tree. */
    private static ContactChooserActivity_ openChooser(AndroidHost host, MainActivity_ main) {
        main.findViewById(R.id.container_message).findViewById(R.id.mc_common_title_right_ibtn).performClick();
        main.findViewById(R.id.container_message).findViewById(R.id.create_discuss).performClick();
        ContactChooserActivity_ chooser = host.waitForScreen(ContactChooserActivity_.class, 5000);
        chooser.findViewById(R.id.contact_organization).performClick();
        host.step();
        return chooser;
    }
}
