/*
 * Stand-in for the WeChat open SDK under its old package names (com.tencent.mm.sdk), which are
 * not served (Maven Central has only the later com.tencent.mm.opensdk). WeChat sign-in and
 * WeChat Pay need the WeChat app and its SDK, which cannot be had here: nothing reaches WeChat,
 * so no payment is ever made. Called members only. The app's handle on WeChat.
 */
package com.tencent.mm.sdk.openapi;

import com.tencent.mm.sdk.modelbase.BaseReq;

public interface IWXAPI {

    /** Registers the app id with WeChat; false when WeChat cannot be reached. */
    boolean registerApp(String appId);

    /** Hands a request (e.g. a PayReq) to WeChat; false when it was not sent. */
    boolean sendReq(BaseReq req);
}
