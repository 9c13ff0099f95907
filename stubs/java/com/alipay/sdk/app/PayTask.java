/*
 * Stand-in for the Alipay SDK's PayTask (com.alipay.sdk.app), whose one-argument pay(String) is
 * not served (Maven Central's alipaysdk-android has only pay(String, boolean)). Alipay's app and
 * servers cannot be reached here, so no payment is made: pay() answers in Alipay's reply form
 * "resultStatus={4000};memo={...};result={}", 4000 meaning the payment failed.
 */
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {

    private final Activity mActivity;

    public PayTask(Activity activity) {
        mActivity = activity;
    }

    /** Pays the order; blocks (call it off the main thread) and returns Alipay's reply text. */
    public String pay(String orderInfo) {
        return "resultStatus={4000};memo={Alipay not available};result={}";
    }
}
