/*
 * Shows toast messages by passing plain text, or the localized no-network and no-storage strings,
 * to the application bean's showToast.
 */
package com.branoro.cloud.android;

import android.content.Context;

import com.branoro.bean.ConnectApplicationBean_;

/**
 * 提示Toast工具类
 *
 */
class ToastUtil {
    private Context mContext;
    public ToastUtil(Context context) {
        mContext = context;
    }

    public void showToast(String str) {
        show(mContext, str);
    }

    /**
     * 网络不可用提示
     */
    public void showNoNetworkToast() {
        show(mContext, mContext.getString(com.branoro.connect.R.string.network_invalid));
    }

    /**
     * 无SD卡提示
     */
    public void showNoSDcardToast() {
        show(mContext, mContext.getString(com.branoro.connect.R.string.sdcard_invalid));
    }

    public void show(Context context, String text) {
        // Uses the context argument rather than the stored one to reach the bean's singleton.
        ConnectApplicationBean_.getInstance_(context).showToast(text);
    }

}
