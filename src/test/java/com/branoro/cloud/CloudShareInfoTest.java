/*
 * Drives one flow end to end under Robolectric: the test builds a two-page PDF and a GIF, puts
 * each on the test cloud server as a share from another user, and delivers the PDF's link as a
 * chat message from that user's peer session. It then follows the link from the message list to
 * the share info screen and the preview. The checks read what the app leaves behind: the top
 * screen's text from the host, the download manager shadow's queued request, the recipient's
 * server listing and the web view's last loaded address.
 */
package com.branoro.cloud;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import com.branoro.activity.ChatActivity_;
import com.branoro.activity.MainActivity_;
import com.branoro.activity.SignedIn;
import com.branoro.chat.Chats;
import com.branoro.cloud.android.activity.CloudShareInfoActivity;
import com.branoro.cloud.android.activity.RemoteFileBrowserActivity;
import com.branoro.cloud.android.activity.RemoteShareFilePreviewActivity;
import com.branoro.connect.R;
import com.branoro.model.ShareInfo;
import com.itextpdf.text.Document;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.PdfWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDownloadManager;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Locale;

import javax.imageio.ImageIO;

import standin.cloud.CloudServer;
import testhost.AndroidHost;
import testhost.Peer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A colleague's share link, sent in a chat as the share sheet sends it, opened by a tap on its
 * message: the screen shows who shared which file and its size; the shared file's preview shows the
 * document's pages as the preview server renders them, hands its download to Android's download
 * manager, and saves the file into the user's own disk, in the folder picked on the folder
 * chooser.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudShareInfoTest {

    @Test
    public void opensASharedFileAndSavesItToMyDisk() throws Exception {
        AndroidHost host = AndroidHost.start();
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        Document doc = new Document();
        PdfWriter.getInstance(doc, pdf);
        doc.open();
        doc.add(new Paragraph("The launch"));
        // Starting a new page before the second paragraph makes the document two pages long, which
        // the preview later shows as "1/2".
        doc.newPage();
        doc.add(new Paragraph("The plan"));
        doc.close();
        byte[] content = pdf.toByteArray();
        // The value putFile returns is handed to share, and the id share returns is the last
        // segment of the link the message carries.
        String shareId = CloudServer.share("alice", 0, CloudServer.putFile("alice", 0, 0, "launch.pdf", content));
        // The recipient's root folder needs a file of its own so the folder chooser has a name to
        // wait for before confirming.
        CloudServer.putFile("bob", 0, 0, "mine.txt", "m".getBytes("UTF-8"));
        MainActivity_ main = SignedIn.main(host, "bob", "bob123");
        // Title, action, widget extra and action type hold the same values that
        // CloudShareSheetTest finds in a message sent from the share sheet.
        ShareInfo share = new ShareInfo("launch.pdf", "", "openUrl", null, "pdf", "https://127.0.0.1:18090/s/" + shareId, null, "3");
        share.setSendJid("alice@im.company.example");
        // The sender's peer session sends the share's map as the message's extras.
        Peer.login(host, "alice").chat.chat("bob@im.company.example", "[Shared file]", false, share.getMap());

        main.findViewById(R.id.message_rbtn).performClick();
        // waitForText wraps its argument in brackets, so the screen must show the bracketed
        // preview text itself.
        CloudSession.waitForText(host, "[Cloud disk share]");
        host.clickText("Alice Chen");
        host.waitForScreen(ChatActivity_.class, 10000);
        CloudSession.waitForText(host, "[Shared file]");
        Chats.tapLink(host, "[Shared file]");
        CloudShareInfoActivity info = host.waitForScreen(CloudShareInfoActivity.class, 5000);
        CloudSession.waitForText(host, "launch.pdf");
        // Locale.US keeps a decimal point in the size: 1536 bytes give 1536 / 1024 = 1.5, shown as
        // "[1.5 KB]".
        assertTrue(host.screen(), host.screen().contains("[Alice Chen]") && host.screen().contains(String.format(Locale.US, "[%.1f KB]", content.length / 1024f)));

        info.findViewById(R.id.layout_share_file).performClick();
        RemoteShareFilePreviewActivity preview = host.waitForScreen(RemoteShareFilePreviewActivity.class, 5000);
        CloudSession.waitForText(host, "1/2");
        // the download goes to Android's download manager, on Wi-Fi or mobile data (not on Wi-Fi: asked first)
        preview.findViewById(R.id.file_download).performClick();
        host.step();
        host.clickText("OK");
        ShadowDownloadManager downloads = shadowOf((DownloadManager) host.app().getSystemService(Context.DOWNLOAD_SERVICE));
        assertEquals(1, downloads.getRequestCount());
        DownloadManager.Request queued = null;
        // Request ids are not known in advance, so ids are tried from 0 until one returns a
        // request; the count asserted above being 1 means this finds the only one.
        for (long id = 0; queued == null; id++) {
            queued = downloads.getRequest(id);
        }
        ShadowDownloadManager.ShadowRequest request = shadowOf(queued);
        assertEquals("http://127.0.0.1:18090/s/api/shareDownload?shareId=" + shareId, request.getUri().toString());
        // The allowed networks are both flags ORed together, so neither Wi-Fi nor mobile data is
        // excluded.
        assertEquals(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE, request.getAllowedNetworkTypes());
        preview.findViewById(R.id.file_move_to_group).performClick();
        RemoteFileBrowserActivity chooser = host.waitForScreen(RemoteFileBrowserActivity.class, 5000);
        CloudSession.waitForText(host, "mine.txt");
        // Confirming with the chooser still at the root saves there, which is why the root listing
        // below must hold the same bytes.
        chooser.findViewById(R.id.btn_select_confirm).performClick();
        assertTrue(SignedIn.toast(host, "Saved to your cloud disk.", 10000));
        assertArrayEquals(content, CloudServer.list("bob", 0, 0).get("launch.pdf"));

        // a shared GIF's preview shows it in the web view, loaded from the share's thumbnail address
        ByteArrayOutputStream gif = new ByteArrayOutputStream();
        // A blank 40 by 30 image is enough, since only the file's GIF type decides how the preview
        // shows it.
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "gif", gif);
        String gifShare = CloudServer.share("alice", 0, CloudServer.putFile("alice", 0, 0, "wave.gif", gif.toByteArray()));
        // Opening the info screen straight from an intent skips the chat; the application context
        // is not an activity, so Android requires FLAG_ACTIVITY_NEW_TASK.
        host.app().startActivity(new Intent(host.app(), CloudShareInfoActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra("CloudShareUrl", "https://127.0.0.1:18090/s/" + gifShare).putExtra("CloudShareJid", "alice@im.company.example"));
        info = host.waitForScreen(CloudShareInfoActivity.class, 5000);
        CloudSession.waitForText(host, "wave.gif");
        info.findViewById(R.id.layout_share_file).performClick();
        WebView web = (WebView) host.waitForScreen(RemoteShareFilePreviewActivity.class, 5000).findViewById(R.id.webkit);
        assertTrue(web.isShown());
        String url = shadowOf(web).getLastLoadedUrl();
        // Only the prefix is checked because the fid value comes from the server.
        assertTrue(url, url != null && url.startsWith("http://127.0.0.1:18090/s/api/shareThumbnail?shareId=" + gifShare + "&fid="));
    }
}
