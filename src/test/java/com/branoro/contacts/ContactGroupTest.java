/*
 * Puts the peer on the signed-in user's roster through an accepted invite. The test then checks
 * the contacts tab: its header rows, the group heading with its online/total count, and a
 * contact's chat and card buttons. Each header link must open its own screen. Once the peer
 * disconnects, a pull refresh has to show him offline, and deleting him must drop him from the tab
 * and the contact manager. The helpers row and back find the contact's row and close whatever
 * screen a click opened.
 */
package com.branoro.contacts;

import android.app.Activity;
import android.view.View;

import com.branoro.activity.ChatActivity_;
import com.branoro.activity.ContactSearchActivity_;
import com.branoro.activity.GroupAndDiscussionActivity_;
import com.branoro.activity.MainActivity_;
import com.branoro.activity.OrganizationActivity_;
import com.branoro.activity.RosterActivity_;
import com.branoro.activity.SignedIn;
import com.branoro.activity.VCardActivity_;
import com.branoro.bean.RyXMPPBean;
import com.branoro.bean.RyXMPPBean_;
import com.branoro.connect.R;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.lannonix.unicorn.xmpp.interfaces.RyInvite;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.concurrent.Callable;

import testhost.AndroidHost;
import testhost.Peer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The contacts tab: the roster by group with how many of a group are online (a pull reloads it),
 * a contact's chat and card, removing a contact, and the tab's links.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h740dp")
public class ContactGroupTest {

    @Test
    public void rosterByGroup() throws Exception {
        final AndroidHost host = AndroidHost.start();
        MainActivity_ main = SignedIn.main(host, "alice", "alice123");
        final Peer bob = Peer.login(host, "bob");
        final RyXMPPBean xmpp = RyXMPPBean_.getInstance_(main);
        // bob asked alice to be his contact, and she agreed
        bob.contacts.addRoster("alice@im.company.example");
        // The roster invite reaches the signed-in user asynchronously, so the test polls for up to
        // 5 s before accepting.
        host.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !invites(xmpp).isEmpty();
            }
        }, 5000);
        // Only roster invites are fetched, and the peer sent one, so the first entry is his.
        invites(xmpp).get(0).accept(true);

        SignedIn.tab(host, main, R.id.contact_rbtn);
        View tab = main.findViewById(R.id.container_contact);
        // on a phone the header's rows read their words, and the roster's first group is in sight under them
        assertTrue(SignedIn.shows(host, "[Service accounts] [Groups] [Special focus] [Organisation]", 5000));
        assertTrue(host.screen(), host.screen().contains("[Search] [Voice]"));
        // 1/1 reads as one of the group's one contact online, since the peer is still connected.
        assertTrue(SignedIn.shows(host, "[Frequent contacts] [1/1]", 5000));
        host.clickText("Frequent contacts");
        assertTrue(host.screen(), host.screen().contains("[Bob Li] [Research]"));
        // For this user the tab hides the address book and supplier links.
        assertFalse(tab.findViewById(R.id.address_book_layout).isShown());
        assertFalse(tab.findViewById(R.id.supplier_layout).isShown());

        row(host).findViewById(R.id.contact_chat).performClick();
        // back returns the screen after finishing it, so the intent that opened the chat can still
        // be read.
        assertEquals("bob@im.company.example", back(host, ChatActivity_.class).getIntent().getStringExtra("jid"));
        host.clickText("Bob Li");
        assertEquals("bob@im.company.example", back(host, VCardActivity_.class).getIntent().getStringExtra("jid"));

        // links and screens pair up by index. Clicking links[i] must open screens[i] within 5 s,
        // and back returns to the main screen before the next click.
        int[] links = {R.id.group_layout, R.id.special_focus_layout, R.id.organization_layout, R.id.search};
        Class<?>[] screens = {GroupAndDiscussionActivity_.class, RosterActivity_.class, OrganizationActivity_.class,
                ContactSearchActivity_.class};
        for (int i = 0; i < links.length; i++) {
            tab.findViewById(links[i]).performClick();
            back(host, screens[i]);
        }

        // bob signs out: a pull reloads the roster with him offline
        bob.connection.disconnect();
        // This pause lets the peer's offline presence arrive before the reload, or the count could
        // still read 1/1.
        host.settle(1000);
        ((PullToRefreshBase<?>) tab.findViewById(R.id.pullToRefreshListView)).setRefreshing();
        assertTrue(SignedIn.shows(host, "[Frequent contacts] [0/1]", 5000));

        host.clickText("Frequent contacts");
        host.clickText("Delete");
        assertTrue(SignedIn.toast(host, "Deleted.", 5000));
        assertTrue(Screens.waitText(host, "Bob Li", false, 5000));
        assertTrue(host.screen(), host.screen().contains("[Nothing here yet]"));
        // Deletion passes if the entry is gone or is no longer subscribed.
        assertFalse(xmpp.provideContactManager().getEntry("bob@im.company.example") != null
                && xmpp.provideContactManager().getEntry("bob@im.company.example").isSubscription());
    }

    /**
     * Only roster invites are fetched; group-chat invites are excluded.
     */
    private static List<RyInvite> invites(RyXMPPBean xmpp) {
        return xmpp.provideInviteManager().getInvites(new RyInvite.Type[] {RyInvite.Type.roster}, 0, 10);
    }

    /** Bob's row. */
    private static View row(AndroidHost host) {
        // The search climbs from the name's text view through its parents. The first ancestor
        // whose subtree holds del_tv is taken as the row. The loop assumes such an ancestor
        // exists.
        View row = host.findText("Bob Li");
        while (row.findViewById(R.id.del_tv) == null) {
            row = (View) row.getParent();
        }
        return row;
    }

    /** The screen that opened, closed again. */
    private static Activity back(AndroidHost host, Class<?> screen) {
        // waitForScreen takes a Class of Activity, so the wildcard class needs an unchecked cast.
        @SuppressWarnings("unchecked")
        Activity a = host.waitForScreen((Class<Activity>) screen, 5000);
        a.finish();
        // Waiting for the main screen makes sure the next click lands on the tab, not on the
        // closing screen.
        host.waitForScreen(MainActivity_.class, 5000);
        return a;
    }
}
