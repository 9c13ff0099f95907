package com.branoro.rest;

import com.branoro.rest.result.CloudPreFileInfoResult;

import org.androidannotations.annotations.rest.Get;
import org.androidannotations.annotations.rest.Rest;
import org.androidannotations.api.rest.RestClientErrorHandling;
import org.androidannotations.api.rest.RestClientRootUrl;
import org.androidannotations.api.rest.RestClientSupport;
import org.springframework.http.converter.json.GsonHttpMessageConverter;

/**
 * The document preview server (root set in ConnectApplication from the cloud config): it turns an
 * office or PDF file of the cloud disk into pages, each fetched as a one-page PDF.
 */
@Rest(converters = {GsonHttpMessageConverter.class})
public interface CloudRestClient extends RestClientErrorHandling, RestClientRootUrl, RestClientSupport {

    // A file of the user's cloud disk, by fid; ext is the file's extension.
    @Get("/info?token={token}&ext={ext}&fid={fid}")
    CloudPreFileInfoResult getPrefileInfo(String token, String ext, long fid);

    // A shared file; id is "<shareId>$<fid>".
    @Get("/shareInfo?token={token}&ext={ext}&id={id}")
    CloudPreFileInfoResult getSharePrefileInfo(String token, String ext, String id);
}
