/*
 * Stand-in for the small copy of Volley that the Telbevo voice/face verification SDK carries
 * (com.telbevo.volley), a vendor SDK that is not served. Called members only, as the committed
 * com.telbevo.sdk.net.JsonObjectPostRequest uses them. The server answered with an error status.
 */
package com.telbevo.volley;

public class NetworkError extends VolleyError {

    public NetworkError(NetworkResponse networkResponse) {
        super(networkResponse);
    }
}
