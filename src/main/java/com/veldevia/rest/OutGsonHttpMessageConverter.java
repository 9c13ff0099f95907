/*
 * Gson converter that also accepts text/plain, text/html and application/octet-stream, each with
 * DEFAULT_CHARSET. JSON bodies served under those types still map to model objects, as they must
 * for the text/html endpoints of OutWalletRestClient.
 */
package com.veldevia.rest;

import com.google.gson.Gson;

import java.util.Arrays;

import org.springframework.http.MediaType;
import org.springframework.http.converter.json.GsonHttpMessageConverter;

public class OutGsonHttpMessageConverter extends GsonHttpMessageConverter {
    public OutGsonHttpMessageConverter() {
        this(new Gson());
    }

    protected OutGsonHttpMessageConverter(MediaType... supportedMediaTypes) {
        setSupportedMediaTypes(Arrays.asList(supportedMediaTypes));
    }

    public OutGsonHttpMessageConverter(Gson gson) {
        this(new MediaType("application", "json", DEFAULT_CHARSET), new MediaType("text", "plain", DEFAULT_CHARSET), new MediaType("text", "html", DEFAULT_CHARSET),new MediaType("application", "octet-stream", DEFAULT_CHARSET));
        super.setGson(gson);
    }
}
