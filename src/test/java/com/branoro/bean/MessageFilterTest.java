/*
 * Before signing in, the test collects the call-screen intents through Im.moduleScreens and
 * registers a receiver for ACTION_IM_SEND, so neither a screen start nor a broadcast caused by the
 * first messages is missed. Bob then sends plain and attribute-tagged messages through send(). A
 * final plain message, awaited with waitForBody, marks when the earlier ones have been handled.
 * The visible bodies, the filter count, the broadcasts and the screen intents are then compared.
 * Later phases wait 3.2 s between invitations so that each new one falls outside the 3 s window.
 */
package com.branoro.bean;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.branoro.ConnectApplication;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lannonix.unicorn.xmpp.interfaces.RyMessage;
import com.lannonix.unicorn.xmpp.interfaces.RyMessageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import testhost.AndroidHost;
import testhost.Peer;

import static org.junit.Assert.assertEquals;

/**
 * RyXMPPBean's message filter, between alice (the app) and bob (another phone): red-envelope
 * receipts of others are hidden and counted, her own are shown; call invitations (actionType 7,
 * type 0) are hidden and open the call screen as the callee, once per conference and not twice
 * within 3 s; accept, reject and hang-up are broadcast and stay in the chat, a group call's leave
 * is broadcast and hidden; a group call's invitation opens the call screen for the group, or, when
 * it names her as its peer, hands her the group by broadcast; her own group-assistant messages are
 * hidden from her but reach bob.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageFilterTest {

    private static final String BOB = "bob@im.company.example";

    @Test
    public void redEnvelopesCallSignallingGroupSend() throws Exception {
        final AndroidHost host = AndroidHost.start();
        final ConnectApplication app = (ConnectApplication) host.app();
        // Filled with the intent of each call screen the app starts, in order.
        final List<Intent> calls = Im.moduleScreens(host);
        final List<Intent> signals = new ArrayList<Intent>();
        // Keeps every broadcast intent, in arrival order; the indexes used below depend on that
        // order.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                signals.add(intent);
            }
        }, new IntentFilter(RyXMPPBean.ACTION_IM_SEND));
        Im.signIn(host, "alice", "alice123");
        final RyXMPPBean xmpp = Im.xmpp(host);
        final Peer bob = Peer.login(host, "bob", "android_b0b0");
        // Seconds since the epoch, the unit of the sendTime attribute.
        long now = System.currentTimeMillis() / 1000;

        // Neither sender nor receiver of this receipt is alice, so it is hidden and counted. The
        // next one is her own and stays visible.
        send(bob, "red envelope of carol", "actionType", "4", "sendJid", "carol@im.company.example", "receivedJid", BOB);
        send(bob, "red envelope of alice", "actionType", "4", "sendJid", BOB, "receivedJid", "alice@im.company.example");
        // Two invitations with the same sendTime but different conferences: only c-1 opens a
        // screen, because c-2 comes within 3 s of it.
        send(bob, "call", "actionType", "7", "messageType", "0", "conferenceId", "c-1", "sendJid", BOB, "sendTime", "" + now);
        send(bob, "call again", "actionType", "7", "messageType", "0", "conferenceId", "c-2", "sendJid", BOB, "sendTime", "" + now);
        send(bob, "accept", "actionType", "7", "messageType", "2", "sendJid", BOB);
        send(bob, "reject", "actionType", "7", "messageType", "1", "sendJid", BOB);
        send(bob, "hang up", "actionType", "7", "messageType", "3", "sendJid", BOB);
        send(bob, "leave", "actionType", "7", "messageType", "5", "sendJid", BOB, "groupCall", "1");
        // A plain sentinel: once it is stored, the test takes the eight tagged messages sent
        // before it as handled.
        send(bob, "end");
        waitForBody(host, xmpp, "end");
        // Four broadcasts are expected: accept, reject, hang up and the group call's leave.
        host.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return signals.size() >= 4;
            }
        }, 5000);

        // The sorted bodies hide carol's receipt, both invitations and the leave: 9 sent minus 4
        // hidden leaves 5.
        assertEquals("[accept, end, hang up, red envelope of alice, reject]", sorted(bodies(xmpp)));
        // Only carol's receipt is counted; the hidden call messages leave the count at 1.
        assertEquals(1, xmpp.getFilterCount());
        assertEquals(4, signals.size());
        int groupCalls = 0;
        for (Intent signal : signals) {
            assertEquals(BOB, signal.getStringExtra("sendJid"));
            // Only the leave carries groupCall 1, so exactly one broadcast is a group one.
            groupCalls += "1".equals(signal.getStringExtra("groupCall")) ? 1 : 0;
        }
        assertEquals(1, groupCalls);

        // the invitation opened the call screen once, as the callee of bob's call
        host.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !calls.isEmpty();
            }
        }, 5000);
        assertEquals(1, calls.size());
        Intent call = calls.get(0);
        assertEquals("com.branoro.gnettang", call.getStringExtra("identifier"));
        assertEquals("c-1", call.getStringExtra("conferenceId"));
        // The extra is JSON with the callee as mySelf (Recipient) and bob as peer (Originator).
        JsonObject params = JsonParser.parseString(call.getStringExtra("extra")).getAsJsonObject();
        assertEquals("alice@im.company.example", params.getAsJsonObject("mySelf").get("userId").getAsString());
        assertEquals("Recipient", params.getAsJsonObject("mySelf").get("userType").getAsString());
        assertEquals("Example Co._Research", params.getAsJsonObject("mySelf").get("deptName").getAsString());
        assertEquals(BOB, params.getAsJsonObject("peer").get("userId").getAsString());
        assertEquals("Originator", params.getAsJsonObject("peer").get("userType").getAsString());

        // 3 s later: a known conference is still dropped, a new one rings
        host.settle(3200);
        long later = System.currentTimeMillis() / 1000;
        // c-1 is known, so this invitation is dropped even outside the window; the "after c-1"
        // sentinel shows it was handled without opening a screen.
        send(bob, "call c-1 again", "actionType", "7", "messageType", "0", "conferenceId", "c-1", "sendJid", BOB, "sendTime", "" + later);
        send(bob, "after c-1");
        waitForBody(host, xmpp, "after c-1");
        // A second wait, so that c-3 is not within 3 s of the repeated c-1 invitation.
        host.settle(3200);
        send(bob, "call c-3", "actionType", "7", "messageType", "0", "conferenceId", "c-3", "sendJid", BOB, "sendTime", "" + (later + 3));
        host.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return calls.size() > 1;
            }
        }, 8000);
        assertEquals(2, calls.size());
        assertEquals("c-3", calls.get(1).getStringExtra("conferenceId"));

        // a group call's invitation rings for the group; one that names her as its peer hands her the group by broadcast
        host.settle(3200);
        // Comma-separated callJidArray; participants keep this order, so index 1 is carol.
        String team = "alice@im.company.example,carol@im.company.example";
        long group = System.currentTimeMillis() / 1000;
        send(bob, "group call", "actionType", "7", "messageType", "0", "conferenceId", "g-1", "sendJid", BOB,
                "sendTime", "" + group, "groupCall", "1", "groupJid", "team@discussion.im.company.example", "callJidArray", team);
        host.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return calls.size() > 2;
            }
        }, 8000);
        assertEquals(3, calls.size());
        assertEquals("g-1", calls.get(2).getStringExtra("conferenceId"));
        params = JsonParser.parseString(calls.get(2).getStringExtra("extra")).getAsJsonObject();
        assertEquals("Recipient", params.getAsJsonObject("mySelf").get("userType").getAsString());
        assertEquals("team@discussion.im.company.example", params.getAsJsonObject("group").get("groupId").getAsString());
        // The expected group name is bob's display name, not the discussion JID.
        assertEquals("Bob Li", params.getAsJsonObject("group").get("groupName").getAsString());
        assertEquals("carol@im.company.example", params.getAsJsonObject("group").getAsJsonArray("participants").get(1)
                .getAsJsonObject().get("userId").getAsString());
        host.settle(3200);
        // peerJid names alice, so this invitation is broadcast with the group JSON instead of
        // opening a screen; calls stays at 3.
        send(bob, "group call to her", "actionType", "7", "messageType", "0", "conferenceId", "g-2", "sendJid", BOB,
                "sendTime", "" + (group + 3), "groupCall", "1", "groupJid", "team@discussion.im.company.example",
                "callJidArray", team, "peerJid", "alice@im.company.example");
        host.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return signals.size() > 4;
            }
        }, 8000);
        assertEquals(5, signals.size());
        assertEquals("changeGroup", signals.get(4).getStringExtra("changeGroup"));
        params = JsonParser.parseString(signals.get(4).getStringExtra("groupJson")).getAsJsonObject();
        assertEquals("alice@im.company.example", params.getAsJsonObject("mySelf").get("userId").getAsString());
        // Both members of the team list become participants.
        assertEquals(2, params.getAsJsonObject("group").getAsJsonArray("participants").size());
        assertEquals(3, calls.size());

        // alice's group-assistant message: hidden in her chat, delivered to bob
        Map<String, String> groupSend = new HashMap<String, String>();
        // groupSend 1 marks alice's group-assistant message.
        groupSend.put("groupSend", "1");
        xmpp.provideChat().chat(BOB, "to everyone", false, groupSend);
        host.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                RyMessage last = bob.messages.getLastMessage("alice@im.company.example");
                return last != null && "to everyone".equals(last.getBody());
            }
        }, 10000);
        assertEquals("to everyone", bob.messages.getLastMessage("alice@im.company.example").getBody());
        // Her group-assistant message is missing from her list, while "after c-1" now shows; the
        // later invitations are hidden too.
        assertEquals("[accept, after c-1, end, hang up, red envelope of alice, reject]", sorted(bodies(xmpp)));
        bob.connection.disconnect();
    }

    /**
     * Takes extra as key, value pairs; with no pairs the attribute map is null rather than empty.
     */
    private static void send(Peer from, String body, String... extra) throws Exception {
        Map<String, String> map = new HashMap<String, String>();
        for (int i = 0; i < extra.length; i += 2) {
            map.put(extra[i], extra[i + 1]);
        }
        from.chat.chat("alice@im.company.example", body, false, map.isEmpty() ? null : map);
    }

    private static List<String> bodies(RyXMPPBean xmpp) {
        List<String> list = new ArrayList<String>();
        RyMessageManager messages = xmpp.provideMessageManager();
        // Reads up to 100 messages of bob's chat.
        for (RyMessage m : messages.getMessages(BOB, true, 0, 100)) {
            list.add(m.getBody());
        }
        return list;
    }

    /**
     * Sorts the list in place so that comparing bodies does not depend on arrival order.
     */
    private static String sorted(List<String> list) {
        Collections.sort(list);
        return list.toString();
    }

    /**
     * Polls for up to 10 s until some message of bob's chat has this body.
     */
    private static void waitForBody(AndroidHost host, final RyXMPPBean xmpp, final String body) {
        host.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return bodies(xmpp).contains(body);
            }
        }, 10000);
    }
}
