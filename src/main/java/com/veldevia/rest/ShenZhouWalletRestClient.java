/*
 * Declares, through AndroidAnnotations @Rest metadata, a client for two JSON token requests that
 * share one path and query template. It also exposes the root URL, header, error-handling and
 * template-access operations from the extended interfaces.
 */
package com.veldevia.rest;

import com.branoro.luckymoney.bean.LMRestInterceptor;
import com.veldevia.rest.result.ShenzhouWalletTokenResult;

import org.androidannotations.annotations.rest.Accept;
import org.androidannotations.annotations.rest.Get;
import org.androidannotations.annotations.rest.Rest;
import org.androidannotations.api.rest.RestClientErrorHandling;
import org.androidannotations.api.rest.RestClientHeaders;
import org.androidannotations.api.rest.RestClientRootUrl;
import org.androidannotations.api.rest.RestClientSupport;
import org.springframework.http.converter.FormHttpMessageConverter;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.http.converter.json.GsonHttpMessageConverter;

/**
 * Each request passes through LMRestInterceptor before it is sent. The converters are tried in the
 * listed order, so a String target would be read by the string converter ahead of the JSON one.
 */
@Rest(interceptors =  {LMRestInterceptor.class},converters = {FormHttpMessageConverter.class, StringHttpMessageConverter.class, GsonHttpMessageConverter.class})
public interface ShenZhouWalletRestClient extends RestClientErrorHandling, RestClientHeaders, RestClientRootUrl, RestClientSupport {

    // The host is the root URL, which the caller sets from its settings (base_shenzhou_token).
    // All six arguments fill path or query placeholders.
    @Accept(value="application/json")
    @Get("/widget/wallet/pay1pay/{version}/auth/token?platId={platId}&loginName={loginName}&ip={ip}&imei={imei}&mac={mac}")
    ShenzhouWalletTokenResult getToken(String version, String platId, String loginName, String ip, String imei, String mac);

    // Sends the same request as getToken, to the test host (base_shenzhou_token_test).
    @Accept(value="application/json")
    @Get("/widget/wallet/pay1pay/{version}/auth/token?platId={platId}&loginName={loginName}&ip={ip}&imei={imei}&mac={mac}")
    ShenzhouWalletTokenResult getTokenTest(String version, String platId, String loginName, String ip, String imei, String mac);

    @Override
    void setHeader(String headerName, String headerValue);
    @Override
    String getHeader(String headerName);
}
