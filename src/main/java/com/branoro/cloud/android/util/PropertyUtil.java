/*
 * Loads java.util.Properties from an app asset or a stream and reads values from them, treating a
 * null Properties as having no keys.
 */
package com.branoro.cloud.android.util;

import android.content.Context;

import java.io.InputStream;
import java.util.Properties;

public class PropertyUtil {

    /**
     * 
     * <p>加载资源文件</p>
     *
     * @param fileName 文件名称
     */
    public static Properties loadProperties(Context context,String fileName) throws Exception {
        // Throws if the asset cannot be opened; the opened stream is handed to the overload, which
        // closes it.
        Properties prop = null;
        InputStream in;
        in = context.getAssets().open(fileName);
        if (in != null) {
            prop = loadProperties(in);
        }
        return prop;
    }
    
    /**
     * 
     * <p>加载资源文件</p>
     */
    public static Properties loadProperties(InputStream in) throws Exception {
        Properties prop = new Properties();
        prop.load(in);
        // Closes the caller's stream, but only after a successful load.
        in.close();
        return prop;
    }
    
    /**
     * 
     * <p>根据KEY获取资源文件VALUE</p>
     */
    public static String get(Properties prop, String key) {
        return prop == null ? null : prop.getProperty(key);
    }
    
    /**
     * 
     * <p>获取资源文件中的指定item,如果为空,则返回默认item</p>
     */
    public static String get(Properties prop, String key, String defaultValue) {
        // A null prop returns null, not defaultValue.
        return prop == null ? null : prop.getProperty(key, defaultValue);
    }
}
