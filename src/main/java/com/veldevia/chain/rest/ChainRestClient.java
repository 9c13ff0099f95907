/*
 * REST client built by AndroidAnnotations for the user search. The request object is sent as the
 * JSON body by the Gson converter, the session key goes into the query string, and the reply is
 * read into a MideaUserResult. The root URL has to be set before use. RestClientErrorHandling lets
 * the owner install a handler that receives the request failures.
 */
package com.veldevia.chain.rest;

import com.veldevia.chain.rest.request.SearchMideaUserRequest;
import com.veldevia.chain.rest.result.MideaUserResult;

import org.androidannotations.annotations.rest.Accept;
import org.androidannotations.annotations.rest.Post;
import org.androidannotations.annotations.rest.Rest;
import org.androidannotations.api.rest.RestClientErrorHandling;
import org.androidannotations.api.rest.RestClientRootUrl;
import org.androidannotations.api.rest.RestClientSupport;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.http.converter.json.GsonHttpMessageConverter;

/**
 * 供应链版的主后台接口（根地址 base_ws，由 ChainRestBean 设置）：请求体为 JSON，sessionKey 在查询串中
 */
@Rest(converters = {StringHttpMessageConverter.class, GsonHttpMessageConverter.class})
public interface ChainRestClient extends RestClientErrorHandling, RestClientRootUrl, RestClientSupport {

    // The request parameter is not named in the URL, so it becomes the POST body; sessionKey only
    // fills the placeholder in the query string.
    @Post("/chain/user/search?sessionKey={sessionKey}")
    @Accept("application/json")
    MideaUserResult searchMideaUser(SearchMideaUserRequest request, String sessionKey);
}
