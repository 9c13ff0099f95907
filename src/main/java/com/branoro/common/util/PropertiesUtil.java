/*
 * Loads a raw-resource properties file once into an instance, then answers lookups from it, with a
 * default for keys that are absent.
 */
package com.branoro.common.util;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;

/**
 * A properties file from the raw resources (UTF-8).
 */
public class PropertiesUtil {

    private final Properties properties = new Properties();

    public static PropertiesUtil readProperties(Context context, int rawId) {
        PropertiesUtil util = new PropertiesUtil();
        InputStream in = context.getResources().openRawResource(rawId);
        try {
            // A UTF-8 reader is used because Properties.load on a plain stream reads ISO-8859-1.
            util.properties.load(new InputStreamReader(in, "UTF-8"));
        } catch (IOException e) {
            // an unreadable file gives no entries
        } finally {
            // Closed here on both the success and the failure path, so the returned instance never
            // keeps the resource open.
            try {
                in.close();
            } catch (IOException e) {
                // nothing left to do
            }
        }
        return util;
    }

    public String getString(String key, String defValue) {
        return properties.getProperty(key, defValue);
    }
}
