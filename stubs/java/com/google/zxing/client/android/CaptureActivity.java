/*
 * Stand-in for the barcode scanner screen of the ZXing Android app
 * (com.google.zxing.client.android.CaptureActivity), which is not served on Maven Central (the
 * served zxing jars hold only the decoder core and the IntentIntegrator helper). A camera cannot
 * be had here, so the "scanned" code comes in the starting intent: when it carries SCAN_RESULT,
 * the screen finishes with RESULT_OK and hands back every extra it was given (SCAN_RESULT,
 * SCAN_RESULT_TYPE, SCAN_RESULT_FORMAT, MideaJson ... as the caller reads them); without one it
 * finishes with RESULT_CANCELED. It needs an <activity> entry in the manifest.
 */
package com.google.zxing.client.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class CaptureActivity extends Activity {

    public static final String SCAN_RESULT = "SCAN_RESULT";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (intent != null && intent.hasExtra(SCAN_RESULT)) {
            Intent result = new Intent();
            result.putExtras(intent);
            setResult(RESULT_OK, result);
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
