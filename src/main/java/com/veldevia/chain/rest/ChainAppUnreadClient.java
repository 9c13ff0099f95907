/*
 * REST client built by AndroidAnnotations that asks for the pending counts of the apps of one user
 * with a GET, and has the Gson converter turn the JSON reply into a TaskCountResult. The root URL
 * has to be set through setRootUrl before the first call, because the path here is only relative.
 */
package com.veldevia.chain.rest;

import com.veldevia.chain.rest.result.TaskCountResult;

import org.androidannotations.annotations.rest.Accept;
import org.androidannotations.annotations.rest.Get;
import org.androidannotations.annotations.rest.Rest;
import org.androidannotations.api.rest.RestClientRootUrl;
import org.androidannotations.api.rest.RestClientSupport;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.http.converter.json.GsonHttpMessageConverter;

/**
 * 供应链应用待处理数接口（根地址 base_out_chain，由 AppFragment 设置）
 */
@Rest(converters = {StringHttpMessageConverter.class, GsonHttpMessageConverter.class})
public interface ChainAppUnreadClient extends RestClientRootUrl, RestClientSupport {

    @Get("/countUntreatData?userJid={userJid}")
    @Accept("application/json")
    TaskCountResult countUntreatData(String userJid);
}
