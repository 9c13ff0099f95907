/*
 * Stand-in for the Telbevo voice/face verification SDK (com.telbevo.sdk), a vendor SDK that is
 * not served and whose verification service cannot be reached here. Called members only. The signature of an answer did not match.
 */
package com.telbevo.sdk;

import com.telbevo.volley.NetworkResponse;
import com.telbevo.volley.VolleyError;

public class SignError extends VolleyError {

    public SignError(NetworkResponse networkResponse) {
        super(networkResponse);
    }
}
