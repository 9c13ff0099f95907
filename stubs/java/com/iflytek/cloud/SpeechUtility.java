/*
 * Stand-in for the iFlytek speech SDK (com.iflytek.cloud), a vendor SDK that is not served and
 * whose cloud service cannot be reached here. Called members only. Holds the application's SDK parameters (e.g. "appid=...");
 * there is no service for them to open.
 */
package com.iflytek.cloud;

import android.content.Context;

public class SpeechUtility {

    private static SpeechUtility sUtility;

    private final String mParams;

    private SpeechUtility(String params) {
        mParams = params;
    }

    public static synchronized SpeechUtility createUtility(Context context, String params) {
        sUtility = new SpeechUtility(params);
        return sUtility;
    }
}
