package com.branoro.plugin;

import android.os.Parcel;

import com.branoro.ConnectApplication;
import com.branoro.activity.SignedIn;
import com.branoro.bean.RyXMPPBean_;
import com.branoro.plugin.aidl.IMideaConnect;
import com.branoro.plugin.aidl.MessageInfo;
import com.lannonix.unicorn.xmpp.interfaces.RyDiscussion;
import com.lannonix.unicorn.xmpp.interfaces.RyMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.Callable;

import standin.xmpp.XmppServer;
import testhost.AndroidHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * What a native plugin asks of the app over IMideaConnect: who is signed in and a colleague's name,
 * the unread messages of a colleague or of a module's service number (as the plugin reads them from
 * the parcel) and marking them read, a chat sent for it, a discussion made, the call state.
 */
@RunWith(RobolectricTestRunner.class)
public class IMideaConnectTest {

    @Test
    public void nativePluginCalls() throws Exception {
        AndroidHost host = AndroidHost.start();
        SignedIn.main(host, "alice", "alice123");
        host.settle(1000);
        final IMideaConnect connect = IMideaConnectImpl_.getInstance_(host.app());
        assertEquals("alice@im.company.example", connect.getJid());
        assertEquals("Bob Li", connect.getNickName("bob@im.company.example"));

        // bob's chat and the News module's push arrive unread
        XmppServer.push("bob@im.company.example", "alice", "chat", "Lunch?");
        XmppServer.push("service_no==news001@im.company.example", "alice", "chat", "Canteen hours");
        assertTrue(host.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return connect.getUnreadMessage("BOB@im.company.example").length == 1
                        && connect.getUnreadMessageForIdentifier("com.branoro.news").length == 1;
            }
        }, 10000));
        Parcel news = parcel(connect.getUnreadMessageForIdentifier("com.branoro.news")[0]);
        news.readLong();
        assertEquals("Canteen hours", news.readString());
        assertEquals("service_no==news001", news.readString());
        assertEquals(0, news.readByte());
        connect.readMessageForIdentifier("com.branoro.news");
        assertEquals(0, connect.getUnreadMessageForIdentifier("com.branoro.news").length);
        Parcel lunch = parcel(connect.getUnreadMessage("bob@im.company.example")[0]);
        long id = lunch.readLong();
        assertEquals("Lunch?", lunch.readString());
        connect.readMessageForMsgId(id);
        assertEquals(0, connect.getUnreadMessage("bob@im.company.example").length);

        // a chat sent for the plugin, with its extras
        connect.chat("bob@im.company.example", "At noon", "{\"from\":\"plugin\"}");
        RyMessage sent = RyXMPPBean_.getInstance_(host.app()).provideMessageManager().getMessages("bob@im.company.example", 0, 1).get(0);
        assertTrue(sent.isSent());
        assertEquals("At noon", sent.getBody());
        assertEquals("plugin", sent.getExtra().get("from"));

        // a discussion with bob and dave
        String room = connect.createDiscussion("bob@im.company.example,dave@im.company.example", "Plans");
        RyDiscussion made = RyXMPPBean_.getInstance_(host.app()).provideDiscussionManager().getDiscussion(room);
        made.login();
        assertEquals(new HashSet<String>(Arrays.asList("alice@im.company.example", "bob@im.company.example", "dave@im.company.example")),
                new HashSet<String>(made.getMembers()));

        connect.getCallState("1");
        assertEquals(1, ((ConnectApplication) host.app()).getCallState());
        connect.getCallState("0");
        assertEquals(0, ((ConnectApplication) host.app()).getCallState());
    }

    /** The message as the plugin's side of the binder reads it. */
    private static Parcel parcel(MessageInfo info) {
        Parcel p = Parcel.obtain();
        info.writeToParcel(p, 0);
        p.setDataPosition(0);
        return p;
    }
}
