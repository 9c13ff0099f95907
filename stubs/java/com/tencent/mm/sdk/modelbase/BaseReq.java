/*
 * Stand-in for the WeChat open SDK under its old package names (com.tencent.mm.sdk), which are
 * not served (Maven Central has only the later com.tencent.mm.opensdk). WeChat sign-in and
 * WeChat Pay need the WeChat app and its SDK, which cannot be had here: nothing reaches WeChat,
 * so no payment is ever made. Called members only. Base of a request to WeChat.
 */
package com.tencent.mm.sdk.modelbase;

public abstract class BaseReq {

    public abstract int getType();
}
