package com.lannonix.unicorn.tools;

import android.util.Base64;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

/**
 * 加解密与摘要
 */
public class AlgorithmUtils {

    private static final Charset UTF8 = Charset.forName("UTF-8");

    /**
     * Key of the reversible cipher that keeps the stored password out of plain sight.
     */
    private static final byte[] KEY = "unicorn.configuration".getBytes(UTF8);

    /**
     * Encodes a string for storage: UTF-8 bytes XOR a key stream, then Base64. Null or empty stays
     * as it is.
     */
    public static String encryptString(String value) {
        if (value == null || value.length() == 0) {
            return value;
        }
        return Base64.encodeToString(xor(value.getBytes(UTF8)), Base64.NO_WRAP);
    }

    /**
     * Reverses {@link #encryptString(String)}. Text that is not such an encoding returns null.
     */
    public static String decryptString(String value) {
        if (value == null || value.length() == 0) {
            return value;
        }
        try {
            return new String(xor(Base64.decode(value, Base64.NO_WRAP)), UTF8);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static byte[] xor(byte[] data) {
        byte[] out = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            out[i] = (byte) (data[i] ^ KEY[i % KEY.length] ^ (i * 31));
        }
        return out;
    }

    /**
     * @return lower-case hex MD5 of the file, or null when it cannot be read.
     */
    public static String md5File(String path) {
        InputStream in = null;
        try {
            in = new FileInputStream(path);
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                digest.update(buffer, 0, n);
            }
            return toHex(digest.digest());
        } catch (IOException e) {
            return null;
        } catch (NoSuchAlgorithmException e) {
            return null;
        } finally {
            RyFileUtils.closeQuietly(in);
        }
    }

    public static String md5(String value) {
        try {
            return toHex(MessageDigest.getInstance("MD5").digest(value.getBytes(UTF8)));
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
    }

    /**
     * @return a random identifier (32 hex characters).
     */
    public static String randomString() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private static String toHex(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes) {
            builder.append(String.format("%02x", b & 0xff));
        }
        return builder.toString();
    }
}
