/*
 * Stand-in for the Telbevo voice/face verification SDK (com.telbevo.sdk), a vendor SDK that is
 * not served and whose verification service cannot be reached here. Called members only. The service answered with something that is not its envelope.
 */
package com.telbevo.sdk;

import com.telbevo.volley.NetworkResponse;
import com.telbevo.volley.VolleyError;

public class ServerError extends VolleyError {

    public ServerError(NetworkResponse networkResponse) {
        super(networkResponse);
    }
}
