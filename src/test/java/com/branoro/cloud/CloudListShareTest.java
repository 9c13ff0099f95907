package com.branoro.cloud;

import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.widget.ImageView;

import com.branoro.ConnectApplication_;
import com.branoro.activity.ContactChooserActivity_;
import com.branoro.activity.MainActivity_;
import com.branoro.activity.SignedIn;
import com.branoro.cloud.android.activity.CloudQrCodeActivity;
import com.branoro.cloud.android.ICallback;
import com.branoro.cloud.android.Result;
import com.branoro.cloud.android.activity.HomeActivity;
import com.branoro.cloud.client.model.ShareItem;
import com.branoro.connect.R;
import com.branoro.model.ShareInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.Callable;

import standin.cloud.CloudServer;
import testhost.AndroidHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * A file chosen in the list's multi-select bar, shared (its Share, then OK): the share is made for
 * that file, and the share sheet offers what the preview's does with its link: "Copy link" copies
 * it (as https), "QR code" shows it as a QR code, "Send to contact" opens the contact chooser with
 * it.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudListShareTest {

    @Test
    public void sharesAFileChosenInTheList() throws Exception {
        AndroidHost host = AndroidHost.start();
        CloudServer.putFile("alice", 0, 0, "agenda.docx", "not really".getBytes("UTF-8"));
        CloudServer.putFile("alice", 0, 0, "minutes.txt", "m".getBytes("UTF-8"));
        MainActivity_ main = SignedIn.main(host, "alice", "alice123");
        HomeActivity home = CloudSession.openCloud(host, main);
        CloudSession.waitForText(host, "agenda.docx");
        CloudSession.longPress(host, "agenda.docx");
        // Share takes one file: off while two are picked, on again at one
        host.clickText("minutes.txt");
        assertFalse(CloudSession.windowView(R.id.btn_bottom_share).isEnabled());
        host.clickText("minutes.txt");
        assertTrue(CloudSession.windowView(R.id.btn_bottom_share).isEnabled());

        String copied = share(host, "Copy link");
        ClipboardManager cm = (ClipboardManager) host.app().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("https://127.0.0.1:18090/s/" + copied, String.valueOf(cm.getPrimaryClip().getItemAt(0).getText()));

        String shown = share(host, "QR code");
        CloudQrCodeActivity qr = host.waitForScreen(CloudQrCodeActivity.class, 10000);
        String text = AndroidHost.scanQr((ImageView) qr.findViewById(R.id.qrcode));
        assertTrue(text, text.endsWith("/s/" + shown));
        qr.finish();
        host.waitForScreen(HomeActivity.class, 5000);

        String sent = share(host, "Send to contact");
        ShareInfo link = host.waitForScreen(ContactChooserActivity_.class, 10000).getIntent().getParcelableExtra("share");
        assertEquals("agenda.docx", link.getTitle());
        assertEquals("https://127.0.0.1:18090/s/" + sent, link.getUrl());

        // the share service lists the three shares made
        final Bundle[] listed = new Bundle[1];
        CloudSession.tab(host, home).mShareService.getShareList(ConnectApplication_.getInstance().getLastUid(), 0, 0, 0, 20,
                new ICallback.Stub() {
                    public void done(Result result) {
                        listed[0] = (Bundle) result.getResult();
                    }
                });
        assertTrue(host.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return listed[0] != null;
            }
        }, 10000));
        ArrayList<ShareItem> items = listed[0].getParcelableArrayList("files");
        assertEquals(3, items.size());
        assertEquals("agenda.docx", items.get(0).name);
    }

    /** The multi-select bar's Share, OK, then this choice of the sheet: the id of the share made for agenda.docx. */
    private static String share(AndroidHost host, String choice) {
        Map<String, String> before = CloudServer.shares("alice");
        CloudSession.windowView(R.id.btn_bottom_share).performClick();
        host.step();
        host.clickText("OK");
        CloudSession.waitForText(host, choice);
        host.clickText(choice);
        Map<String, String> shares = CloudServer.shares("alice");
        shares.keySet().removeAll(before.keySet());
        assertEquals("[agenda.docx]", shares.values().toString());
        return shares.keySet().iterator().next();
    }
}
