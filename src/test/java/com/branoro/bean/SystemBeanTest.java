/*
 * Drives one Robolectric test from bob's contact tab, through a search for "Alice", to her row's
 * phone sheet, and checks each of its three choices by what leaves the app. Launches of the call
 * module are counted in the list from Im.moduleScreens, while the plain dial is read as the newest
 * entry of host.outsideIntents. The steps must stay in this order: after each module launch the
 * test waits until the search screen is on top again, so the next "Call" tap reaches the row and
 * the launch count goes up by exactly one.
 */
package com.branoro.bean;

import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import com.branoro.activity.ContactSearchActivity_;
import com.branoro.activity.MainActivity_;
import com.branoro.connect.R;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.concurrent.Callable;

import testhost.AndroidHost;

import static org.junit.Assert.assertEquals;

/**
 * The phone sheet of a contact row (SystemBean.goToCall), for bob, who may use the company's
 * network phone (the Quanshi role): it offers the network call, the company line and the plain
 * line to alice's mobile; the first opens the call module as a call to alice, the second calls
 * her mobile through it, the third dials it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class SystemBeanTest {

    @Test
    public void phoneSheetWithNetworkPhone() {
        final AndroidHost host = AndroidHost.start();
        // Taken before sign-in so that every module screen started later lands in this list; its
        // size is the count of module launches checked below.
        final List<Intent> calls = Im.moduleScreens(host);
        MainActivity_ main = Im.signIn(host, "bob", "bob123");
        main.findViewById(R.id.contact_rbtn).performClick();
        host.settle(1000);
        // Tapping the contact tab's search field opens a separate search screen rather than typing
        // in place; the next line waits up to 5 s for it.
        main.findViewById(R.id.container_contact).findViewById(com.branoro.core.R.id.search).performClick();
        ContactSearchActivity_ search = host.waitForScreen(ContactSearchActivity_.class, 5000);
        ((EditText) search.findViewById(com.branoro.core.R.id.search)).setText("Alice");
        // Results for the typed name arrive later, so the test polls up to 10 s for the row's
        // "Call" entry before tapping it.
        host.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return host.findText("Call") != null;
            }
        }, 10000);

        host.clickText("Call");
        // The half-second settle lets the sheet appear before one of its entries is clicked.
        host.settle(500);
        host.clickText("Company phone");
        host.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return calls.size() == 1;
            }
        }, 10000);
        // The module gets its parameters as one JSON string in the "extra" extra; both the caller
        // (mySelf) and the peer are given by full jid.
        JsonObject params = JsonParser.parseString(calls.get(0).getStringExtra("extra")).getAsJsonObject();
        assertEquals("bob@im.company.example", params.getAsJsonObject("mySelf").get("userId").getAsString());
        assertEquals("alice@im.company.example", params.getAsJsonObject("peer").get("userId").getAsString());
        host.waitForScreen(ContactSearchActivity_.class, 5000);

        host.clickText("Call");
        host.settle(500);
        // For the company line the peer is a phone number, not a jid: "13800000001" goes out as
        // "(86)13800000001", and the display name travels separately as userName.
        host.clickText("Call 13800000001 via the company line");
        host.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return calls.size() == 2;
            }
        }, 10000);
        params = JsonParser.parseString(calls.get(1).getStringExtra("extra")).getAsJsonObject();
        assertEquals("(86)13800000001", params.getAsJsonObject("peer").get("userId").getAsString());
        assertEquals("Alice Chen", params.getAsJsonObject("peer").get("userName").getAsString());
        host.waitForScreen(ContactSearchActivity_.class, 5000);

        host.clickText("Call");
        host.settle(500);
        host.clickText("Call 13800000001");
        // The plain-line choice leaves the app, so it is read from the last outside intent and not
        // from the module list.
        Intent dial = host.outsideIntents().get(host.outsideIntents().size() - 1);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals(Uri.parse("tel:13800000001"), dial.getData());
        // The count is still 2, so dialling did not start the module.
        assertEquals(2, calls.size());
    }
}
