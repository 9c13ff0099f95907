/*
 * Declares group-chat calls whose client AndroidAnnotations generates. Each method puts the
 * session key in the query, each POST sends its request object as a JSON body, and Gson parses
 * replies into the result types. StringHttpMessageConverter is listed first but only handles
 * String bodies, so these typed requests and replies fall through to Gson.
 */
package com.branoro.rest;

import com.branoro.rest.request.AddMemberRequest;
import com.branoro.rest.request.AddMessageRequest;
import com.branoro.rest.request.ChangeFeedbackRequest;
import com.branoro.rest.result.AddMessageResult;
import com.branoro.rest.result.BaseResult;
import com.branoro.rest.result.GetMessageReadResult;
import com.branoro.rest.result.GetMessageResult;

import org.androidannotations.annotations.rest.Get;
import org.androidannotations.annotations.rest.Post;
import org.androidannotations.annotations.rest.Rest;
import org.androidannotations.api.rest.RestClientErrorHandling;
import org.androidannotations.api.rest.RestClientRootUrl;
import org.androidannotations.api.rest.RestClientSupport;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.http.converter.json.GsonHttpMessageConverter;

/**
 * Group chat services of the main back end (root R.string.base_ws): the read state of @-mention
 * messages and group membership.
 */
@Rest(converters = {StringHttpMessageConverter.class, GsonHttpMessageConverter.class})
public interface GroupRestClient extends RestClientErrorHandling, RestClientRootUrl, RestClientSupport {

    // sendMessage and getMessage share the path /group/message and differ only by HTTP method:
    // POST sends the request body, GET asks by id.
    @Post("/group/message?sessionKey={sessionKey}")
    AddMessageResult sendMessage(String sessionKey, AddMessageRequest request);

    @Post("/group/message/feedback?sessionKey={sessionKey}")
    BaseResult changeFeedback(String sessionKey, ChangeFeedbackRequest request);

    @Get("/group/message?sessionKey={sessionKey}&id={id}")
    GetMessageResult getMessage(String sessionKey, String id);

    // Looked up by confirmId, not by the message id that getMessage takes.
    @Get("/group/message/read?sessionKey={sessionKey}&confirmId={confirmId}")
    GetMessageReadResult getMessageRead(String sessionKey, String confirmId);

    @Post("/group/member?sessionKey={sessionKey}")
    BaseResult addMember(String sessionKey, AddMemberRequest request);
}
