/*
 * Stand-in for the Umeng share SDK (com.umeng.socialize), which is not served (Maven Central has
 * only Umeng analytics). Sharing needs the WeChat/QQ apps and their SDKs, which cannot be had
 * here. Called members only. Keeps the app id and secret registered for each platform.
 */
package com.umeng.socialize;

import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.EnumMap;
import java.util.Map;

public class PlatformConfig {

    private static final Map<SHARE_MEDIA, String[]> CONFIGS = new EnumMap<SHARE_MEDIA, String[]>(SHARE_MEDIA.class);

    public static void setWeixin(String appId, String appSecret) {
        String[] c = {appId, appSecret};
        CONFIGS.put(SHARE_MEDIA.WEIXIN, c);
        CONFIGS.put(SHARE_MEDIA.WEIXIN_CIRCLE, c);
    }

    public static void setQQZone(String appId, String appKey) {
        String[] c = {appId, appKey};
        CONFIGS.put(SHARE_MEDIA.QQ, c);
        CONFIGS.put(SHARE_MEDIA.QZONE, c);
    }

    static boolean isConfigured(SHARE_MEDIA platform) {
        return CONFIGS.containsKey(platform);
    }
}
