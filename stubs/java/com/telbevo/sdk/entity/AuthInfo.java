/*
 * Stand-in for the Telbevo voice/face verification SDK (com.telbevo.sdk), a vendor SDK that is
 * not served and whose verification service cannot be reached here. Called members only. Who asks for a token: the user name.
 */
package com.telbevo.sdk.entity;

import android.content.Context;

public class AuthInfo {

    public String username;

    public AuthInfo(Context context, String username) {
        this.username = username;
    }
}
