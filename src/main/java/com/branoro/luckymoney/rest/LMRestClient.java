/*
 * Declares the red-envelope endpoints for AndroidAnnotations to implement over Spring's
 * RestTemplate; the form converter writes the MultiValueMap bodies and Gson reads the JSON replies
 * into LMBase subclasses. The inherited interfaces supply setRootUrl, the error handler and access
 * to the RestTemplate, through which the interceptor can be added.
 */
package com.branoro.luckymoney.rest;

import com.branoro.luckymoney.model.LMBase;
import com.branoro.luckymoney.model.LMGetRedEnvelopeByJidInfo;
import com.branoro.luckymoney.model.LMGetRedEnvelopeByReceivedIdInfo;
import com.branoro.luckymoney.model.LMGetStatisticalByReceivedIdInfo;
import com.branoro.luckymoney.model.LMNonceInfo;
import com.branoro.luckymoney.model.LMRedEnvelopeInfo;
import com.branoro.luckymoney.model.LMSendAgainInfo;
import com.branoro.luckymoney.model.LMSplitRedEnvelopeInfo;
import com.branoro.luckymoney.model.LMStatusCodeInfo;

import org.androidannotations.annotations.rest.Accept;
import org.androidannotations.annotations.rest.Get;
import org.androidannotations.annotations.rest.Post;
import org.androidannotations.annotations.rest.Rest;
import org.androidannotations.api.rest.RestClientErrorHandling;
import org.androidannotations.api.rest.RestClientRootUrl;
import org.androidannotations.api.rest.RestClientSupport;
import org.springframework.http.converter.FormHttpMessageConverter;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.http.converter.json.GsonHttpMessageConverter;
import org.springframework.util.MultiValueMap;

/**
 * 红包服务。The root (base_lm_url) is set at runtime by LMBean. Every call except getNonce and
 * statuscode posts its request bean as a form, signed by LMRestInterceptor's headers.
 */
@Rest(
        converters = { FormHttpMessageConverter.class, StringHttpMessageConverter.class, GsonHttpMessageConverter.class }
)
public interface LMRestClient extends RestClientRootUrl, RestClientErrorHandling, RestClientSupport {

    @Get("/getNonce")
    @Accept("application/json")
    LMNonceInfo getNonce();

    @Get("/statuscode")
    @Accept("application/json")
    LMStatusCodeInfo statuscode();

    @Post("/generateRedEnvelope")
    @Accept("application/json")
    LMRedEnvelopeInfo generateRedEnvelope(MultiValueMap parameters);

    @Post("/getRedEnvelope")
    @Accept("application/json")
    LMRedEnvelopeInfo getRedEnvelope(MultiValueMap parameters);

    // The reply is a bare LMBase, so only its code tells whether the grab worked; no envelope data
    // comes back.
    @Post("/robRedEnvelope")
    @Accept("application/json")
    LMBase robRedEnvelope(MultiValueMap parameters);

    // The reply code is 14 when this user's share was opened, not 1, so isSuccess() returns false
    // even then.
    @Post("/splitRedEnvelope")
    @Accept("application/json")
    LMSplitRedEnvelopeInfo splitRedEnvelope(MultiValueMap parameters);

    // Like robRedEnvelope, only a code comes back.
    @Post("/saveMessage")
    @Accept("application/json")
    LMBase saveMessage(MultiValueMap parameters);

    @Post("/sendRedEnvelope")
    @Accept("application/json")
    LMSendAgainInfo sendRedEnvelope(MultiValueMap parameters);

    // Shares the reply type of getRedEnvelopeStatisticalByReceivedId, since sent and received
    // totals have the same fields.
    @Post("/getRedEnvelopeStatisticalByJid")
    @Accept("application/json")
    LMGetStatisticalByReceivedIdInfo getRedEnvelopeStatisticalByJid(MultiValueMap parameters);

    // Paged by the request's pageIndex and pageSize; the reply's hasNextPage tells whether another
    // page exists.
    @Post("/getRedEnvelopeByJid")
    @Accept("application/json")
    LMGetRedEnvelopeByJidInfo getRedEnvelopeByJid(MultiValueMap parameters);

    @Post("/getRedEnvelopeStatisticalByReceivedId")
    @Accept("application/json")
    LMGetStatisticalByReceivedIdInfo getRedEnvelopeStatisticalByReceivedId(MultiValueMap parameters);

    @Post("/getRedEnvelopeByReceivedId")
    @Accept("application/json")
    LMGetRedEnvelopeByReceivedIdInfo getRedEnvelopeByReceivedId(MultiValueMap parameters);
}
