/*
 * Empty activity that inherits all its WeChat callback handling from WXCallbackActivity.
 */
package com.branoro.connect.out.wxapi;

import com.umeng.socialize.weixin.view.WXCallbackActivity;

public class WXEntryActivity extends WXCallbackActivity {}
