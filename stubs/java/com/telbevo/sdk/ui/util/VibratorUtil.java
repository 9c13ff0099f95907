/*
 * Stand-in for the Telbevo voice/face verification SDK (com.telbevo.sdk), a vendor SDK that is
 * not served and whose verification service cannot be reached here. Called members only. Vibrates the device for the given time.
 */
package com.telbevo.sdk.ui.util;

import android.app.Activity;
import android.content.Context;
import android.os.Vibrator;

public class VibratorUtil {

    public static void Vibrate(Activity activity, long milliseconds) {
        Vibrator vib = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        if (vib != null) {
            vib.vibrate(milliseconds);
        }
    }
}
