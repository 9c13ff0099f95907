package com.branoro.contacts;

import com.branoro.activity.ContactSearchActivity_;
import com.branoro.activity.MainActivity_;
import com.branoro.activity.RosterActivity_;
import com.branoro.activity.SignedIn;
import com.branoro.activity.VCardActivity_;
import com.branoro.bean.RyXMPPBean;
import com.branoro.bean.RyXMPPBean_;
import com.branoro.connect.R;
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
 * "My contacts": the contacts who agreed (not the one still asked), by the pinyin of their
 * names under their first letter; a contact opens his card; its search opens the search.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Screens.PHONE)
public class RosterTest {

    @Test
    public void contactsByName() throws Exception {
        final AndroidHost host = AndroidHost.start();
        MainActivity_ main = SignedIn.main(host, "alice", "alice123");
        final RyXMPPBean xmpp = RyXMPPBean_.getInstance_(main);
        // dave and bob asked alice and she agreed; carol she asked, and carol has not answered
        for (String user : new String[] {"dave", "bob"}) {
            Peer.login(host, user).contacts.addRoster("alice@im.company.example");
        }
        host.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return invites(xmpp).size() == 2;
            }
        }, 5000);
        for (RyInvite invite : invites(xmpp)) {
            invite.accept(true);
        }
        xmpp.provideContactManager().addRoster("carol@im.company.example");
        host.settle(1000);

        SignedIn.tab(host, main, R.id.contact_rbtn);
        main.findViewById(R.id.container_contact).findViewById(R.id.special_focus_layout).performClick();
        host.waitForScreen(RosterActivity_.class, 5000);
        assertTrue(SignedIn.shows(host, "[Dave Zhou]", 5000));
        String list = host.screen();
        assertTrue(list, list.contains("[Bob Li] [Research] [B]") && list.contains("[Dave Zhou] [Sales] [D]")
                && list.indexOf("[Bob Li]") < list.indexOf("[Dave Zhou]"));
        assertFalse(list.contains("Carol"));

        Screens.tapRow(host, "Dave Zhou");
        assertEquals("dave@im.company.example", host.waitForScreen(VCardActivity_.class, 5000).getIntent().getStringExtra("jid"));
        host.current().finish();
        host.waitForScreen(RosterActivity_.class, 5000);

        assertEquals(host.screen(), host.screen().indexOf("[Search]"), host.screen().lastIndexOf("[Search]"));
        host.clickText("Search");
        host.waitForScreen(ContactSearchActivity_.class, 5000);
    }

    private static List<RyInvite> invites(RyXMPPBean xmpp) {
        return xmpp.provideInviteManager().getInvites(new RyInvite.Type[] {RyInvite.Type.roster}, 0, 10);
    }
}
