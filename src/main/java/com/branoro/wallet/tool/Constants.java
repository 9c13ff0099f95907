/*
 * Static string constants holding the WeChat app ID, merchant number and merchant key.
 */
package com.branoro.wallet.tool;

public class Constants {

	//微信开发平台应用ID
    public static final String APP_ID = "YOUR_WECHAT_APP_ID";
	  //微信开发平台应用商户号
    public static final String MCH_ID = "YOUR_WECHAT_MCH_ID";
    //商户号的密钥
	public static final String API_KEY = "YOUR_WECHAT_API_KEY";

}
