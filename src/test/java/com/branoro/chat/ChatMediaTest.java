package com.branoro.chat;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.branoro.activity.ChatActivity_;
import com.branoro.activity.ChatImageSelectorActivity_;
import com.branoro.activity.ChatSettingActivity_;
import com.branoro.activity.FileSessionActivity_;
import com.branoro.activity.FileTransferActivity_;
import com.branoro.activity.GalleryActivity_;
import com.branoro.activity.NavigationActivity_;
import com.branoro.activity.PhotoViewerActivity_;
import com.branoro.activity.SignedIn;
import com.branoro.connect.R;
import com.lannonix.unicorn.tools.AlgorithmUtils;
import com.lannonix.unicorn.xmpp.interfaces.RyChat;
import com.lannonix.unicorn.xmpp.interfaces.RyRooyeeRichText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import testhost.AndroidHost;
import testhost.HostMediaStore;
import testhost.Peer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What bob sends, as alice opens it from the chat: a picture in the photo viewer (also the chat's
 * pictures from its settings), a place in the map screen and on to a maps app, a file downloaded
 * on her request and then opened by another app, and the chat's file transfers. A photo alice
 * previews and sends at its original size reaches bob as the very file.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h740dp")
public class ChatMediaTest {

    @Test
    public void pictureMapFileTransfersOriginalPhoto() throws Exception {
        final AndroidHost host = AndroidHost.start();
        Chats.signIn(host, "alice", "alice123");
        Peer bob = Peer.login(host, "bob");
        // bob's phone sends a picture, a place and a file
        File picture = new File(host.app().getCacheDir(), "beach.jpg");
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.GREEN);
        FileOutputStream out = new FileOutputStream(picture);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        String md5 = AlgorithmUtils.md5File(picture.getPath());
        List<RyChat.RichObject> image = new ArrayList<RyChat.RichObject>();
        image.add(new RyChat.RichImage(false, md5));
        bob.chat.uploadMediaFile(bob.features.getOfflineFile(), picture.getPath(), md5, "image/jpeg",
                bob.chat.chatInsertDB("alice@im.company.example", image));
        List<RyChat.RichObject> place = new ArrayList<RyChat.RichObject>();
        place.add(new RyChat.RichLocation(23.13, 113.32, 0, "1 Pearl River Road"));
        bob.chat.chat("alice@im.company.example", place);
        File plan = new File(host.app().getCacheDir(), "plan.txt");
        out = new FileOutputStream(plan);
        out.write("step one".getBytes("UTF-8"));
        out.close();
        bob.files.sendFile(bob.features.getOfflineFile(), plan.getPath(), null, "alice@im.company.example").start();

        assertTrue(host.screen(), Chats.rowShows(host, "Bob Li", "[3]", 30000));
        host.clickText("Bob Li");
        ChatActivity_ chat = host.waitForScreen(ChatActivity_.class, 5000);

        // the picture: the viewer opens on it
        Chats.tapLink(host, host.screen().contains("[Image]") ? "[Image]" : "\uFFFC");
        host.waitForScreen(PhotoViewerActivity_.class, 5000);
        assertTrue(host.screen(), SignedIn.shows(host, "1/1", 5000));
        host.current().finish();
        host.waitForScreen(ChatActivity_.class, 5000);

        // the place: the map screen, then a maps app at its point
        Chats.tapLink(host, "1 Pearl River Road");
        NavigationActivity_ map = host.waitForScreen(NavigationActivity_.class, 5000);
        shadowOf(map).clickMenuItem(R.id.action_navigation);
        host.step();
        Intent geo = host.outsideIntents().get(host.outsideIntents().size() - 1);
        assertEquals("geo:23.13,113.32", geo.getDataString());
        map.finish();
        host.waitForScreen(ChatActivity_.class, 5000);

        // the file: downloaded when alice asks, then opened by an app for it
        Chats.tapLink(host, "plan.txt");
        final FileSessionActivity_ file = host.waitForScreen(FileSessionActivity_.class, 5000);
        host.clickText("Download");
        assertTrue(host.screen(), SignedIn.shows(host, "Open", 10000));
        host.clickText("Open");
        Intent view = host.outsideIntents().get(host.outsideIntents().size() - 1);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        File got = new File(view.getData().getPath());
        byte[] bytes = new byte[(int) got.length()];
        FileInputStream in = new FileInputStream(got);
        in.read(bytes);
        in.close();
        assertEquals("step one", new String(bytes, "UTF-8"));
        file.finish();
        host.waitForScreen(ChatActivity_.class, 5000);

