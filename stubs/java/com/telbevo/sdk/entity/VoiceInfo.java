/*
 * Stand-in for the Telbevo voice/face verification SDK (com.telbevo.sdk), a vendor SDK that is
 * not served and whose verification service cannot be reached here. Called members only. A user's voiceprint record: token and user name.
 */
package com.telbevo.sdk.entity;

public class VoiceInfo {

    public String token;
    public String username;

    public VoiceInfo(String token, String username) {
        this.token = token;
        this.username = username;
    }
}
