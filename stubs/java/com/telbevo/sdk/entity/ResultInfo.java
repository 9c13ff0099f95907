/*
 * Stand-in for the Telbevo voice/face verification SDK (com.telbevo.sdk), a vendor SDK that is
 * not served and whose verification service cannot be reached here. Called members only. The decoded answer: data and its signature.
 */
package com.telbevo.sdk.entity;

public class ResultInfo {

    public String data;
    public String signature;
}
