/*
 * Reads and writes settings kept in two SharedPreferences files, one for the device and one for
 * the current user. preferences sends each key with the "user_" prefix to the user file once
 * setUserJid has chosen one, and every other key to the device file. When a key is not stored, the
 * getters fall back to a string resource of the same name. EditorImpl routes puts the same way
 * and, on apply, applies each file it touched.
 */
package com.lannonix.unicorn.storage.impl;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;

import com.lannonix.unicorn.storage.interfaces.RyConfiguration;
import com.lannonix.unicorn.tools.JavaUtils;

import java.util.HashSet;
import java.util.Set;

/**
 * Configuration over SharedPreferences: "ry_system" for device keys and "ry_user_&lt;jid&gt;" for
 * the "user_" keys of each user. Defaults come from string resources named like the key (for
 * example R.string.sys_domain), so each installation points the SDK at its server by settings.
 */
public class RyConfigurationImpl implements RyConfiguration {

    private static final String USER_PREFIX = "user_";

    private Context context;

    private SharedPreferences system;

    private String userJid;

    private SharedPreferences user;

    public RyConfigurationImpl(Context context) {
        // The application context is kept when there is one, so the object does not hold on to a
        // shorter-lived context.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.system = this.context.getSharedPreferences("ry_system", Context.MODE_PRIVATE);
    }

    private SharedPreferences userPreferences(String jid) {
        // Uri.encode keeps the jid usable in a file name, so a@b/c gives ry_user_a%40b%2Fc.
        return context.getSharedPreferences("ry_user_" + Uri.encode(jid), Context.MODE_PRIVATE);
    }

    /**
     * Synchronized with setUserJid so the current user file is read consistently. While no user is
     * set, user_ keys go to the system file.
     */
    private synchronized SharedPreferences preferences(String key) {
        if (key.startsWith(USER_PREFIX) && user != null) {
            return user;
        }
        return system;
    }

    /**
     * @return the default setting of the key, null when there is none
     */
    private String defaultValue(String key) {
        // getIdentifier returns 0 when no string resource has that name; the key sys_domain, for
        // example, looks up R.string.sys_domain.
        int id = context.getResources().getIdentifier(key, "string", context.getPackageName());
        return id == 0 ? null : context.getString(id);
    }

    @Override
    public String getString(String key) {
        // A stored value, even an empty one, wins over the resource default.
        return getString(key, defaultValue(key));
    }

    @Override
    public String getString(String key, String defaultValue) {
        return preferences(key).getString(key, defaultValue);
    }

    @Override
    public int getInt(String key) {
        SharedPreferences preferences = preferences(key);
        // contains is checked first so a stored 0 is kept rather than replaced by the resource
        // default.
        if (preferences.contains(key)) {
            return preferences.getInt(key, 0);
        }
        // JavaUtils.parseInt gets the resource text, or null when there is none, with 0 as its
        // fallback.
        return JavaUtils.parseInt(defaultValue(key), 0);
    }

    @Override
    public long getLong(String key) {
        SharedPreferences preferences = preferences(key);
        if (preferences.contains(key)) {
            return preferences.getLong(key, 0L);
        }
        return JavaUtils.parseLong(defaultValue(key), 0L);
    }

    @Override
    public long getLong(String jid, String key) {
        // A given jid reads that user's file directly, whatever the key's prefix and whoever the
        // current user is.
        if (TextUtils.isEmpty(jid)) {
            return getLong(key);
        }
        return userPreferences(jid).getLong(key, JavaUtils.parseLong(defaultValue(key), 0L));
    }

    @Override
    public boolean getBoolean(String key) {
        SharedPreferences preferences = preferences(key);
        if (preferences.contains(key)) {
            return preferences.getBoolean(key, false);
        }
        // Boolean.parseBoolean gives true only for "true" in any letter case, and a missing
        // resource gives false.
        return Boolean.parseBoolean(defaultValue(key));
    }

    @Override
    public Set<String> getStringSet(String key) {
        Set<String> values = preferences(key).getStringSet(key, null);
        // Never null, and a copy, so callers can change the returned set without touching the
        // stored one.
        return values == null ? new HashSet<String>() : new HashSet<String>(values);
    }

    @Override
    public synchronized String getUserJid() {
        return userJid;
    }

    @Override
    public synchronized void setUserJid(String jid) {
        // An empty jid counts as no user, which sends user_ keys back to the system file.
        this.userJid = TextUtils.isEmpty(jid) ? null : jid;
        this.user = userJid == null ? null : userPreferences(userJid);
    }

    @Override
    public Editor edit() {
        return new EditorImpl();
    }

    /**
     * Collects the changes per file and applies them together.
     */
    private class EditorImpl implements Editor {
        /**
         * Each editor is created on the first put into its file, so apply touches only files that
         * changed.
         */
        private SharedPreferences.Editor systemEditor;
        private SharedPreferences.Editor userEditor;

        private SharedPreferences.Editor editor(String key) {
            SharedPreferences preferences = preferences(key);
            if (preferences == system) {
                if (systemEditor == null) {
                    systemEditor = system.edit();
                }
                return systemEditor;
            }
            // The user editor stays bound to the user file that was current at its first use.
            if (userEditor == null) {
                userEditor = preferences.edit();
            }
            return userEditor;
        }

        @Override
        public Editor putString(String key, String value) {
            editor(key).putString(key, value);
            return this;
        }

        @Override
        public Editor putInt(String key, int value) {
            editor(key).putInt(key, value);
            return this;
        }

        @Override
        public Editor putLong(String key, long value) {
            editor(key).putLong(key, value);
            return this;
        }

        @Override
        public Editor putBoolean(String key, boolean value) {
            editor(key).putBoolean(key, value);
            return this;
        }

        @Override
        public Editor putStringSet(String key, Set<String> values) {
            // A null set removes the key; any other set is stored as a copy.
            if (values == null) {
                editor(key).remove(key);
            } else {
                editor(key).putStringSet(key, new HashSet<String>(values));
            }
            return this;
        }

        @Override
        public void apply() {
            // The two files are applied one after the other, each asynchronously, not as one
            // transaction.
            if (systemEditor != null) {
                systemEditor.apply();
            }
            if (userEditor != null) {
                userEditor.apply();
            }
        }
    }
}
