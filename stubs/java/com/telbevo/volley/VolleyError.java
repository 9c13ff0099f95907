/*
 * Stand-in for the small copy of Volley that the Telbevo voice/face verification SDK carries
 * (com.telbevo.volley), a vendor SDK that is not served. Called members only, as the committed
 * com.telbevo.sdk.net.JsonObjectPostRequest uses them. Base of the request errors; holds the response, if any.
 */
package com.telbevo.volley;

public class VolleyError extends Exception {

    public final NetworkResponse networkResponse;

    public VolleyError() {
        networkResponse = null;
    }

    public VolleyError(NetworkResponse response) {
        networkResponse = response;
    }

    public VolleyError(Throwable cause) {
        super(cause);
        networkResponse = null;
    }
}
