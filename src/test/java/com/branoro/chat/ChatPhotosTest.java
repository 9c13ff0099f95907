/*
 * Runs the chat screen against a started host: two JPEGs of different colours are written to the
 * camera folder and scanned, alice signs in, and bob's message gives her a chat row to open. The
 * test then sends the two photos from the strip at original size, takes a third photo through the
 * camera intent and sends it from the preview. images() collects the content hashes of the
 * pictures bob has from alice. The set gathered after the strip step is what lets the camera step
 * find the one new picture.
 */
package com.branoro.chat;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.text.format.Formatter;
import android.widget.TextView;

import com.branoro.activity.ChatActivity_;
import com.branoro.activity.ChatImageSelectorActivity_;
import com.lannonix.unicorn.tools.AlgorithmUtils;
import com.branoro.connect.R;
import com.lannonix.unicorn.xmpp.interfaces.RyMessage;
import com.lannonix.unicorn.xmpp.interfaces.RyRooyeeRichText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;

import testhost.AndroidHost;
import testhost.HostMediaStore;
import testhost.Peer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The chat's own photo routes: two photos picked in its strip of the phone's latest show the send
 * bar with their count and size, and sent at their original size reach bob as the very files; a
 * photo taken with the camera app opens picked in the preview, and sent reaches bob as a picture.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h740dp")
public class ChatPhotosTest {

    @Test
    public void stripAndCamera() throws Exception {
        final AndroidHost host = AndroidHost.start();
        // The colours differ so the two files, and their hashes, differ; equal hashes would
        // collapse into one entry of the set compared later.
        File first = photo(host, "IMG_0101.jpg", Color.BLUE);
        File second = photo(host, "IMG_0102.jpg", Color.RED);
        Chats.signIn(host, "alice", "alice123");
        final Peer bob = Peer.login(host, "bob");
        bob.say("alice@im.company.example", "send me the photos");
        // The row must show bob's message before it can be tapped to open the chat.
        assertTrue(Chats.rowShows(host, "send me the photos", "Bob Li", 30000));
        host.clickText("send me the photos");
        ChatActivity_ chat = host.waitForScreen(ChatActivity_.class, 5000);

        chat.findViewById(R.id.button_add).performClick();
        final RecyclerView strip = (RecyclerView) chat.findViewById(R.id.photo_recycler_view);
        assertTrue(host.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The wait needs both children, because getChildAt(0) and getChildAt(1) below
                // would be null while the strip is still filling.
                return strip.isShown() && strip.getChildCount() == 2;
            }
        }, 20000));
        strip.getChildAt(0).findViewById(R.id.image_item).performClick();
        strip.getChildAt(1).findViewById(R.id.image_item).performClick();
        // step runs the queued work from both clicks before the send bar is checked.
        host.step();
        assertTrue(chat.findViewById(R.id.send_photo_layout).isShown());
        assertEquals("Send 2 photos?", ((TextView) chat.findViewById(R.id.send_photo)).getText().toString());
        // The expected size is built with the same Formatter over the summed file lengths, so the
        // unit and rounding match whatever the device locale yields.
        assertEquals("Send 2 original photos (" + Formatter.formatFileSize(chat, first.length() + second.length()) + ")?",
                ((TextView) chat.findViewById(R.id.send_original_photo)).getText().toString());

        chat.findViewById(R.id.send_original_photo).performClick();
        assertTrue(host.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return images(bob).size() == 2;
            }
        }, 15000));
        // Matching the local files' MD5 values to bob's hashes shows the originals arrived byte
        // for byte, not re-encoded.
        Set<String> hashes = images(bob);
        Set<String> sent = new HashSet<String>();
        sent.add(AlgorithmUtils.md5File(first.getPath()));
        sent.add(AlgorithmUtils.md5File(second.getPath()));
        assertEquals(sent, hashes);
        assertTrue(!chat.findViewById(R.id.send_photo_layout).isShown());

        // the camera app takes a photo into the file the chat names
        chat.findViewById(R.id.button_add).performClick();
        // settle gives the add panel time to appear, so the camera button can be tapped.
        host.settle(400);
        chat.findViewById(R.id.select_camera).performClick();
        host.step();
        // The newest outside intent is the one the camera tap just launched.
        Intent camera = host.outsideIntents().get(host.outsideIntents().size() - 1);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Bitmap shot = Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888);
        shot.eraseColor(Color.GREEN);
        // the picture goes where the media store keeps the Uri it was handed
        Cursor target = host.app().getContentResolver().query((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT),
                new String[] {MediaStore.Images.Media.DATA}, null, null, null);
        // The row's first column is the file path behind the Uri. The JPEG is written there before
        // the result is answered, so the file exists once RESULT_OK is delivered.
        target.moveToFirst();
        FileOutputStream out = new FileOutputStream(target.getString(0));
        target.close();
        shot.compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        // The result carries no data, so the picture can only be found through the Uri the chat
        // put in EXTRA_OUTPUT.
        host.answer(camera, Activity.RESULT_OK, null);
        ChatImageSelectorActivity_ preview = host.waitForScreen(ChatImageSelectorActivity_.class, 5000);
        shadowOf(preview).clickMenuItem(R.id.action_send);
        host.waitForScreen(ChatActivity_.class, 5000);
        assertTrue(host.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return images(bob).size() == 3;
            }
        }, 15000));
        // Removing the two earlier hashes from the three leaves exactly one, which is why
        // iterator().next() is enough.
        Set<String> third = images(bob);
        third.removeAll(hashes);
        byte[] jpeg = Chats.offlineFile(third.iterator().next());
        Bitmap got = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        // A 30 by 20 result shows the photo kept its size. The centre pixel at (15, 10) is checked
        // with loose bounds because JPEG compression shifts colours slightly.
        assertEquals(30, got.getWidth());
        assertEquals(20, got.getHeight());
        assertTrue(Color.green(got.getPixel(15, 10)) > 200 && Color.red(got.getPixel(15, 10)) < 50);
    }

    /** The hashes of the pictures that bob has from alice. */
    private static Set<String> images(Peer bob) {
        Set<String> hashes = new HashSet<String>();
        for (RyMessage m : bob.messages.getMessages("alice@im.company.example", 0, 10)) {
            // A message counts only when it has rich text whose first element is an image.
            // Messages without rich text, such as plain text, are skipped.
            if (m.getRichText() != null && m.getRichText().getElements().iterator().next() instanceof RyRooyeeRichText.RyRichImage) {
                hashes.add(((RyRooyeeRichText.RyRichImage) m.getRichText().getElements().iterator().next()).getUri().getHash());
            }
        }
        return hashes;
    }

    private static File photo(AndroidHost host, String name, int color) throws Exception {
        // The file is written as a 64 by 48 JPEG at quality 90, then registered through
        // HostMediaStore.scan. The returned File is what the test later measures and hashes.
        File photo = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/" + name);
        photo.getParentFile().mkdirs();
        Bitmap picture = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        picture.eraseColor(color);
        FileOutputStream out = new FileOutputStream(photo);
        picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        HostMediaStore.scan(host.app(), photo);
        return photo;
    }
}
