package com.branoro.contacts;

import android.widget.EditText;
import android.widget.TextView;

import com.branoro.activity.ChatActivity_;
import com.branoro.activity.MainActivity_;
import com.branoro.activity.SignedIn;
import com.branoro.activity.SupplierOrgActivity_;
import com.branoro.activity.SupplierSearchActivity_;
import com.branoro.activity.SupplierUserActivity_;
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
 * The supplier directory (for users with the supplier role), fetched at sign-in: suppliers by
 * company; a supplier's card: chat, add as a contact (she is asked and agrees) and remove again;
 * the directory's search by name.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Screens.PHONE)
public class SupplierTest {

    @Test
    public void directory() throws Exception {
        final AndroidHost host = AndroidHost.start();
        MainActivity_ main = SignedIn.main(host, "bob", "bob123");
        final Peer carol = Peer.login(host, "carol");
        SignedIn.tab(host, main, R.id.contact_rbtn);
        main.findViewById(R.id.container_contact).findViewById(R.id.supplier_layout).performClick();
        SupplierOrgActivity_ org = host.waitForScreen(SupplierOrgActivity_.class, 5000);
        Screens.tapRow(host, "Suppliers");
        Screens.tapRow(host, "Carol Wang");
        SupplierUserActivity_ card = host.waitForScreen(SupplierUserActivity_.class, 5000);
        assertTrue(host.screen(), SignedIn.shows(host, "[Carol Wang] [Suppliers] [13800000003] [13800000003] [carol@example.com] [S2001]", 10000));

        card.findViewById(R.id.chat).performClick();
        assertEquals("carol@im.company.example", host.waitForScreen(ChatActivity_.class, 5000).getIntent().getStringExtra("jid"));
        host.current().finish();
        host.waitForScreen(SupplierUserActivity_.class, 5000);

        card.findViewById(R.id.button_add).performClick();
        assertTrue(SignedIn.toast(host, "Contact added.", 5000));
        host.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !invites(carol).isEmpty();
            }
        }, 5000);
        invites(carol).get(0).accept(true);
        host.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return carol.contacts.getEntry("bob@im.company.example") != null && carol.contacts.getEntry("bob@im.company.example").isSubscription();
            }
        }, 5000);
        assertEquals("Delete", ((TextView) card.findViewById(R.id.button_add)).getText().toString());
        card.findViewById(R.id.button_add).performClick();
        assertTrue(SignedIn.toast(host, "Deleted.", 5000));
        assertTrue(Screens.addButtonReads(host, card, "Add"));
        host.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !carol.contacts.getEntry("bob@im.company.example").isSubscription();
            }
        }, 5000);
        assertFalse(carol.contacts.getEntry("bob@im.company.example").isSubscription());
        card.finish();
        host.waitForScreen(SupplierOrgActivity_.class, 5000);

        org.findViewById(com.branoro.core.R.id.search).performClick();
        SupplierSearchActivity_ search = host.waitForScreen(SupplierSearchActivity_.class, 5000);
        ((EditText) search.findViewById(com.branoro.core.R.id.search)).setText("wang");
        Screens.tapRow(host, "Carol Wang");
        host.waitForScreen(SupplierUserActivity_.class, 5000);
        assertTrue(SignedIn.shows(host, "[Carol Wang] [Suppliers] [13800000003]", 5000));
    }

    private static List<RyInvite> invites(Peer peer) {
        return peer.invites.getInvites(new RyInvite.Type[] {RyInvite.Type.roster}, 0, 10);
    }
}
