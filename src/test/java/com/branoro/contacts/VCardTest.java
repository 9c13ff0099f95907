package com.branoro.contacts;

import android.content.Intent;

import com.branoro.activity.MainActivity_;
import com.branoro.activity.ModuleWebActivity_;
import com.branoro.activity.OrganizationActivity_;
import com.branoro.activity.SignedIn;
import com.branoro.activity.VCardActivity_;
import com.branoro.bean.PluginBean_;
import com.branoro.connect.R;
import com.lannonix.unicorn.xmpp.interfaces.RyInvite;

import org.json.JSONArray;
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
 * A colleague's card, reached through the contacts tab's organisation tree: his vCard, his
 * organisation vCard and the extra numbers of the user service; adding him as a contact (he is
 * asked and agrees) and removing him again, calling his mobile, writing him a mail. The user's own card
 * offers neither adding nor saving.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Screens.PHONE)
public class VCardTest {

    @Test
    public void colleaguesCard() throws Exception {
        final AndroidHost host = AndroidHost.start();
        MainActivity_ main = SignedIn.main(host, "alice", "alice123");
        final Peer bob = Peer.login(host, "bob");
        SignedIn.tab(host, main, R.id.contact_rbtn);
        main.findViewById(R.id.container_contact).findViewById(R.id.organization_layout).performClick();
        host.waitForScreen(OrganizationActivity_.class, 5000);
        Screens.tapRow(host, "Research");
        Screens.tapRow(host, "Alice Chen");
        VCardActivity_ card = host.waitForScreen(VCardActivity_.class, 5000);
        assertFalse(card.findViewById(R.id.button_add).isShown());
        assertFalse(card.findViewById(R.id.save).isShown());
        card.finish();
        host.waitForScreen(OrganizationActivity_.class, 5000);

        Screens.tapRow(host, "Research");
        Screens.tapRow(host, "Bob Li");
        card = host.waitForScreen(VCardActivity_.class, 5000);
        // vCard, organisation vCard (number, group) and the user service's cornets and address
        assertTrue(SignedIn.shows(host, "[Research department, building 5]", 10000));
        assertTrue(host.screen(), host.screen().contains("[Bob Li] [E1002] [13800000002] [010-1002] [Call] [Call] [E-mail] [bob@example.com] "
                + "[81002] [60002] [Call] [Call] [Research] [Engineer] [Research department, building 5]"));

        card.findViewById(R.id.button_add).performClick();
        assertTrue(SignedIn.toast(host, "Contact added.", 15000));
        assertTrue(Screens.addButtonReads(host, card, "Delete"));
        host.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !rosterInvites(bob).isEmpty();
            }
        }, 5000);
        assertEquals("alice@im.company.example", rosterInvites(bob).get(0).getJid());
        rosterInvites(bob).get(0).accept(true);
        host.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return bob.contacts.getEntry("alice@im.company.example") != null
                        && bob.contacts.getEntry("alice@im.company.example").isSubscription();
            }
        }, 5000);
        assertTrue(bob.contacts.getEntry("alice@im.company.example").isSubscription());

        card.findViewById(R.id.mobile_call).performClick();
        Screens.tapInDialog(host, "Call 13800000002");
        Intent dial = host.outsideIntents().get(host.outsideIntents().size() - 1);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:13800000002", dial.getDataString());

        card.findViewById(R.id.email_iv).performClick();
        ModuleWebActivity_ mail = host.waitForScreen(ModuleWebActivity_.class, 5000);
        assertEquals("com.branoro.mideaemail", mail.getIntent().getStringExtra("identifier"));
        // what the mail page asks the plugin for
        String extras = PluginBean_.getInstance_(mail).getExtra(mail, new JSONArray().put("mail")).toString();
        assertTrue(extras, extras.contains("alice@example.com") && extras.contains("bob@example.com"));
        mail.finish();
        host.waitForScreen(VCardActivity_.class, 5000);

        card.findViewById(R.id.button_add).performClick();
        assertTrue(SignedIn.toast(host, "Deleted.", 5000));
        assertTrue(Screens.addButtonReads(host, card, "Add"));
        // the server ended the subscriptions both ways
        host.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !bob.contacts.getEntry("alice@im.company.example").isSubscription();
            }
        }, 5000);
        assertFalse(bob.contacts.getEntry("alice@im.company.example").isSubscription());
    }

    private static List<RyInvite> rosterInvites(Peer peer) {
        return peer.invites.getInvites(new RyInvite.Type[] {RyInvite.Type.roster}, 0, 10);
    }
}
