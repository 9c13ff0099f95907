package com.branoro.rest;

import com.branoro.rest.result.BannerResult;

import org.androidannotations.annotations.rest.Get;
import org.androidannotations.annotations.rest.Rest;
import org.androidannotations.api.rest.RestClientErrorHandling;
import org.androidannotations.api.rest.RestClientRootUrl;
import org.androidannotations.api.rest.RestClientSupport;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.http.converter.json.GsonHttpMessageConverter;

/**
 * Other services (root R.string.base_other, set in OtherBean): the app-page banners.
 */
@Rest(converters = {StringHttpMessageConverter.class, GsonHttpMessageConverter.class})
public interface OtherRestClient extends RestClientErrorHandling, RestClientRootUrl, RestClientSupport {

    // At most top banners, in display order.
    @Get("/banners?top={top}&appKey={appKey}&uid={uid}")
    BannerResult getBanner(int top, String appKey, String uid);
}