        // the chat's transfers, from its menu
        shadowOf(chat).clickMenuItem(R.id.action_transfer);
        host.waitForScreen(FileTransferActivity_.class, 5000);
        assertTrue(host.screen(), SignedIn.shows(host, "plan.txt", 5000));
        host.current().finish();
        host.waitForScreen(ChatActivity_.class, 5000);

        // alice's own photo, previewed and sent at its original size: bob gets the very file
        File photo = new File(android.os.Environment.getExternalStorageDirectory(), "DCIM/Camera/IMG_0002.jpg");
        photo.getParentFile().mkdirs();
        out = new FileOutputStream(photo);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        out.close();
        HostMediaStore.scan(host.app(), photo);
        chat.findViewById(R.id.button_add).performClick();
        host.settle(400);
        chat.findViewById(R.id.select_album).performClick();
        GalleryActivity_ gallery = host.waitForScreen(GalleryActivity_.class, 5000);
        host.settle(500);
        android.widget.GridView grid = (android.widget.GridView) gallery.findViewById(R.id.gridView);
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        host.step();
        gallery.findViewById(R.id.preview_tv).performClick();
        ChatImageSelectorActivity_ preview = host.waitForScreen(ChatImageSelectorActivity_.class, 5000);
        // the picked picture shows as picked
        assertTrue(((android.widget.CompoundButton) preview.findViewById(R.id.select_check)).isChecked());
        ((android.widget.CompoundButton) preview.findViewById(R.id.original_check)).setChecked(true);
        shadowOf(preview).clickMenuItem(R.id.action_send);
        host.waitForScreen(ChatActivity_.class, 5000);
        final String beach = md5;
        // the newest picture in bob's conversation that is not his own beach picture
        assertTrue(host.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                com.lannonix.unicorn.xmpp.interfaces.RyMessage last = bob.messages.getLastMessage("alice@im.company.example");
                return last != null && last.getRichText() != null
                        && last.getRichText().getElements().iterator().next() instanceof RyRooyeeRichText.RyRichImage
                        && !beach.equals(((RyRooyeeRichText.RyRichImage) last.getRichText().getElements().iterator().next()).getUri().getHash());
            }
        }, 15000));
        RyRooyeeRichText.RyRichImage sentImage = (RyRooyeeRichText.RyRichImage) bob.messages
                .getLastMessage("alice@im.company.example").getRichText().getElements().iterator().next();
        assertEquals(AlgorithmUtils.md5File(photo.getPath()), sentImage.getUri().getHash());
        assertEquals(photo.length(), Chats.offlineFile(sentImage.getUri().getHash()).length);
        // the gallery opened with that photo already picked hands it back once, also after the
        // grid is loaded again from the bucket list
        ArrayList<String> picked = new ArrayList<String>();
        picked.add(photo.getPath());
        chat.startActivityForResult(com.branoro.helper.ConnectIntentBuilder.buildChatGallery(picked, false, null), 9);
        gallery = host.waitForScreen(GalleryActivity_.class, 5000);
        host.settle(500);
        android.widget.ListView buckets = (android.widget.ListView) gallery.findViewById(R.id.listView);
        buckets.getOnItemClickListener().onItemClick(buckets, null, 0, 0);
        host.settle(500);
        shadowOf(gallery).clickMenuItem(com.branoro.core.R.id.action_send);
        assertEquals(picked, shadowOf(gallery).getResultIntent().getStringArrayListExtra("files"));
        host.waitForScreen(ChatActivity_.class, 5000);

        // the chat's pictures, from its settings
        shadowOf(chat).clickMenuItem(R.id.action_setting);
        host.waitForScreen(ChatSettingActivity_.class, 5000);
        host.clickText("Pictures");
        host.waitForScreen(PhotoViewerActivity_.class, 5000);
        // the chat's two pictures, bob's and alice's
        assertTrue(host.screen(), SignedIn.shows(host, "1/2", 5000));
    }
}
