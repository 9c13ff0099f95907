package org.springframework.http.client;

import android.content.Context;

/**
 * Request factory for the HTTPS hosts reached by the out-package screens (wallet token, chain
 * unread counts): each request is an HttpURLConnection, an HttpsURLConnection for https URLs,
 * checked against the platform's trusted certificates. The read timeout is set by the caller.
 */
public class HttpSslClientHttpRequestFactory extends SimpleClientHttpRequestFactory {

    public HttpSslClientHttpRequestFactory(Context context) {
        super();
    }
}
