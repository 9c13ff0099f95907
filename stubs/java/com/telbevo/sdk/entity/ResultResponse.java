/*
 * Stand-in for the Telbevo voice/face verification SDK (com.telbevo.sdk), a vendor SDK that is
 * not served and whose verification service cannot be reached here. Called members only. The service's envelope: its encoded params.
 */
package com.telbevo.sdk.entity;

public class ResultResponse {

    public String params;
}
