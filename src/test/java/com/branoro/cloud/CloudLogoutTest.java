/*
 * Drives a sign-in, a download in progress and a sign-out through the app's own screens, then
 * checks the cloud side before and after. CloudServer holds a 200000-byte file and is told to hold
 * downloads before the download starts, so the transfer can still be running when alice signs out
 * from the settings screen. The checks then poll until the cloud account manager reports alice
 * logged out, her stored cloud token is null and the transfer's status is paused. Downloads are
 * released at the end.
 */
package com.branoro.cloud;

import com.branoro.activity.MainActivity_;
import com.branoro.activity.SettingActivity_;
import com.branoro.activity.SignedIn;
import com.branoro.cloud.android.CloudBasicHelper;
import com.branoro.cloud.android.activity.HomeActivity;
import com.branoro.cloud.android.activity.RemoteFilePreviewActivity;
import com.branoro.cloud.android.trans.TransModel;
import com.branoro.cloud.android.user.UserModel;
import com.branoro.connect.R;
import com.veldevia.activity.LoginActivity_;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

import standin.cloud.CloudServer;
import testhost.AndroidHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Signing out of the app signs out of the cloud disk too: the account's token is gone from the
 * cloud's own store, and its transfers are paused.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudLogoutTest {

    @Test
    public void signingOutEndsTheCloudLoginAndPausesTransfers() throws Exception {
        final AndroidHost host = AndroidHost.start();
        // 200000 zero bytes, large enough that the held download cannot finish before the
        // sign-out.
        CloudServer.putFile("alice", 0, 0, "long.bin", new byte[200000]);
        CloudServer.holdDownloads(16 * 1024);
        MainActivity_ main = SignedIn.main(host, "alice", "alice123");
        HomeActivity home = CloudSession.openCloud(host, main);
        // Both stores must show alice logged in first; otherwise the later false and null checks
        // would prove nothing.
        assertTrue(CloudBasicHelper.getInstance().getAccountManager().isLogined("alice"));
        assertTrue(UserModel.getUser(host.app().getContentResolver(), "alice").getCToken() != null);

        // a download under way
        CloudSession.waitForText(host, "long.bin");
        host.clickText("long.bin");
        RemoteFilePreviewActivity preview = host.waitForScreen(RemoteFilePreviewActivity.class, 10000);
        preview.findViewById(R.id.file_download).performClick();
        host.step();
        host.clickText("OK");
        // Polls for up to 15 s until the transfer's IS_RUNNING column reads 1, so the sign-out
        // meets a download that is under way.
        assertTrue(host.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return CloudSession.transfer(host, TransModel.IS_RUNNING) == 1;
            }
        }, 15000));
        // Closing the preview and then home brings back MainActivity_, whose settings button leads
        // to sign-out.
        preview.finish();
        host.step();
        home.finish();
        host.waitForScreen(MainActivity_.class, 5000);

        main.findViewById(R.id.mc_setting_btn).performClick();
        host.waitForScreen(SettingActivity_.class, 5000).findViewById(R.id.setting_logout_btn).performClick();
        host.waitForScreen(LoginActivity_.class, 10000);
        // The cloud sign-out can finish after the login screen appears, so this polls rather than
        // checking once.
        assertTrue(host.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return !CloudBasicHelper.getInstance().getAccountManager().isLogined("alice");
            }
        }, 10000));
        UserModel user = UserModel.getUser(host.app().getContentResolver(), "alice");
        assertNull(user.getCToken());
        // The running transfer is left paused rather than removed.
        assertEquals(TransModel.STATUS_PAUSED, CloudSession.transfer(host, TransModel.STATUS));
        // Lets the held download go, so the server does not stay held after the test.
        CloudServer.releaseDownloads();
    }
}
