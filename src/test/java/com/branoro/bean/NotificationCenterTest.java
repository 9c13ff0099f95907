package com.branoro.bean;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.media.SoundPool;
import android.os.Vibrator;

import com.branoro.activity.ChatActivity_;
import com.branoro.activity.MainActivity_;
import com.branoro.activity.SettingActivity_;
import com.branoro.activity.SettingMessageActivity_;
import com.branoro.connect.R;
import com.branoro.helper.ConnectIntentBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import testhost.AndroidHost;
import testhost.Peer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * New-message notifications (NotificationCenter) as bob writes to alice: a notification with his
 * name and the text, a ring and a vibration; with ring and vibration switched off on the message
 * settings screen the count of unread messages takes the title and nothing sounds; the
 * anti-harassment switch and a chat on the no-disturb list silence it too; red-envelope receipts
 * and messages of the chat that is open raise none.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationCenterTest {

    private static final String ALICE = "alice@im.company.example";
    private static final String BOB = "bob@im.company.example";

    private AndroidHost host;
    private NotificationManager notifications;
    private Vibrator vibrator;
    private SoundPool sounds;
    private long lastWhen;

    @Test
    public void notifySoundVibrateSwitches() throws Exception {
        host = AndroidHost.start();
        Context app = host.app();
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        MainActivity_ main = Im.signIn(host, "alice", "alice123");
        NotificationCenter center = NotificationCenter_.getInstance_(app);
        sounds = ReflectionHelpers.getField(center, "mSoundPool");
        Peer bob = Peer.login(host, "bob", "android_b0b0");

        bob.chat.chat(ALICE, "hello", false, null);
        Notification n = next();
        assertEquals("Bob Li", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("hello", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(BOB, shadowOf(n.contentIntent).getSavedIntent().getStringExtra("jid"));
        assertEquals(1, rings());
        assertEquals(500, shadowOf(vibrator).getMilliseconds());

        // ring and vibration off, content hidden: the settings screen
        main.findViewById(R.id.me_rbtn).performClick();
        host.settle(800);
        host.current().findViewById(R.id.mc_setting_btn).performClick();
        host.waitForScreen(SettingActivity_.class, 5000).findViewById(R.id.setting_message_ll).performClick();
        SettingMessageActivity_ settings = host.waitForScreen(SettingMessageActivity_.class, 5000);
        settings.findViewById(R.id.setting_message_voice_sb).performClick();
        settings.findViewById(R.id.setting_message_vibration_sb).performClick();
        settings.findViewById(R.id.setting_message_show_sb).performClick();
        vibrator.vibrate(1);
        bob.chat.chat(ALICE, "second", false, null);
        n = next();
        assertEquals("You have 2 unread messages", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("You have new messages", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(1, rings());
        assertEquals(1, shadowOf(vibrator).getMilliseconds());

        // on again, but anti-harassment on
        settings.findViewById(R.id.setting_message_voice_sb).performClick();
        settings.findViewById(R.id.setting_message_vibration_sb).performClick();
        settings.findViewById(R.id.setting_message_harass_sb).performClick();
        bob.chat.chat(ALICE, "third", false, null);
        next();
        assertEquals(1, rings());
        assertEquals(1, shadowOf(vibrator).getMilliseconds());

        // anti-harassment off, bob's chat on the no-disturb list (the chat settings' switch)
        settings.findViewById(R.id.setting_message_harass_sb).performClick();
        SettingBean_.getInstance_(app).addDistuibSet(BOB);
        bob.chat.chat(ALICE, "fourth", false, null);
        next();
        assertEquals(1, rings());
        SettingBean_.getInstance_(app).removeDistuibSet(BOB);
        bob.chat.chat(ALICE, "fifth", false, null);
        next();
        assertEquals(2, rings());
        assertEquals(500, shadowOf(vibrator).getMilliseconds());

        // a red-envelope receipt, and a message of the open chat: no notification
        Map<String, String> receipt = new HashMap<String, String>();
        receipt.put("actionType", "4");
        receipt.put("sendJid", ALICE);
        receipt.put("receivedJid", BOB);
        bob.chat.chat(ALICE, "opened your red envelope", false, receipt);
        app.startActivity(ConnectIntentBuilder.buildChat(BOB).addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK));
        host.waitForScreen(ChatActivity_.class, 10000);
        bob.chat.chat(ALICE, "in the chat", false, null);
        host.settle(5000);
        assertEquals(lastWhen, current().when);
        assertEquals(2, rings());
        bob.connection.disconnect();
    }

    private int rings() {
        return shadowOf(sounds).getResourcePlaybacks(com.branoro.core.R.raw.ring).size();
    }

    private Notification current() {
        return shadowOf(notifications).getNotification(host.app().getPackageName().hashCode());
    }

    /** Waits for a new notification (the center shows the latest event every 2 s). */
    private Notification next() {
        host.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                Notification n = current();
                return n != null && n.when != lastWhen;
            }
        }, 10000);
        Notification n = current();
        if (n == null || n.when == lastWhen) {
            throw new AssertionError("no new notification");
        }
        lastWhen = n.when;
        return n;
    }
}
