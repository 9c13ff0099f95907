/*
 * Stand-in for the WeChat open SDK under its old package names (com.tencent.mm.sdk), which are
 * not served (Maven Central has only the later com.tencent.mm.opensdk). WeChat sign-in and
 * WeChat Pay need the WeChat app and its SDK, which cannot be had here: nothing reaches WeChat,
 * so no payment is ever made. Called members only. A WeChat Pay request: the order the merchant server prepared
 * and its signature.
 */
package com.tencent.mm.sdk.modelpay;

import com.tencent.mm.sdk.modelbase.BaseReq;

public class PayReq extends BaseReq {

    public static final int TYPE = 5;

    public String appId;
    public String partnerId;
    public String prepayId;
    public String nonceStr;
    public String timeStamp;
    public String packageValue;
    public String sign;

    @Override
    public int getType() {
        return TYPE;
    }
}
