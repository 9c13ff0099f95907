/*
 * Drives one signed-in session through every call path and checks what each hands the call module.
 * Every module screen's intent is recorded in creation order, so the list's size counts the calls
 * made so far and each new call is its last entry. nextCall waits for the next entry, params
 * parses its JSON parameters, and user reads one field of them. Bob signs in as a second client so
 * the group call's notice can be read on his side.
 */
package com.branoro.bean;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import com.branoro.activity.ChatActivity_;
import com.branoro.activity.ContactChooserActivity_;
import com.branoro.activity.MainActivity_;
import com.branoro.connect.R;
import com.branoro.helper.ConnectIntentBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import testhost.AndroidHost;
import testhost.Peer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Calls (CallBean): in a chat with bob, the phone sheet's company phone opens the call module
 * (com.branoro.gnettang) with alice as caller and bob as callee, its company line calls bob's
 * mobile through the module, its plain line dials the mobile; the session tab's phone button with
 * two colleagues makes a discussion and a group call, which also tells the members by an
 * actionType 7 message. The module is not on this device, so each call screen says so and closes.
 */
@RunWith(RobolectricTestRunner.class)
public class CallBeanTest {

    /**
     * Bob's jid serves as the chat partner, as the chooser's first pick and as the first expected
     * participant.
     */
    private static final String BOB = "bob@im.company.example";

    @Test
    public void chatSheetAndGroupCall() throws Exception {
        final AndroidHost host = AndroidHost.start();
        Application app = host.app();
        // Registered before sign-in, so every ModuleNativeActivity_ created afterwards is caught;
        // entry 0 is the first call, entry 1 the second, and so on.
        final List<Intent> calls = Im.moduleScreens(host);
        MainActivity_ main = Im.signIn(host, "alice", "alice123");
        // Bob's own connection receives the discussion message the group call sends.
        final Peer bob = Peer.login(host, "bob", "android_b0b0");

        // the chat's phone sheet
        app.startActivity(ConnectIntentBuilder.buildChat(BOB).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        ChatActivity_ chat = host.waitForScreen(ChatActivity_.class, 10000);
        // Each option is picked from a freshly opened phone sheet.
        openSheet(host, chat);
        host.clickText("Company phone");
        // The company phone is the first module screen, so the count is 1.
        JsonObject call = params(nextCall(host, calls, 1));
        assertEquals("alice@im.company.example", user(call, "mySelf", "userId"));
        assertEquals("Originator", user(call, "mySelf", "userType"));
        assertEquals("Example Co._Research", user(call, "mySelf", "deptName"));
        assertEquals(BOB, user(call, "peer", "userId"));
        assertEquals("Bob Li", user(call, "peer", "userName"));
        assertEquals("Recipient", user(call, "peer", "userType"));
        Intent first = calls.get(0);
        assertEquals("com.branoro.gnettang", first.getStringExtra("identifier"));
        assertEquals(1, first.getIntExtra("nSimulateMesageType", 0));
        assertTrue(first.getStringArrayListExtra("tels").contains("呼叫对方的手机:13800000002"));
        assertTrue(first.getStringArrayListExtra("tels").contains("切换到自己的手机:13800000001"));
        // Waits for the module's "not installed" toast, then for the chat to be back on top before
        // the next sheet.
        host.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "This app is not installed".equals(ShadowToast.getTextOfLatestToast());
            }
        }, 5000);
        host.waitForScreen(ChatActivity_.class, 5000);

        openSheet(host, chat);
        host.clickText("Call 13800000002 via the company line");
        // The company line is the second call; the peer's userId carries the (86) prefix, while
        // bindPhoneNumber and the tel extra hold the bare number.
        call = params(nextCall(host, calls, 2));
        assertEquals("(86)13800000002", user(call, "peer", "userId"));
        assertEquals("13800000002", user(call, "peer", "bindPhoneNumber"));
        assertEquals("13800000002", calls.get(1).getStringExtra("tel"));
        host.waitForScreen(ChatActivity_.class, 5000);

        openSheet(host, chat);
        host.clickText("Call 13800000002");
        // The plain line leaves the app: its dial intent is the last outside intent, and the count
        // stays at 2 because no module screen opened.
        Intent dial = host.outsideIntents().get(host.outsideIntents().size() - 1);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals(Uri.parse("tel:13800000002"), dial.getData());
        assertEquals(2, calls.size());
        chat.finish();
        host.waitForScreen(MainActivity_.class, 5000);

        // the session tab's phone button, two colleagues chosen: a discussion and a group call
        main.findViewById(R.id.phone).performClick();
        Activity chooser = host.waitForScreen(ContactChooserActivity_.class, 5000);
        // The chooser answers with two jids in this order; the participants and callJidArray keep
        // that order.
        chooser.setResult(Activity.RESULT_OK, new Intent().putExtra("jids", new String[]{BOB, "carol@im.company.example"}));
        chooser.finish();
        call = params(nextCall(host, calls, 3));
        assertEquals("Originator", user(call, "mySelf", "userType"));
        final String room = call.getAsJsonObject("group").get("groupId").getAsString();
        assertTrue(room, room.endsWith("@discussion.im.company.example"));
        JsonArray members = call.getAsJsonObject("group").getAsJsonArray("participants");
        assertEquals(2, members.size());
        assertEquals(BOB, members.get(0).getAsJsonObject().get("userId").getAsString());
        assertEquals("carol@im.company.example", members.get(1).getAsJsonObject().get("userId").getAsString());
        // Bob sees the notice in the new discussion room, which can take long on a loaded machine.
        host.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return bob.lastIn(room) != null;
            }
        }, 60000);
        Map<String, String> extra = bob.lastIn(room).getExtra();
        assertEquals("7", extra.get("actionType"));
        assertEquals("1", extra.get("groupCall"));
        assertEquals(BOB + ",carol@im.company.example", extra.get("callJidArray"));
        assertEquals("alice@im.company.example", extra.get("sendJid"));
        bob.connection.disconnect();
    }

    /**
     * The add button opens the chat's panel, a step lets it lay out, then select_phone opens the
     * phone sheet, and settling gives the sheet time to show.
     */
    private static void openSheet(AndroidHost host, ChatActivity_ chat) {
        chat.findViewById(R.id.button_add).performClick();
        host.step();
        chat.findViewById(R.id.select_phone).performClick();
        host.settle(500);
    }

    /**
     * Waits for at least count entries, then requires exactly count, so an extra module screen
     * fails the test; count is 1-based, so count 3 returns calls.get(2).
     */
    private static Intent nextCall(AndroidHost host, final List<Intent> calls, final int count) {
        host.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return calls.size() >= count;
            }
        }, 60000); // the group call waits for the discussion it creates: a loaded machine takes long
        assertEquals(count, calls.size());
        return calls.get(count - 1);
    }

    /**
     * The call's parameters arrive as one JSON string in the "extra" extra.
     */
    private static JsonObject params(Intent call) {
        return JsonParser.parseString(call.getStringExtra("extra")).getAsJsonObject();
    }

    /**
     * For example, user(call, "peer", "userId") reads the userId of the peer object; a missing
     * object or field throws and fails the test.
     */
    private static String user(JsonObject params, String who, String field) {
        return params.getAsJsonObject(who).get(field).getAsString();
    }
}
