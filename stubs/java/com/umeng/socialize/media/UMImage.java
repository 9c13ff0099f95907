/*
 * Stand-in for the Umeng share SDK (com.umeng.socialize), which is not served (Maven Central has
 * only Umeng analytics). Sharing needs the WeChat/QQ apps and their SDKs, which cannot be had
 * here. Called members only. An image to share, by URL.
 */
package com.umeng.socialize.media;

import android.content.Context;

public class UMImage {

    private final String mImageUrl;

    public UMImage(Context context, String imageUrl) {
        mImageUrl = imageUrl;
    }
}
