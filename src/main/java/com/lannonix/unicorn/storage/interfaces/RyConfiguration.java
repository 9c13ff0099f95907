package com.lannonix.unicorn.storage.interfaces;

import java.util.Set;

/**
 * 配置
 * <p>
 * Keys starting with "user_" belong to the current user (see {@link #setUserJid(String)}), every
 * other key ("sys_...") to the device. A key that was never written reads as its default setting
 * when one exists (a string resource named like the key, for example sys_domain), else as null,
 * 0 or false.
 */
public interface RyConfiguration {

    String getString(String key);

    String getString(String key, String defaultValue);

    int getInt(String key);

    long getLong(String key);

    /**
     * Reads a user key of the given user instead of the current one.
     */
    long getLong(String jid, String key);

    boolean getBoolean(String key);

    /**
     * @return a modifiable copy, empty when the key is not set
     */
    Set<String> getStringSet(String key);

    /**
     * @return the current user, null before one is set
     */
    String getUserJid();

    /**
     * Selects the user whose "user_" keys are read and written.
     */
    void setUserJid(String jid);

    Editor edit();

    interface Editor {
        Editor putString(String key, String value);

        Editor putInt(String key, int value);

        Editor putLong(String key, long value);

        Editor putBoolean(String key, boolean value);

        /**
         * A null set removes the key.
         */
        Editor putStringSet(String key, Set<String> values);

        void apply();
    }
}
