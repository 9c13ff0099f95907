/*
 * Covers three ways the cloud disk shows a file it has not downloaded, all against files put on
 * CloudServer: a 1200 x 900 PNG and a two-page PDF, both built in memory by picture and pdf. The
 * list row's icon is polled until it holds a 96 x 72 bitmap, and the tapped picture is checked at
 * 320 x 240. The PDF preview's container is polled until page finds a PDFView, then again after
 * the right button until a different PDFView replaces it. ViewDocumentActivity is then started
 * directly, once for the real file and once for an unknown fid, to check the web view's URL and
 * the error path.
 */
package com.branoro.cloud;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.branoro.activity.MainActivity_;
import com.branoro.activity.SignedIn;
import com.branoro.cloud.android.activity.HomeActivity;
import com.branoro.cloud.android.activity.RemoteFilePreviewActivity;
import com.branoro.cloud.android.activity.ViewDocumentActivity;
import com.branoro.connect.R;
import com.itextpdf.text.Document;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.PdfWriter;
import com.joanzapata.pdfview.PDFView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import standin.cloud.CloudServer;
import testhost.AndroidHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the cloud disk shows of a file without downloading it: a picture's thumbnail in the list
 * (96 px), the picture itself at the screen's size when it is tapped, and a document tapped page
 * by page as the preview server renders it; and the document in the server's web view (a screen
 * that nothing in the app starts yet: started with the extras it reads).
 */
@RunWith(RobolectricTestRunner.class)
public class CloudPreviewTest {

