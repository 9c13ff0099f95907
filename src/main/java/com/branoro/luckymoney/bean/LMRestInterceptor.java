/*
 * Copies the four signing values from the last LMHeaderInfo handed in onto each outgoing request's
 * headers, then passes the request on down the chain. The info is kept, not consumed, so every
 * later request reuses it until setLMHeaderInfo is called again; passing null turns the headers
 * off.
 */
package com.branoro.luckymoney.bean;

import com.branoro.luckymoney.model.LMHeaderInfo;

import java.io.IOException;

import org.androidannotations.annotations.EBean;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpRequest;
import org.springframework.http.client.ClientHttpRequestExecution;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.http.client.ClientHttpResponse;

/**
 * Adds the red-envelope signing headers (appKey, nonce, sign, cnonce) that LMBean computed for
 * this request. Without header info the request goes out unchanged.
 */
@EBean
public class LMRestInterceptor implements ClientHttpRequestInterceptor {

    private LMHeaderInfo mHeaderInfo;

    public void setLMHeaderInfo(LMHeaderInfo headerInfo) {
        mHeaderInfo = headerInfo;
    }

    @Override
    public ClientHttpResponse intercept(HttpRequest request, byte[] body, ClientHttpRequestExecution execution)
            throws IOException {
        if (mHeaderInfo != null) {
            HttpHeaders headers = request.getHeaders();
            setHeader(headers, "appKey", mHeaderInfo.getAppKey());
            setHeader(headers, "nonce", mHeaderInfo.getNonce());
            setHeader(headers, "sign", mHeaderInfo.getSign());
            setHeader(headers, "cnonce", mHeaderInfo.getCnonce());
        }
        return execution.execute(request, body);
    }

    /**
     * A null value leaves that header out; a present one replaces any value already set under the
     * same name.
     */
    private void setHeader(HttpHeaders headers, String name, String value) {
        if (value != null) {
            headers.set(name, value);
        }
    }
}
