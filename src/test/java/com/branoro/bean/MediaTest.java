/*
 * One test signs alice in, logs bob in as a second XMPP client, and has him publish an avatar and
 * send a picture and a voice file. It waits until both media messages are in alice's message
 * store, then resolves vCard and message URIs through the app's image loader and checks bitmap
 * sizes. Last it opens the chat, taps the voice span and polls the audio player until it starts
 * and stops. The helpers build PNG bytes, write them into the cache dir, send media by storing and
 * then uploading, pull a media URI out of stored messages, and find a text view in a view tree.
 */
package com.branoro.bean;

import android.graphics.Bitmap;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.branoro.activity.ChatActivity_;
import com.branoro.helper.ConnectIntentBuilder;
import com.branoro.tool.AvatarUtil;
import com.lannonix.unicorn.tools.AlgorithmUtils;
import com.lannonix.unicorn.tools.RyUriUtils;
import com.lannonix.unicorn.xmpp.interfaces.RyChat;
import com.lannonix.unicorn.xmpp.interfaces.RyRooyeeRichText;
import com.lannonix.unicorn.xmpp.interfaces.RyVCard;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import testhost.AndroidHost;
import testhost.Peer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Pictures and voice from the XMPP side, as alice's app shows and plays them: head images by vCard
 * (bob's uploaded avatar; for carol, who has none, one drawn from her name) and a picture bob sent,
 * all through the app's image loader (RooyeeImageDownloader); bob's voice message played from the
 * chat (RooyeeAudioPlayer): fetched from the offline-file service into the cache, then played.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaTest {

    /**
     * Bare JIDs: every send() goes to ALICE, and uri() reads only the messages from BOB.
     */
    private static final String ALICE = "alice@im.company.example";
    private static final String BOB = "bob@im.company.example";

    @Test
    public void headImagesPictureAndVoice() throws Exception {
        final AndroidHost host = AndroidHost.start();
        Im.signIn(host, "alice", "alice123");
        final RyXMPPBean xmpp = Im.xmpp(host);
        final Peer bob = Peer.login(host, "bob", "android_b0b0");

        // Loads bob's current vCard before replacing its avatar and saving it; the 60x40 size
        // asserted later comes from this PNG.
        RyVCard card = bob.vCards.getVCard(BOB);
        card.load();
        card.setAvatar(png(60, 40));
        card.save();
        File picture = file(host, "picture.png", png(80, 30));
        // The voice bytes are kept so that the cached download can be compared with them byte for
        // byte.
        byte[] voice = ("#!AMR\n" + "voice of bob").getBytes("UTF-8");
        File audio = file(host, "voice.amr", voice);
        // Each rich object carries the md5 of its file, the same digest send() passes to the
        // upload.
        send(bob, picture, "image/png", new RyChat.RichImage(false, AlgorithmUtils.md5File(picture.getPath())));
        send(bob, audio, "audio/amr", new RyChat.RichAudio(AlgorithmUtils.md5File(audio.getPath()), 2000, "audio/amr"));
        // uri() throws when it finds no element of the asked kind, so both media messages must be
        // stored first.
        host.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return xmpp.provideMessageManager().getMessages(BOB, 0, 10).size() == 2;
            }
        }, 15000);

        ImageLoader images = ConnectApplicationBean_.getInstance_(host.app()).getImageLoader();
        // A 60x40 result shows the avatar was read from bob's saved vCard and not drawn.
        Bitmap avatar = images.loadImageSync(RyUriUtils.buildVCardUri(BOB));
        assertEquals(60, avatar.getWidth());
        assertEquals(40, avatar.getHeight());
        // carol has no avatar here; only the width is compared with the bitmap AvatarUtil draws
        // from her display name.
        Bitmap drawn = images.loadImageSync(RyUriUtils.buildVCardUri("carol@im.company.example"));
        Bitmap expected = AvatarUtil.generateBitmap("Carol Wang", host.app(), false);
        assertEquals(expected.getWidth(), drawn.getWidth());
        String pictureUri = uri(xmpp, RyRooyeeRichText.RyRichImage.class);
        Bitmap received = images.loadImageSync(pictureUri);
        assertEquals(80, received.getWidth());
        assertEquals(30, received.getHeight());

        // the voice message in the chat: a tap fetches it and plays it
        host.app().startActivity(ConnectIntentBuilder.buildChat(BOB).addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK));
        ChatActivity_ chat = host.waitForScreen(ChatActivity_.class, 10000);
        host.settle(1500);
        // find() searches depth first for the first text view containing this marker;
        // host.screen() becomes the failure message if none is found.
        TextView voiceView = find(chat.getWindow().getDecorView(), "[Voice]");
        assertNotNull(host.screen(), voiceView);
        Spanned text = (Spanned) voiceView.getText();
        // Calls the first clickable span directly, as a tap on it would, which starts the fetch
        // and then the playback.
        text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(voiceView);
        final RooyeeAudioPlayer player = RooyeeAudioPlayer_.getInstance_(host.app());
        host.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return player.isPlaying();
            }
        }, 10000);
        assertTrue(player.isPlaying());
        String audioUri = uri(xmpp, RyRooyeeRichText.RyRichAudio.class);
        // Once playback has started, the loader's disk cache holds the file under the audio URI
        // with exactly the bytes bob uploaded.
        assertArrayEquals(voice, java.nio.file.Files.readAllBytes(images.getDiskCache().get(audioUri).toPath()));
        // Playback must end without a further tap.
        host.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !player.isPlaying();
            }
        }, 10000);
        assertFalse(player.isPlaying());
        bob.connection.disconnect();
    }

    /**
     * The colour is arbitrary; only the width and height matter to the asserts. Quality 100 with
     * PNG encoding keeps the size exact.
     */
    private static byte[] png(int width, int height) {
        Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        b.eraseColor(0xFFC62828);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /**
     * Writes into the app's cache dir, replacing any file with the same name.
     */
    private static File file(AndroidHost host, String name, byte[] data) throws Exception {
        File f = new File(host.app().getCacheDir(), name);
        FileOutputStream out = new FileOutputStream(f);
        out.write(data);
        out.close();
        return f;
    }

    /** Bob's message with this media: stored first, sent once the file is on the offline-file service. */
    private static void send(Peer bob, File file, String mime, RyChat.RichObject media) {
        List<RyChat.RichObject> body = new ArrayList<RyChat.RichObject>(Arrays.asList(media));
        // The string this returns ties the later upload to the message just stored.
        String packet = bob.chat.chatInsertDB(ALICE, body);
        bob.chat.uploadMediaFile(bob.features.getOfflineFile(), file.getPath(), AlgorithmUtils.md5File(file.getPath()), mime, packet);
    }

    /** The uri of the media element of this kind in alice's messages from bob. */
    private static String uri(RyXMPPBean xmpp, Class<?> kind) {
        // Reads only the first 10 messages from bob, enough for the two sent here, and returns the
        // first element of the asked kind.
        for (com.lannonix.unicorn.xmpp.interfaces.RyMessage m : xmpp.provideMessageManager().getMessages(BOB, 0, 10)) {
            for (RyRooyeeRichText.RyRichElement e : m.getRichText().getElements()) {
                if (kind.isInstance(e)) {
                    // Any match that is not an image is cast to an audio element, so only these
                    // two kinds are expected.
                    return e instanceof RyRooyeeRichText.RyRichImage ? ((RyRooyeeRichText.RyRichImage) e).getUri().toString()
                            : ((RyRooyeeRichText.RyRichAudio) e).getUri().toString();
                }
            }
        }
        throw new AssertionError("no " + kind.getSimpleName() + " from bob");
    }

    /**
     * Depth first from v: returns the first text view whose text contains the string, or null.
     * String.valueOf turns a null text into "null".
     */
    private static TextView find(View v, String text) {
        if (v instanceof TextView && String.valueOf(((TextView) v).getText()).contains(text)) {
            return (TextView) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView found = find(((ViewGroup) v).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
