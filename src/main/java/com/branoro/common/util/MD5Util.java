/*
 * Computes MD5 of a string's UTF-8 bytes or of a file's content, and both pass the digest through
 * toHex, so a result is 32 lower-case hex characters, or "" when the file cannot be read.
 */
package com.branoro.common.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 digests as lower-case hex.
 */
public class MD5Util {

    public static String getMd5(String text) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            // UTF-8 fixes the bytes that are hashed, so the same text gives the same digest
            // whatever the device's default charset is.
            return toHex(md.digest(text.getBytes("UTF-8")));
        } catch (Exception e) {
            // A failure here becomes an unchecked exception, while the file version returns ""
            // instead.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Digest of the file's content; "" when it cannot be read.
     */
    public static String getMd5(File file) {
        InputStream in = null;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            in = new FileInputStream(file);
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                // Only the len bytes read in this pass are hashed, so a short last chunk does not
                // also hash stale bytes left from the previous pass.
                md.update(buffer, 0, len);
            }
            return toHex(md.digest());
        } catch (IOException | NoSuchAlgorithmException e) {
            return "";
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // nothing left to do
                }
            }
        }
    }

    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // The mask turns a negative byte such as -1 into 255, so %02x writes "ff" and never a
            // sign; 16 digest bytes give 32 characters.
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
