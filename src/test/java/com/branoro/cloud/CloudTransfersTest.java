package com.branoro.cloud;

import android.net.ConnectivityManager;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;

import com.branoro.activity.MainActivity_;
import com.branoro.activity.SignedIn;
import com.branoro.cloud.android.activity.HomeActivity;
import com.branoro.cloud.android.activity.RemoteFilePreviewActivity;
import com.branoro.cloud.android.trans.TransModel;
import com.branoro.cloud.android.transport.TransportActivity;
import com.branoro.connect.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;

import standin.cloud.CloudServer;
import testhost.AndroidHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The transfer list (the cloud home's third tab): a download that stalls is paused from its row;
 * resumed, it asks only for the bytes it lacks. The transfers follow the network too: when it is
 * lost (Android's connectivity broadcast) the running download is paused; when Wi-Fi comes, it
 * goes on from where it stopped and ends with the whole file. The finished task is removed from
 * the list together with its local file.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudTransfersTest {

    private static final int SIZE = 300000;
    private static final int HELD_AFTER = 64 * 1024;

    @Test
    public void pausesAndResumesByHandAndWithTheNetworkThenRemoves() throws Exception {
        final AndroidHost host = AndroidHost.start();
        final byte[] content = new byte[SIZE];
        new Random(7).nextBytes(content);
        CloudServer.putFile("alice", 0, 0, "film.bin", content);
        CloudServer.holdDownloads(HELD_AFTER);

        MainActivity_ main = SignedIn.main(host, "alice", "alice123");
        HomeActivity home = CloudSession.openCloud(host, main);
        CloudSession.waitForText(host, "film.bin");
        host.clickText("film.bin");
        RemoteFilePreviewActivity preview = host.waitForScreen(RemoteFilePreviewActivity.class, 10000);
        preview.findViewById(R.id.file_download).performClick();
        host.step();
        host.clickText("OK");
        preview.finish();
        host.waitForScreen(HomeActivity.class, 5000);

        home.findViewById(R.id.rb_transport).performClick();
        TransportActivity transfers = (TransportActivity) CloudSession.tab(host, home);
        transfers.findViewById(R.id.btn_transport_download).performClick();
        CloudSession.waitForText(host, "film.bin");
        // running (held by the network after 64 KiB): its button pauses it
        assertTrue(host.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return operator(host, "film.bin").isShown() && CloudSession.transfer(host, TransModel.STATUS) == TransModel.STATUS_WAITING;
            }
        }, 15000));
        operator(host, "film.bin").performClick();
        CloudSession.waitForText(host, "Paused");
        // the transfer thread learns of the pause on its service's next pass (once a second),
        // and stops at the next bytes that come
        host.settle(2500);
        CloudServer.releaseDownloads();
        assertTrue(host.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return CloudSession.transfer(host, TransModel.IS_RUNNING) == 0;
            }
        }, 15000));
        final File root = Environment.getExternalStorageDirectory();
        long part = CloudSession.find(root, "film.bin").length();
        assertTrue(String.valueOf(part), part >= HELD_AFTER && part < SIZE);
        assertEquals(TransModel.STATUS_PAUSED, CloudSession.transfer(host, TransModel.STATUS));

        // resumed by hand: it asks for the rest (stalling again, all it may have on the phone)
        CloudServer.holdDownloads(HELD_AFTER);
        operator(host, "film.bin").performClick();
        final long held = part + HELD_AFTER;
        assertTrue(host.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return CloudSession.transfer(host, TransModel.IS_RUNNING) == 1 && CloudSession.find(root, "film.bin").length() == held;
            }
        }, 15000));
        host.settle(500);
        // the network is lost: paused again
        host.network(-1);
        assertTrue(host.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return CloudSession.transfer(host, TransModel.STATUS) == TransModel.STATUS_PAUSED;
            }
        }, 10000));
        host.settle(2500);
        CloudServer.releaseDownloads();
        assertTrue(host.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return CloudSession.transfer(host, TransModel.IS_RUNNING) == 0;
            }
        }, 15000));
        long part2 = CloudSession.find(root, "film.bin").length();
        assertTrue(String.valueOf(part2), part2 >= held && part2 < SIZE);

        // Wi-Fi: the rest of the file, from where it stopped
        host.network(ConnectivityManager.TYPE_WIFI);
        assertTrue(host.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                File f = CloudSession.find(root, "film.bin");
                return CloudSession.transfer(host, TransModel.STATUS) == TransModel.STATUS_SUCCEED && Arrays.equals(CloudSession.read(f), content);
            }
        }, 20000));
        List<String> ranges = CloudServer.downloadRanges("film.bin");
        assertEquals(Arrays.asList("0+" + SIZE, part + "+" + (SIZE - part), part2 + "+" + (SIZE - part2)), ranges);

        // removed from the list, its local file with it
        CloudSession.waitForText(host, "Completed (1)");
        CloudSession.longPress(host, "film.bin");
        CloudSession.windowView(R.id.btn_file_delete).performClick();
        host.step();
        ((CheckBox) CloudSession.dialog().findViewById(R.id.box_delete_local)).setChecked(true);
        host.clickText("OK");
        CloudSession.waitForNoText(host, "film.bin");
        assertTrue(host.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return CloudSession.transfer(host, TransModel.STATUS) == -1;
            }
        }, 10000));
        assertFalse(CloudSession.find(root, "film.bin") != null);
    }

    /** The pause/resume button of the row that shows this file. */
    private static View operator(AndroidHost host, String name) {
        View v = host.findText(name);
        while (!(v.getParent() instanceof AdapterView)) {
            v = (View) v.getParent();
        }
        return v.findViewById(R.id.item_transport_operator);
    }
}
