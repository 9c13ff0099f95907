/*
 * Checks the token reply of the wallet service. Success needs the success code, a data part and a
 * non-empty token. Anything else is logged, the reply's message or a generic server error is shown
 * as a toast, and false is returned.
 */
package com.veldevia.rest;

import android.text.TextUtils;

import com.branoro.bean.ApplicationBean;
import com.branoro.common.log.FxLog;
import com.veldevia.rest.result.ShenzhouWalletTokenResult;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;

/**
 * 检查神州钱包接口的返回，失败时提示服务端的原因
 */
@EBean
public class ShenZhouWalletRestErrorHandler {

    @Bean
    ApplicationBean applicationBean;

    /**
     * True for a reply with the success code and a token; otherwise the reply's message (or the
     * server-error text) is shown.
     */
    public boolean checkResult(ShenzhouWalletTokenResult result) {
        // All three conditions have to hold: a success code without data, or with an empty token,
        // still counts as a failure.
        if (result != null && TextUtils.equals(ShenzhouWalletTokenResult.SUCCESS_CODE, result.getCode())
                && result.getData() != null && !TextUtils.isEmpty(result.getData().getToken())) {
            return true;
        }
        FxLog.d("ShenZhouWalletRestErrorHandler checkResult fail");
        // A null reply, or one with an empty msg, falls back to the generic server-error text.
        if (result != null && !TextUtils.isEmpty(result.getMsg())) {
            applicationBean.showToast(result.getMsg());
        } else {
            applicationBean.showToast(com.branoro.core.R.string.mc_exception_server);
        }
        return false;
    }
}
