/*
 * Stand-in for the Telbevo voice/face verification SDK (com.telbevo.sdk), a vendor SDK that is
 * not served and whose verification service cannot be reached here. Called members only. The answer to a QR-code login: token, user, where the user
 * is, the flag (confirmed or cancelled) and the event it answers.
 */
package com.telbevo.sdk.entity;

public class QRAuthInfo {

    public String token;
    public String username;
    public String longitude;
    public String latitude;
    public String flag;
    public String event_id;

    public QRAuthInfo(String token, String username, String longitude, String latitude, String flag, String event_id) {
        this.token = token;
        this.username = username;
        this.longitude = longitude;
        this.latitude = latitude;
        this.flag = flag;
        this.event_id = event_id;
    }
}
