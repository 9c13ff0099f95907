package com.branoro.common.util;

import android.util.Base64;

import java.security.spec.KeySpec;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * DES as the login and the H5 bridge send passwords: DES/CBC/PKCS5Padding, key = the first 8 bytes
 * of the key text in UTF-8, IV = the first 8 bytes of the given IV (the key's own bytes when none
 * is given), text in UTF-8, result Base64 (android.util.Base64.DEFAULT, lines of 76 characters
 * ending in "\n").
 */
public class DESUtils {

    public static String encryptString(String key, String data) {
        try {
            return encryptString(key, key.getBytes("UTF-8"), data);
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String encryptString(String key, byte[] iv, String data) {
        try {
            KeySpec keySpec = new DESKeySpec(key.getBytes("UTF-8"));
            SecretKey secretKey = SecretKeyFactory.getInstance("DES").generateSecret(keySpec);
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, secretKey, new IvParameterSpec(iv, 0, 8));
            return Base64.encodeToString(cipher.doFinal(data.getBytes("UTF-8")), Base64.DEFAULT);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
