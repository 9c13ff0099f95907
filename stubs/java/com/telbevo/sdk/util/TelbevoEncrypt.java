/*
 * Stand-in for the Telbevo voice/face verification SDK (com.telbevo.sdk), a vendor SDK that is
 * not served and whose verification service cannot be reached here. Called members only. The SDK's own cipher for the parameters it exchanges with
 * its service is not published, so it cannot be had: both directions throw
 * UnsupportedOperationException. Nothing in the app sends such a request (the committed
 * JsonObjectPostRequest, its only user, is never created).
 */
package com.telbevo.sdk.util;

import android.content.Context;

import java.util.Map;

public class TelbevoEncrypt {

    public static String seckenencrypt(Map params, Context context) {
        throw new UnsupportedOperationException("the Telbevo parameter cipher is not available");
    }

    public static String seckendecode(String params, Context context) throws Exception {
        throw new UnsupportedOperationException("the Telbevo parameter cipher is not available");
    }
}
