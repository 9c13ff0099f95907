/*
 * Covers each of the three ways out of a file's share sheet in one test, reopening the sheet from
 * the preview before each. The server's share map is read after each step: a link's id is the map
 * key and the file name its value, so the count grows by one per action and the newest id is found
 * by removing the ids already seen. The last step reads the sent chat message's extras from the
 * XMPP message manager.
 */
package com.branoro.cloud;

import android.content.ClipboardManager;
import android.content.Context;
import android.widget.ImageView;

import com.branoro.activity.ContactChooserActivity_;
import com.branoro.activity.MainActivity_;
import com.branoro.bean.Im;
import com.branoro.cloud.android.activity.CloudQrCodeActivity;
import com.branoro.cloud.android.activity.RemoteFilePreviewActivity;
import com.branoro.connect.R;
import com.lannonix.unicorn.xmpp.interfaces.RyMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Map;
import java.util.concurrent.Callable;

import standin.cloud.CloudServer;
import testhost.AndroidHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * A file's share sheet (its preview's share button): "Copy link" makes the link on the server and
 * copies it (as https); the QR code screen shows a new link as a
 * QR code, with the file's name and size; "Send to contact" opens the contact chooser with the
 * link, and the chosen colleague gets it in a chat message. (A phone's screen, for the chooser's
 * lists.)
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h740dp")
public class CloudShareSheetTest {

    @Test
    public void copiesTheLinkShowsItAsQrCodeAndSendsItToAContact() throws Exception {
        final AndroidHost host = AndroidHost.start();
        // The bytes are not a real PDF; only the name matters, and the preview is only opened to
        // reach its share button.
        CloudServer.putFile("alice", 0, 0, "agenda.pdf", "%PDF-1.4 not really".getBytes("UTF-8"));
        MainActivity_ main = Im.signIn(host, "alice", "alice123");
        CloudSession.openCloud(host, main);
        CloudSession.waitForText(host, "agenda.pdf");
        host.clickText("agenda.pdf");
        RemoteFilePreviewActivity preview = host.waitForScreen(RemoteFilePreviewActivity.class, 10000);

        preview.findViewById(R.id.file_share).performClick();
        // Settling lets the share sheet show before its item is clicked by text.
        host.settle(500);
        host.clickText("Copy link");
        final ClipboardManager cm = (ClipboardManager) host.app().getSystemService(Context.CLIPBOARD_SERVICE);
        // The link is copied only after the server has made it, so the clipboard is polled rather
        // than read at once.
        assertTrue(host.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return cm.hasPrimaryClip();
            }
        }, 10000));
        String link = String.valueOf(cm.getPrimaryClip().getItemAt(0).getText());
        Map<String, String> shares = CloudServer.shares("alice");
        assertEquals(1, shares.size());
        String copied = shares.keySet().iterator().next();
        assertEquals("agenda.pdf", shares.get(copied));
        assertTrue(link, link.startsWith("https://") && link.endsWith("/s/" + copied));

        preview.findViewById(R.id.file_share).performClick();
        host.settle(500);
        host.clickText("QR code");
        CloudQrCodeActivity qr = host.waitForScreen(CloudQrCodeActivity.class, 10000);
        shares = CloudServer.shares("alice");
        // The QR code screen makes a new share instead of reusing the copied one, so there are now
        // two and removing the first leaves the new id.
        assertEquals(2, shares.size());
        shares.remove(copied);
        String shareId = shares.keySet().iterator().next();
        assertTrue(host.screen(), host.screen().contains("[agenda.pdf]"));
        // The QR image is decoded back to text, whose last segment must be the new share's id.
        String text = AndroidHost.scanQr((ImageView) qr.findViewById(R.id.qrcode));
        assertTrue(text, text.endsWith("/s/" + shareId));
        // Finishing the QR screen returns to the same preview, whose share button is used again.
        qr.finish();
        host.waitForScreen(RemoteFilePreviewActivity.class, 5000);

        preview.findViewById(R.id.file_share).performClick();
        host.settle(500);
        host.clickText("Send to contact");
        host.waitForScreen(ContactChooserActivity_.class, 10000);
        CloudSession.waitForText(host, "Organisation");
        host.clickText("Organisation");
        CloudSession.waitForText(host, "Research");
        host.clickText("Research");
        // tapRow also finds a row the list has not laid out, as the contact may sit below the
        // visible part of the list.
        CloudSession.tapRow(host, "Bob Li");
        // The confirm button is looked up in every window, since it may not belong to the
        // chooser's own activity window.
        CloudSession.windowView(R.id.btn_sure).performClick();
        assertTrue(host.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                RyMessage last = Im.xmpp(host).provideMessageManager().getLastMessage(BOB);
                return last != null && "3".equals(last.getExtra().get("actionType"));
            }
        }, 10000));
        Map<String, String> sent = Im.xmpp(host).provideMessageManager().getLastMessage(BOB).getExtra();
        assertEquals("agenda.pdf", sent.get("title"));
        assertEquals("openUrl", sent.get("action"));
        assertEquals("pdf", sent.get("widgetExtra"));
        // Sending to a contact makes a third share, and its id is the last segment of the sent
        // URL.
        assertEquals(3, CloudServer.shares("alice").size());
        String url = sent.get("url");
        assertTrue(url, url.startsWith("https://") && CloudServer.shares("alice").containsKey(url.substring(url.lastIndexOf('/') + 1)));
    }

    /**
     * Address of the chosen colleague, whose last message is read to find the sent link.
     */
    private static final String BOB = "bob@im.company.example";
}
