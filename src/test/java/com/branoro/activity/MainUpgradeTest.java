package com.branoro.activity;

import android.content.Intent;

import com.afollestad.materialdialogs.DialogAction;
import com.branoro.common.config.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.List;
import java.util.concurrent.Callable;

import standin.main.Console;
import testhost.AndroidHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The main screen's own version check after a sign-in: a newer release is offered with its note;
 * taken, its package is downloaded and handed to the installer.
 */
@RunWith(RobolectricTestRunner.class)
public class MainUpgradeTest {

    @Test
    public void newerReleaseOfferedAndInstalled() {
        final AndroidHost host = AndroidHost.start();
        Console.publishRelease("3.2.8", 3208, "Faster start.");
        SignedIn.main(host, "alice", "alice123");
        SignedIn.expect(host, "Version 3.2.8 is available. Update now?\nFaster start.");
        SignedIn.answer(host, DialogAction.POSITIVE);
        // an update the user may skip: its download may be cancelled as well
        assertTrue(shadowOf(ShadowDialog.getLatestDialog()).isCancelable());
        assertTrue(host.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                List<Intent> out = host.outsideIntents();
                return !out.isEmpty() && Intent.ACTION_VIEW.equals(out.get(out.size() - 1).getAction());
            }
        }, 10000));
        List<Intent> out = host.outsideIntents();
        Intent install = out.get(out.size() - 1);
        assertEquals("application/vnd.android.package-archive", install.getType());
        File apk = new File(install.getData().getPath());
        assertEquals(new File(URL.PACKAGEPATH, "MideaConnect3.2.8.apk"), apk);
        assertTrue(apk.length() > 0);
    }
}
