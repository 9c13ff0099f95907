package com.branoro.rest;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.branoro.bean.ApplicationBean;
import com.branoro.common.log.FxLog;
import com.branoro.rest.result.BaseResult;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.api.rest.RestErrorHandler;
import org.springframework.core.NestedRuntimeException;
import org.springframework.web.client.HttpStatusCodeException;

/**
 * Error handler of the main REST clients. A failed call returns null to its caller after this has
 * logged it; an error reply that carries a result body is checked like any other reply. The
 * callers then test each reply with checkResult.
 */
@EBean
public class MdRestErrorHandler implements RestErrorHandler {

    @Bean
    ApplicationBean applicationBean;

    @Override
    public void onRestClientExceptionThrown(NestedRuntimeException exception) {
        if (exception == null) {
            return;
        }
        FxLog.e("RestClientException:" + exception.getMessage());
        if (exception instanceof HttpStatusCodeException) {
            String body = ((HttpStatusCodeException) exception).getResponseBodyAsString();
            FxLog.e("RestClientException:" + body);
            try {
                checkResult(new Gson().fromJson(body, BaseResult.class));
            } catch (Exception e) {
                FxLog.e(e.getMessage());
            }
        }
    }

    /**
     * True only for a reply whose result flag is set. A refused reply shows the server's message;
     * a missing reply (the call failed, already logged) returns false quietly.
     */
    public boolean checkResult(BaseResult result) {
        if (result == null) {
            return false;
        }
        if (result.isResult()) {
            return true;
        }
        FxLog.d("checkResult fail: " + result.getErorrCode() + " " + result.getMsgCode());
        if (!TextUtils.isEmpty(result.getMsgCode())) {
            applicationBean.showToast(result.getMsgCode());
        }
        return false;
    }
}
