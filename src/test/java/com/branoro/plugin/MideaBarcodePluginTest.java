/*
 * Drives the barcode plugin from the To-do module page through H5Page. Each call is made with
 * send, which lets no time pass, so the scanner intent the plugin started can be peeked and given
 * result extras before answer waits for the page's callback. The three cases are a plain scan, a
 * scanNow whose extra JSON is passed back, and a scan with no extras that fails.
 */
package com.branoro.plugin;

import android.content.Intent;

import com.branoro.activity.MainActivity_;
import com.branoro.activity.SignedIn;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testhost.AndroidHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * MideaBarcodePlugin as a module page calls it: the scanner opens, and what the camera read (or
 * that the user gave up) goes back to the page.
 */
@RunWith(RobolectricTestRunner.class)
public class MideaBarcodePluginTest {

    @Test
    public void scannedCodeOrCancelGoesBackToThePage() throws Exception {
        AndroidHost host = AndroidHost.start();
        MainActivity_ main = SignedIn.main(host, "alice", "alice123");
        H5Page page = H5Page.open(host, main, "To-do");

        // Sending without letting time pass keeps the scanner's result from coming back before the
        // extras below are set.
        page.send("MideaBarcodePlugin", "scan", "[]");
        Intent scanner = shadowOf(host.app()).peekNextStartedActivity();
        assertEquals(host.app().getPackageName() + ".CaptureActivity", scanner.getAction());
        // the camera reads a QR code
        scanner.putExtra("SCAN_RESULT", "https://example.com/door/12");
        scanner.putExtra("SCAN_RESULT_TYPE", "QR_CODE");
        // answer waits up to 15 s for the callbackFromNative script with this call's id, and by
        // then the extras above are in place.
        H5Page.Answer scanned = page.answer();
        assertTrue(String.valueOf(scanned), scanned.success);
        JSONObject code = new JSONObject(scanned.message);
        assertEquals("https://example.com/door/12", code.getString("text"));
        assertEquals("QR_CODE", code.getString("format"));

        page.send("MideaBarcodePlugin", "scanNow", "[]");
        Intent now = shadowOf(host.app()).peekNextStartedActivity();
        now.putExtra("SCAN_RESULT", "{\"type\":\"login\"}");
        now.putExtra("MideaJson", "{\"type\":\"login\",\"code\":\"7F3A\"}");
        // For scanNow the page gets the MideaJson extra rather than SCAN_RESULT, as one JSON
        // string, so its inner quotes come back escaped.
        assertEquals("\"{\\\"type\\\":\\\"login\\\",\\\"code\\\":\\\"7F3A\\\"}\"", page.answer().message);

        // the user leaves the scanner without a code
        H5Page.Answer cancelled = page.call("MideaBarcodePlugin", "scan", "[]");
        // No SCAN_RESULT was set on this scanner's intent, so the call fails and its message is
        // the quoted text "Scanning failed.".
        assertFalse(cancelled.success);
        assertEquals("\"Scanning failed.\"", cancelled.message);
    }
}
