/*
 * Stand-in for the Umeng share SDK (com.umeng.socialize), which is not served (Maven Central has
 * only Umeng analytics). Sharing needs the WeChat/QQ apps and their SDKs, which cannot be had
 * here. Called members only. Told how a share ended.
 */
package com.umeng.socialize;

import com.umeng.socialize.bean.SHARE_MEDIA;

public interface UMShareListener {

    void onResult(SHARE_MEDIA platform);

    void onError(SHARE_MEDIA platform, Throwable t);

    void onCancel(SHARE_MEDIA platform);
}
