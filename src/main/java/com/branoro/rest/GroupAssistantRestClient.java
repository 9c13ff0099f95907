package com.branoro.rest;

import com.branoro.rest.result.GroupMessageListResult;
import com.branoro.rest.result.RecordMsgResult;

import org.androidannotations.annotations.rest.Get;
import org.androidannotations.annotations.rest.Post;
import org.androidannotations.annotations.rest.RequiresHeader;
import org.androidannotations.annotations.rest.Rest;
import org.androidannotations.api.rest.RestClientErrorHandling;
import org.androidannotations.api.rest.RestClientHeaders;
import org.androidannotations.api.rest.RestClientRootUrl;
import org.androidannotations.api.rest.RestClientSupport;
import org.springframework.http.converter.FormHttpMessageConverter;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.http.converter.json.GsonHttpMessageConverter;
import org.springframework.util.MultiValueMap;

/**
 * The group-message assistant (root R.string.base_group_assistant). recordMsg posts a form, with
 * the Content-Type header that ConnectApplication sets on this client.
 */
@Rest(converters = {FormHttpMessageConverter.class, StringHttpMessageConverter.class, GsonHttpMessageConverter.class})
public interface GroupAssistantRestClient extends RestClientErrorHandling, RestClientHeaders, RestClientRootUrl, RestClientSupport {

    // The sender's last messages, newest first; pages count from 1.
    @Get("/listPageLastMsg?jid={jid}&page={page}&size={size}")
    GroupMessageListResult listPageLastMsg(String jid, int page, int size);

    // Form fields sJid, sName, rJids, rNames (comma-separated, same order) and msg.
    @Post("/recordMsg")
    @RequiresHeader("Content-Type")
    RecordMsgResult recordMsg(MultiValueMap<String, String> formfields);
}
