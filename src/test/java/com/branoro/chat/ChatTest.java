package com.branoro.chat;

import android.Manifest;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.SystemClock;
import android.text.Editable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.branoro.activity.ChatActivity_;
import com.branoro.activity.GalleryActivity_;
import com.branoro.activity.LocationActivity_;
import com.branoro.activity.SignedIn;
import com.branoro.cloud.android.filebrowser.activity.CloudShareFileActivity;
import com.branoro.connect.R;
import com.ipaulpro.afilechooser.FileChooserActivity;
import com.lannonix.unicorn.xmpp.interfaces.RyMessage;
import com.lannonix.unicorn.xmpp.interfaces.RyRooyeeRichText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import standin.cloud.CloudServer;
import testhost.AndroidHost;
import testhost.HostGeocoder;
import testhost.HostMediaStore;
import testhost.Peer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The chat screen between alice (the app) and bob (another phone): what alice types, picks from
 * the album, records, where she is, a file and a cloud-disk file reach bob as those kinds of
 * message, with their media on the offline file service; a message bob got offers no Resend; bob's answer
 * shows in the open chat.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {

    private AndroidHost host;
    private Peer bob;
    private ChatActivity_ chat;

    @Test
    public void aliceSendsEveryKindBobReceives() throws Exception {
        host = AndroidHost.start();
        File photo = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/IMG_0001.jpg");
        photo.getParentFile().mkdirs();
        Bitmap picture = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.BLUE);
        FileOutputStream out = new FileOutputStream(photo);
        picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        HostMediaStore.scan(host.app(), photo);
        Chats.signIn(host, "alice", "alice123");
        bob = Peer.login(host, "bob");
        bob.say("alice@im.company.example", "hello alice");
        assertTrue(Chats.rowShows(host, "hello alice", "Bob Li", 30000));
        host.clickText("hello alice");
        chat = host.waitForScreen(ChatActivity_.class, 5000);
        // the settings item's word over its picture; the input starts on the Voice picture
        assertTrue(host.screen(), host.screen().contains("[Bob Li] [Chat settings] [Call]"));
        assertEquals(R.drawable.ic_menu_button_mic, shadowOf(((ImageView) chat.findViewById(R.id.button_input_type)).getDrawable()).getCreatedFromResId());

        // text with an emoji from the emoji panel
        chat.findViewById(R.id.button_face).performClick();
        host.settle(500);
        GridView emojis = (GridView) chat.findViewById(R.id.emojicons).findViewById(R.id.Emoji_GridView);
        emojis.performItemClick(emojis.getChildAt(0), 0, 0);
        ((EditText) chat.findViewById(R.id.edit_input_text)).getText().append(" see you");
        chat.findViewById(R.id.button_send).performClick();
        assertEquals("\uD83D\uDE04 see you", bobGets(RyMessage.Type.message, "\uD83D\uDE04 see you").getBody());
        // bob's phone confirmed it: its row offers no Resend, also once the send timeout (20 s) is over
        host.settle(21000);
        bob.say("alice@im.company.example", "fine");
        assertTrue(SignedIn.shows(host, "fine", 5000));
        String sentRow = Chats.rowText(host, "\uD83D\uDE04 see you");
        assertTrue(sentRow, sentRow.contains("see you") && !sentRow.contains("Resend"));

        // a picture from the album: bob gets an image whose JPEG is on the offline file service
        openPanel("Album");
        GalleryActivity_ gallery = host.waitForScreen(GalleryActivity_.class, 5000);
        host.settle(500);
        GridView grid = (GridView) gallery.findViewById(R.id.gridView);
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        host.step();
        shadowOf(gallery).clickMenuItem(com.branoro.core.R.id.action_send);
        RyMessage image = bobGets(RyMessage.Type.message, "[Image]");
        byte[] jpeg = Chats.offlineFile(((RyRooyeeRichText.RyRichImage) image.getRichText().getElements().iterator().next()).getUri().getHash());
        assertEquals((byte) 0xFF, jpeg[0]);
        assertEquals((byte) 0xD8, jpeg[1]);
        // held down, a text offers Copy and Forward, and Copy puts it on the clipboard; the picture, Forward alone
        View popup = holdDown("\uD83D\uDE04 see you").getContentView();
        assertEquals("[Copy] [Forward]", AndroidHost.text(popup));
        ((View) AndroidHost.findText(popup, "Copy").getParent()).performClick();
        assertEquals("\uD83D\uDE04 see you", ((ClipboardManager) host.app().getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());
        PopupWindow held = holdDown(host.screen().contains("[Image]") ? "[Image]" : "\uFFFC");
        assertEquals("[Forward]", AndroidHost.text(held.getContentView()));
        held.dismiss();

        // "hold to talk" held a while: an AMR voice message as long as the recording
        chat.findViewById(R.id.button_input_type).performClick();
        host.settle(300);
        touch(MotionEvent.ACTION_DOWN, chat.findViewById(R.id.text_record_audio));
        host.settle(2000);
        touch(MotionEvent.ACTION_UP, chat.findViewById(R.id.text_record_audio));
        RyMessage voice = bobGets(RyMessage.Type.message, "[Voice]");
        RyRooyeeRichText.RyRichAudio audio = (RyRooyeeRichText.RyRichAudio) voice.getRichText().getElements().iterator().next();
        byte[] amr = Chats.offlineFile(audio.getUri().getHash());
        assertEquals("#!AMR", new String(amr, 0, 5, "US-ASCII"));
        // 20 ms to a 32-byte frame
        assertEquals(audio.getLength() / 20, (amr.length - 6) / 32, 1);
        // a tap too short to record: stop fails, and the recorder is let go all the same
        touch(MotionEvent.ACTION_DOWN, chat.findViewById(R.id.text_record_audio));
        touch(MotionEvent.ACTION_UP, chat.findViewById(R.id.text_record_audio));
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, recorderState());
        // the microphone busy with another recorder: start fails; the recorder is let go, the screen not kept on
        MediaRecorder other = new MediaRecorder();
        other.start();
        touch(MotionEvent.ACTION_DOWN, chat.findViewById(R.id.text_record_audio));
        touch(MotionEvent.ACTION_UP, chat.findViewById(R.id.text_record_audio));
        other.release();
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, recorderState());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        chat.findViewById(R.id.button_input_type).performClick();

        // where alice is, named by the device's geocoder
        shadowOf(host.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        HostGeocoder.name(23.13, 113.32, "1 Pearl River Road");
        ShadowLocationManager gps = shadowOf((LocationManager) host.app().getSystemService(Context.LOCATION_SERVICE));
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        openPanel("Location");
        LocationActivity_ map = host.waitForScreen(LocationActivity_.class, 5000);
        host.settle(500);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(23.13);
        fix.setLongitude(113.32);
        fix.setAccuracy(10);
        fix.setTime(System.currentTimeMillis());
        gps.simulateLocation(fix);
        host.settle(1000);
        shadowOf(map).clickMenuItem(R.id.delivery);
        RyMessage place = bobGets(RyMessage.Type.message, "[Location]1 Pearl River Road");
        RyRooyeeRichText.RyRichLocationElement where =
                (RyRooyeeRichText.RyRichLocationElement) place.getRichText().getElements().iterator().next();
        assertEquals(23.13, where.getLat(), 1e-6);
        assertEquals(113.32, where.getLon(), 1e-6);

        // a file from the phone's storage
        File doc = new File(Environment.getExternalStorageDirectory(), "report.txt");
        out = new FileOutputStream(doc);
        out.write("quarterly report".getBytes("UTF-8"));
        out.close();
        openPanel("File");
        host.waitForScreen(FileChooserActivity.class, 5000);
        host.clickText("report.txt");
        RyMessage file = bobGets(RyMessage.Type.file, "report.txt");
        RyRooyeeRichText.RyRichFile sent = (RyRooyeeRichText.RyRichFile) file.getRichText().getElements().iterator().next();
        assertEquals(16, sent.getSize());
        assertEquals("quarterly report", new String(Chats.offlineFile(sent.getSession()), "UTF-8"));

        // a file of the cloud disk, shared with a link
        CloudServer.putFile("alice", 0, 0, "budget.xlsx", "numbers".getBytes("UTF-8"));
        openPanel("Cloud disk");
        host.waitForScreen(CloudShareFileActivity.class, 5000);
        assertTrue(SignedIn.shows(host, "budget.xlsx", 5000));
        host.clickText("budget.xlsx");
        Chats.dialogButton(host, "OK");
        RyMessage share = bobGets(RyMessage.Type.message, host.app().getString(R.string.cloud_my_share));
        assertEquals("3", share.getExtra().get("actionType"));
        assertEquals("budget.xlsx", share.getExtra().get("title"));
        assertTrue(share.getExtra().get("url"), share.getExtra().get("url").startsWith("http://127.0.0.1:18090/"));
    }

    /** Opens the add button's panel and taps one of its buttons, each by its word. */
    private void openPanel(String button) {
        host.clickText("Add");
        assertTrue(host.screen(), SignedIn.shows(host, "[" + button + "]", 5000));
        host.clickText(button);
    }

    /** Holds down the shown message that reads this; returns the popup it opens. */
    private PopupWindow holdDown(String text) {
        View message = host.findText(text);
        while (!message.isLongClickable()) {
            message = (View) message.getParent();
        }
        message.performLongClick();
        host.step();
        return shadowOf(host.app()).getLatestPopupWindow();
    }

    private void touch(int action, View v) {
        int[] at = new int[2];
        v.getLocationInWindow(at);
        long now = SystemClock.uptimeMillis();
        chat.dispatchTouchEvent(MotionEvent.obtain(now, now, action, at[0] + v.getWidth() / 2f,
                at[1] + v.getHeight() / 2f, 0));
    }

    /** The state of the chat's voice recorder. */
    private int recorderState() {
        return shadowOf(ReflectionHelpers.<MediaRecorder>getField(chat, "recorder")).getState();
    }

    /** Waits for bob's newest message from alice to be this one. */
    private RyMessage bobGets(final RyMessage.Type type, final String body) {
        final RyMessage[] got = new RyMessage[1];
        boolean ok = host.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                got[0] = bob.messages.getLastMessage("alice@im.company.example");
                return got[0] != null && type == got[0].getType() && body.equals(got[0].getBody());
            }
        }, 15000);
        assertTrue("bob's last: " + (got[0] == null ? null : got[0].getType() + " " + got[0].getBody()), ok);
        return got[0];
    }
}
