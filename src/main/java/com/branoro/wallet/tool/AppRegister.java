/*
 * Broadcast receiver that, on each broadcast it receives, creates a WeChat API handle with a null
 * app ID and then registers the literal app ID string with it.
 */
package com.branoro.wallet.tool;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

/***
 * 业务描述：本类描述的是 注册APPID到微信
 */
public class AppRegister extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // 将该app注册到微信 appId对应申请APPID时申请的可移动应用APPID
        final IWXAPI api = WXAPIFactory.createWXAPI(context, null);
        api.registerApp("WECHAT_APP_ID");
    }
}
