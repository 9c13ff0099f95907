/*
 * Stand-in for the WeChat open SDK under its old package names (com.tencent.mm.sdk), which are
 * not served (Maven Central has only the later com.tencent.mm.opensdk). WeChat sign-in and
 * WeChat Pay need the WeChat app and its SDK, which cannot be had here: nothing reaches WeChat,
 * so no payment is ever made. Called members only. Makes the IWXAPI: registerApp and sendReq answer false, as
 * no WeChat app or SDK is there to take them (a payment therefore fails).
 */
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.util.Log;

import com.tencent.mm.sdk.modelbase.BaseReq;

public class WXAPIFactory {

    private static final String TAG = "WXAPIFactory";

    private WXAPIFactory() {
    }

    public static IWXAPI createWXAPI(Context context, String appId) {
        return new IWXAPI() {
            @Override
            public boolean registerApp(String id) {
                Log.w(TAG, "WeChat not available, app " + id + " not registered");
                return false;
            }

            @Override
            public boolean sendReq(BaseReq req) {
                Log.w(TAG, "WeChat not available, request " + (req == null ? null : req.getType()) + " not sent");
                return false;
            }
        };
    }
}
