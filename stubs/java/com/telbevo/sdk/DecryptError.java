/*
 * Stand-in for the Telbevo voice/face verification SDK (com.telbevo.sdk), a vendor SDK that is
 * not served and whose verification service cannot be reached here. Called members only. An answer could not be decoded.
 */
package com.telbevo.sdk;

import com.telbevo.volley.NetworkResponse;
import com.telbevo.volley.VolleyError;

public class DecryptError extends VolleyError {

    public DecryptError(NetworkResponse networkResponse) {
        super(networkResponse);
    }
}
