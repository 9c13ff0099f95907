/*
 * Drives the main screen's upgrade check in a simulated Android host, first with the app's real
 * build and then with a lowered one. The check that runs after sign-in must leave no update prompt
 * on screen. The build number is then dropped, the check is run again by hand, and the prompt is
 * accepted. The test then waits for an intent to leave the app and inspects it: its type, the
 * downloaded file's name and contents, and whether a progress dialog is still open.
 */
package com.branoro.contacts;

import android.app.Dialog;
import android.content.Intent;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.branoro.activity.MainActivity_;
import com.branoro.activity.SignedIn;
import com.branoro.bean.RyConfigBean_;
import com.branoro.common.config.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.concurrent.Callable;
import java.util.zip.ZipFile;

import testhost.AndroidHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The main screen's version check after the login: the server publishes 3.2.7 (build 3207). The
 * installed 3.2.7 is told nothing; an installed older build is offered the update, and OK
 * downloads the package and hands it to the package installer.
 */
@RunWith(RobolectricTestRunner.class)
public class VersionCheckTest {

    @Test
    public void olderBuildDownloadsThePublishedPackage() throws Exception {
        final AndroidHost host = AndroidHost.start();
        MainActivity_ main = SignedIn.main(host, "alice", "alice123");
        host.settle(2000);
        // The check after sign-in ran with the unchanged build, so no prompt may show; the screen
        // text doubles as the failure message.
        assertFalse(host.screen(), host.screen().contains("is available"));

        // the same app, one build older
        URL.APP_BUILD = 3206;
        // Reruns the check directly, passing the session key stored in the configuration under
        // user_sessionkey.
        main.checkForUpgrade(RyConfigBean_.getInstance_(main).getConfiguration().getString("user_sessionkey"));
        SignedIn.shows(host, "Version 3.2.7 is available. Update now?", 10000);
        assertTrue(host.screen(), host.screen().contains("Version 3.2.7 is available. Update now?\nBug fixes and smaller improvements."));
        SignedIn.answer(host, DialogAction.POSITIVE);

        // The download and the hand-off happen in the background, so this polls for up to 15 s
        // until any intent has left the app.
        host.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !host.outsideIntents().isEmpty();
            }
        }, 15000);
        Intent install = host.outsideIntents().get(0);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        File apk = new File(install.getData().getPath());
        assertEquals("MideaConnect3.2.7.apk", apk.getName());
        // The file must open as a zip and hold a manifest entry, so an empty or cut-off download
        // fails here.
        ZipFile zip = new ZipFile(apk);
        assertNotNull(zip.getEntry("META-INF/MANIFEST.MF"));
        zip.close();
        // The negated OR requires the latest dialog to be neither a MaterialDialog nor still
        // showing.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertFalse(progress instanceof MaterialDialog || progress.isShowing());
    }
}