    @Test
    public void showsThumbnailsPicturesDocumentPagesAndTheWebView() throws Exception {
        final AndroidHost host = AndroidHost.start();
        CloudServer.putFile("alice", 0, 0, "photo.png", picture(1200, 900));
        CloudServer.putFile("alice", 0, 0, "minutes.pdf", pdf("Minutes, page one", "Page two"));
        MainActivity_ main = SignedIn.main(host, "alice", "alice123");
        CloudSession.openCloud(host, main);
        CloudSession.waitForText(host, "photo.png");

        // the list's icon of the picture becomes its thumbnail
        assertTrue(host.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // bitmap returns null until the icon is a BitmapDrawable, so the poll keeps
                // waiting on any other drawable.
                Bitmap thumb = bitmap(icon(host, "photo.png").getDrawable());
                // The thumbnail keeps the picture's 4:3 shape: 96 wide gives 96 * 900 / 1200 = 72
                // high.
                return thumb != null && thumb.getWidth() == 96 && thumb.getHeight() == 72;
            }
        }, 15000));

        // tapped: the picture scaled to the screen (320 x 470 here)
        host.clickText("photo.png");
        RemoteFilePreviewActivity preview = host.waitForScreen(RemoteFilePreviewActivity.class, 15000);
        ImageView picture = (ImageView) preview.findViewById(R.id.pic_view);
        assertTrue(picture.isShown());
        Bitmap shown = bitmap(picture.getDrawable());
        // Scaled to the 320-wide screen: 320 * 900 / 1200 = 240 high, well within the 470 of
        // height.
        assertEquals(320, shown.getWidth());
        assertEquals(240, shown.getHeight());
        preview.finish();
        host.waitForScreen(HomeActivity.class, 5000);

        // a document: its pages, one at a time
        host.clickText("minutes.pdf");
        final RemoteFilePreviewActivity doc = host.waitForScreen(RemoteFilePreviewActivity.class, 10000);
        // "1/2" is the page counter: the first of two pages.
        CloudSession.waitForText(host, "1/2");
        assertTrue(host.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return page(doc) != null;
            }
        }, 10000));
        // The PDF layout shows and the default layout is hidden once a page is rendered.
        assertTrue(doc.findViewById(R.id.pdf_layout).isShown());
        assertTrue(!doc.findViewById(R.id.lay_default).isShown());
        // Keeps the first page's view so the later wait can tell a new page from it by identity.
        final PDFView first = page(doc);
        // The right button may stay disabled until the first page is ready; this wait's result is
        // not asserted, and the click follows either way.
        host.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return doc.findViewById(R.id.right_btn).isEnabled();
            }
        }, 10000);
        doc.findViewById(R.id.right_btn).performClick();
        // The counter changes as soon as the button is clicked, before the second page arrives.
        assertEquals("2/2", ((TextView) doc.findViewById(R.id.page_tv)).getText().toString());
        assertTrue(host.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Compares references: the second page shows as a new PDFView in the container,
                // not the same one redrawn.
                return page(doc) != null && page(doc) != first;
            }
        }, 10000));

        // the document in the server's web view
        doc.finish();
        // gid 0 with the fid CloudServer gives minutes.pdf at the root of group 0, where it was
        // put, and its name.
        host.app().startActivity(new Intent(host.app(), ViewDocumentActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra("current_gid", 0L).putExtra("current_fid", CloudServer.fid("alice", 0, 0, "minutes.pdf"))
                .putExtra("current_name", "minutes.pdf"));
        final WebView web = (WebView) host.waitForScreen(ViewDocumentActivity.class, 5000).findViewById(R.id.webkit);
        assertTrue(host.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                String url = shadowOf(web).getLastLoadedUrl();
                // Only the prefix is checked, because the ticket value follows it.
                return url != null && url.startsWith("http://127.0.0.1:18090/webdoc/view?ticket=");
            }
        }, 10000));

        // a file no longer on the server: told so, and the screen closes instead of staying blank
        host.current().finish();
        host.app().startActivity(new Intent(host.app(), ViewDocumentActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra("current_gid", 0L).putExtra("current_fid", 987654L)
                .putExtra("current_name", "gone.pdf"));
        // The error toast comes first, then the poll below waits until the current screen is no
        // longer a ViewDocumentActivity.
        assertTrue(SignedIn.toast(host, "Could not open the file.", 10000));
        assertTrue(host.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !(host.current() instanceof ViewDocumentActivity);
            }
        }, 5000));
    }

    /**
     * One solid colour over the whole image; only the width and height matter to the checks, and
     * the bytes are PNG.
     */
    private static byte[] picture(int width, int height) throws Exception {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.ORANGE);
        g.fillRect(0, 0, width, height);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /**
     * One paragraph per string, with newPage before every one after the first, so n strings give n
     * pages; closing the document writes the PDF into out before toByteArray reads it.
     */
    private static byte[] pdf(String... pages) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Document doc = new Document();
        PdfWriter.getInstance(doc, out);
        doc.open();
        for (int i = 0; i < pages.length; i++) {
            if (i > 0) {
                doc.newPage();
            }
            doc.add(new Paragraph(pages[i]));
        }
        doc.close();
        return out.toByteArray();
    }

    /**
     * null for any drawable that is not a BitmapDrawable, which the polls treat as not loaded yet.
     */
    private static Bitmap bitmap(Drawable d) {
        return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap() : null;
    }

    /** The icon of the list row that shows this name. */
    private static ImageView icon(AndroidHost host, String name) {
        // Climbs from the name's text view to the row, the view whose parent is the AdapterView;
        // if no ancestor is one, the climb reaches a null parent and fails with a
        // NullPointerException.
        View v = host.findText(name);
        while (!(v.getParent() instanceof AdapterView)) {
            v = (View) v.getParent();
        }
        return (ImageView) v.findViewById(R.id.file_icon);
    }

    /** The page shown by the preview, or null. */
    private static PDFView page(RemoteFilePreviewActivity doc) {
        android.view.ViewGroup container = (android.view.ViewGroup) doc.findViewById(R.id.container);
        // Only the container's first child counts, and only if it is a PDFView.
        return container.getChildCount() > 0 && container.getChildAt(0) instanceof PDFView
                ? (PDFView) container.getChildAt(0) : null;
    }
}
