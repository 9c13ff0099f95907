package cn.drasalio.android.http;

import org.apache.http.HttpResponse;

/**
 * The answer to an {@link SscHttpRequest}; its body has already been read off the connection.
 */
public class SscHttpResponse {

    private final HttpResponse mResponse;

    SscHttpResponse(HttpResponse response) {
        mResponse = response;
    }

    public HttpResponse getResponse() {
        return mResponse;
    }
}
