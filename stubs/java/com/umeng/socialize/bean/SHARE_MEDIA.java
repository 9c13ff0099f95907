/*
 * Stand-in for the Umeng share SDK (com.umeng.socialize), which is not served (Maven Central has
 * only Umeng analytics). Sharing needs the WeChat/QQ apps and their SDKs, which cannot be had
 * here. Called members only. The platforms a share can go to.
 */
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
    WEIXIN, WEIXIN_CIRCLE, QQ, QZONE
}
