package com.branoro.rest.converter;

import com.google.gson.Gson;

import java.util.Arrays;

import org.springframework.http.MediaType;
import org.springframework.http.converter.json.GsonHttpMessageConverter;

/**
 * Gson reader for the meeting server, which answers its JSON lists as application/json,
 * text/plain or text/html.
 */
public class MeetingGsonHttpMessageConverter extends GsonHttpMessageConverter {

    public MeetingGsonHttpMessageConverter() {
        super(new Gson());
        setSupportedMediaTypes(Arrays.asList(new MediaType("application", "json", DEFAULT_CHARSET),
                new MediaType("text", "plain", DEFAULT_CHARSET), new MediaType("text", "html", DEFAULT_CHARSET)));
    }
}
