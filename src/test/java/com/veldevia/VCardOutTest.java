package com.veldevia;

import android.content.Intent;

import com.branoro.activity.OrganizationActivity_;
import com.branoro.connect.R;
import com.veldevia.activity.MainActivity_;
import com.veldevia.activity.VCardActivity_;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

import testhost.AndroidHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The employee card of the out package: the guide's own (from the "me" tab's picture), and a
 * colleague's from the organisation tree, with his numbers; a tap on the mobile number calls him,
 * the add button asks him into the guide's contacts.
 */
@RunWith(RobolectricTestRunner.class)
public class VCardOutTest {

    @Test
    public void ownCardAndAColleaguesCard() {
        final AndroidHost host = AndroidHost.start();
        MainActivity_ main = OutApp.signIn(host, "dave", "dave123", MainActivity_.class);
        main.findViewById(R.id.me_rbtn).performClick();
        main.findViewById(R.id.nav_head_img).performClick();
        host.waitForScreen(VCardActivity_.class, 5000);
        assertTrue(host.waitFor(shows(host, "Dave Zhou", "13800000004"), 10000));
        host.current().finish();

        host.waitForScreen(MainActivity_.class, 5000).findViewById(R.id.contact_rbtn).performClick();
        host.settle(500);
        main.findViewById(R.id.container_contact).findViewById(R.id.organization_layout).performClick();
        host.waitForScreen(OrganizationActivity_.class, 5000);
        assertTrue(host.waitFor(shows(host, "Research"), 10000));
        OutApp.tapRow(host, "Research");
        assertTrue(host.waitFor(shows(host, "Bob Li"), 10000));
        OutApp.tapRow(host, "Bob Li");
        VCardActivity_ card = host.waitForScreen(VCardActivity_.class, 5000);
        assertTrue(host.waitFor(shows(host, "Bob Li", "13800000002", "bob@example.com"), 10000));

        card.findViewById(R.id.mobile).performClick();
        host.step();
        Intent call = host.outsideIntents().get(host.outsideIntents().size() - 1);
        assertEquals("tel:13800000002", call.getDataString());

        // into the guide's contacts
        card.findViewById(R.id.button_add).performClick();
        assertTrue(OutApp.toast(host, "Contact added.", 10000));
        assertTrue(host.waitFor(shows(host, "[Delete]"), 5000));
    }

    private static Callable<Boolean> shows(final AndroidHost host, final String... texts) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                String screen = host.screen();
                for (String t : texts) {
                    if (!screen.contains(t)) {
                        return false;
                    }
                }
                return true;
            }
        };
    }
}
