/*
 * Stand-in for the Telbevo voice/face verification SDK (com.telbevo.sdk), a vendor SDK that is
 * not served and whose verification service cannot be reached here. Called members only. SHA-1 digest of UTF-8 text, as lower-case hex.
 */
package com.telbevo.sdk.util;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class ShaMD5Utils {

    public static String SHA1(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(text.getBytes(Charset.forName("UTF-8")));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
