package com.branoro.model;

/**
 * Reply of the conference service to an encrypted-join request, read with Gson.
 */
public class conferenceEncryptJoinKey {

    public String result;

    public String token;
}
