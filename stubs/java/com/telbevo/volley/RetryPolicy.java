/*
 * Stand-in for the small copy of Volley that the Telbevo voice/face verification SDK carries
 * (com.telbevo.volley), a vendor SDK that is not served. Called members only, as the committed
 * com.telbevo.sdk.net.JsonObjectPostRequest uses them. How long a request waits and how often it is retried.
 */
package com.telbevo.volley;

public interface RetryPolicy {

    int getCurrentTimeout();

    int getCurrentRetryCount();

    /** Prepares the next attempt, or throws the error when no attempt is left. */
    void retry(VolleyError error) throws VolleyError;
}
