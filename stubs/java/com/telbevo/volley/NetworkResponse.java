/*
 * Stand-in for the small copy of Volley that the Telbevo voice/face verification SDK carries
 * (com.telbevo.volley), a vendor SDK that is not served. Called members only, as the committed
 * com.telbevo.sdk.net.JsonObjectPostRequest uses them. The status, body and headers of an HTTP response.
 */
package com.telbevo.volley;

import java.util.Collections;
import java.util.Map;

public class NetworkResponse {

    public final int statusCode;
    public final byte[] data;
    public final Map<String, String> headers;
    public final boolean notModified;

    public NetworkResponse(int statusCode, byte[] data, Map<String, String> headers, boolean notModified) {
        this.statusCode = statusCode;
        this.data = data;
        this.headers = headers == null ? Collections.<String, String>emptyMap() : headers;
        this.notModified = notModified;
    }
}
