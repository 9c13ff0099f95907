/*
 * A Spring client-request interceptor that writes two debug log lines per call: the method and
 * path before execution, then the path and status after. It returns the response untouched.
 */
package com.branoro.wallet.bean;

import com.branoro.common.log.FxLog;

import java.io.IOException;

import org.androidannotations.annotations.EBean;
import org.springframework.http.HttpRequest;
import org.springframework.http.client.ClientHttpRequestExecution;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.http.client.ClientHttpResponse;

/**
 * Logs each wallet request and its reply status; the request itself goes out unchanged.
 */
@EBean
public class WalletRestInterceptor implements ClientHttpRequestInterceptor {

    @Override
    public ClientHttpResponse intercept(HttpRequest request, byte[] body, ClientHttpRequestExecution execution)
            throws IOException {
        FxLog.d("wallet " + request.getMethod() + " " + request.getURI().getPath());
        // If execution throws an IOException, the second line is not logged and the exception
        // passes to the caller.
        ClientHttpResponse response = execution.execute(request, body);
        FxLog.d("wallet " + request.getURI().getPath() + " -> " + response.getStatusCode());
        return response;
    }
}
