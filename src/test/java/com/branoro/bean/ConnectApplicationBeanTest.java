/*
 * Checks, from one sign-in, the work the app does once its XMPP connection is up, then how it
 * handles roster requests. The server's archive is seeded before sign-in, and a single wait covers
 * the vCard, the organisation tree and the archived message, which arrive independently; the
 * asserts that follow repeat those checks so a failure names the missing part. A receiver catches
 * the service number's broadcast. Three peers then each send a roster request under a different
 * user_roster_invite_handle value, and lastInvite picks out each request by its sender.
 */
package com.branoro.bean;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.branoro.model.SessionInfo;
import com.lannonix.unicorn.xmpp.interfaces.RyContactEntry;
import com.lannonix.unicorn.xmpp.interfaces.RyInvite;
import com.lannonix.unicorn.xmpp.interfaces.RyMessage;
import com.lannonix.unicorn.xmpp.interfaces.RyOrganizationNode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;

import standin.xmpp.XmppServer;
import testhost.AndroidHost;
import testhost.Peer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * What the app does once its XMPP connection is up (ConnectApplicationBean): it asks for the
 * organisation in the device's language (English here), loads the user's own vCard, fetches the
 * organisation tree on the first run only, brings in the recent conversations of the server's
 * archive (a message alice sent from her tablet) and gives the plugins the server's name; a
 * service number's message is announced to its module by a broadcast of the module's id. Then
 * the roster requests of colleagues: left pending by default, accepted or rejected on their own
 * per user_roster_invite_handle.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectApplicationBeanTest {

    private static final String ALICE = "alice@im.company.example";

    @Test
    public void afterConnectedAndRosterRequests() throws Exception {
        final AndroidHost host = AndroidHost.start();
        // Seeded before sign-in, so the recent conversations fetched after connecting include this
        // message.
        XmppServer.archiveChat("alice", "bob", "hi from the tablet");

        Im.signIn(host, "alice", "alice123");
        final RyXMPPBean xmpp = Im.xmpp(host);
        host.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "Alice Chen".equals(xmpp.provideVCardManager().getVCard(ALICE).getName())
                        && !xmpp.provideOrganization().getNodeByJid("bob@im.company.example").isEmpty()
                        && xmpp.provideMessageManager().getLastMessage("bob@im.company.example") != null;
            }
        }, 15000);
        assertEquals("en", XmppServer.organizationLanguage("alice"));
        assertEquals("Alice Chen", xmpp.provideVCardManager().getVCard(ALICE).getName());
        Collection<RyOrganizationNode> bob = xmpp.provideOrganization().getNodeByJid("bob@im.company.example");
        assertEquals("Research", bob.iterator().next().getParent().getName());
        // The flag reads false once the first-run organisation fetch has happened.
        assertFalse(Im.config(host).getBoolean("user_frist_organization"));
        RyMessage fromTablet = xmpp.provideMessageManager().getLastMessage("bob@im.company.example");
        assertEquals("hi from the tablet", fromTablet.getBody());
        // The archived message was written by alice on another device, so it counts as sent rather
        // than received.
        assertTrue(fromTablet.isSent());
        // The session for bob comes from the archived message and must be a one-to-one chat.
        host.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return SessionManager_.getInstance_(host.app()).getSession("bob@im.company.example") != null;
            }
        }, 5000);
        assertEquals(SessionInfo.Type.CHAT.ordinal(),
                SessionManager_.getInstance_(host.app()).getSession("bob@im.company.example").getTypeOrdinal());
        assertEquals("im.company.example", PluginBean_.getInstance_(host.app()).getServiceName());

        // a service number's message is announced to its module (news) by a broadcast of the module's id
        final List<Intent> news = new ArrayList<Intent>();
        // Registered before the push, so the broadcast cannot be missed; exactly one is expected.
        host.app().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                news.add(intent);
            }
        }, new IntentFilter("com.branoro.news"));
        // The receiver counts broadcasts whose action is com.branoro.news.
        XmppServer.push("service_no==news001@im.company.example", "alice", "chat", "The canteen opens at 11");
        host.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !news.isEmpty();
            }
        }, 10000);
        assertEquals(1, news.size());

        // roster requests: none set (pending), 1 (accept), 2 (reject)
        Peer dave = Peer.login(host, "dave", "android_da7e");
        dave.contacts.addRoster(ALICE);
        RyInvite pending = lastInvite(host, xmpp, "dave@im.company.example");
        host.settle(1000);
        assertEquals(RyInvite.State.unhandled, xmpp.provideInviteManager().getInvite(pending.getId()).getState());
        assertFalse(dave.contacts.getEntry(ALICE).isSubscription());

        // Set before bob's request is sent, so the value 1 is in force when it arrives.
        Im.config(host).edit().putInt("user_roster_invite_handle", 1).apply();
        final Peer bobPhone = Peer.login(host, "bob", "android_b0b0");
        bobPhone.contacts.addRoster(ALICE);
        // Acceptance shows on bob's side as a subscribed entry for alice.
        host.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                RyContactEntry entry = bobPhone.contacts.getEntry(ALICE);
                return entry != null && entry.isSubscription();
            }
        }, 10000);
        assertTrue(bobPhone.contacts.getEntry(ALICE).isSubscription());
        assertEquals(RyInvite.State.accept, lastInvite(host, xmpp, "bob@im.company.example").getState());

        Im.config(host).edit().putInt("user_roster_invite_handle", 2).apply();
        Peer carol = Peer.login(host, "carol", "android_ca01");
        carol.contacts.addRoster(ALICE);
        RyInvite rejected = lastInvite(host, xmpp, "carol@im.company.example");
        // Waits on the newest invite's state, then checks carol's invite by its id.
        host.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return xmpp.provideInviteManager().getLastInvite().getState() == RyInvite.State.reject;
            }
        }, 10000);
        assertEquals(RyInvite.State.reject, xmpp.provideInviteManager().getInvite(rejected.getId()).getState());
        // After a settle, carol's entry must still lack a subscription, since the request was
        // rejected.
        host.settle(1000);
        assertFalse(carol.contacts.getEntry(ALICE).isSubscription());
        // Each peer's connection is closed at the end.
        dave.connection.disconnect();
        bobPhone.connection.disconnect();
        carol.connection.disconnect();
    }

    /**
     * Waits until the newest invite comes from this sender, then asserts it. The invite is
     * returned so its id can still be looked up after later requests replace it as the newest.
     */
    private static RyInvite lastInvite(AndroidHost host, final RyXMPPBean xmpp, final String from) {
        host.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                RyInvite last = xmpp.provideInviteManager().getLastInvite();
                return last != null && from.equals(last.getJid());
            }
        }, 10000);
        RyInvite last = xmpp.provideInviteManager().getLastInvite();
        assertNotNull(last);
        assertEquals(from, last.getJid());
        return last;
    }
}
