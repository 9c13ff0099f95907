/*
 * Searches the local dictionary from the contacts tab by surname, by a number and by a
 * discussion's subject. A person's row opens his card and a discussion's row opens its chat; both
 * return to the search afterwards. A discussion created by a peer a moment earlier has to be
 * findable already.
 */
package com.branoro.contacts;

import android.widget.EditText;

import com.branoro.activity.ChatActivity_;
import com.branoro.activity.ContactSearchActivity_;
import com.branoro.activity.MainActivity_;
import com.branoro.activity.SignedIn;
import com.branoro.activity.VCardActivity_;
import com.branoro.connect.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import testhost.AndroidHost;
import testhost.Peer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The contacts tab's search: names, numbers and groups from the local dictionary (organisation,
 * roster, groups, discussions); a person opens his card, a discussion its chat; an emptied field
 * empties the results.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Screens.PHONE)
public class ContactSearchTest {

    @Test
    public void searchTheDictionary() throws Exception {
        AndroidHost host = AndroidHost.start();
        MainActivity_ main = SignedIn.main(host, "alice", "alice123");
        Peer bob = Peer.login(host, "bob");
        // The peer makes a discussion that includes the signed-in user, so it enters her
        // dictionary. The settle lets that arrive before the search.
        String lunch = bob.discussions.create(bob.features.getDiscussion(), "Lunch club", new String[] {"alice@im.company.example"});
        host.settle(1000);

        SignedIn.tab(host, main, R.id.contact_rbtn);
        main.findViewById(R.id.container_contact).findViewById(R.id.search).performClick();
        ContactSearchActivity_ search = host.waitForScreen(ContactSearchActivity_.class, 5000);
        EditText field = (EditText) search.findViewById(com.branoro.core.R.id.search);

        field.setText("zhou");
        assertTrue(SignedIn.shows(host, "[Dave Zhou]", 5000));
        // Only the match is listed, and search rows carry no Delete button like roster rows do.
        assertFalse(host.screen(), host.screen().contains("[Bob Li]") || host.screen().contains("[Delete]"));
        // Emptying the field must clear the earlier results, not leave them in place.
        field.setText("");
        assertTrue(Screens.waitText(host, "Dave Zhou", false, 5000));

        // The number 1002 matches the peer's row.
        field.setText("1002");
        assertTrue(SignedIn.shows(host, "[Bob Li]", 5000));
        Screens.tapRow(host, "Bob Li");
        assertEquals("bob@im.company.example", host.waitForScreen(VCardActivity_.class, 5000).getIntent().getStringExtra("jid"));
        host.current().finish();
        host.waitForScreen(ContactSearchActivity_.class, 5000);

        field.setText("lunch");
        Screens.tapRow(host, "Lunch club");
        // The chat opens with the same jid that create returned for the discussion.
        assertEquals(lunch, host.waitForScreen(ChatActivity_.class, 5000).getIntent().getStringExtra("jid"));
        host.current().finish();
        host.waitForScreen(ContactSearchActivity_.class, 5000);
        // one Cancel, and a tap on it leaves the search
        assertEquals(host.screen(), host.screen().indexOf("[Cancel]"), host.screen().lastIndexOf("[Cancel]"));
        host.clickText("Cancel");
        host.waitForScreen(MainActivity_.class, 5000);
    }
}
