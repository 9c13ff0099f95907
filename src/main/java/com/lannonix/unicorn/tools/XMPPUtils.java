/*
 * Splits jids of the form name@server/resource into parts and compares them. The resource starts
 * at the first '/' at or after the '@', so a slash before the '@' is never taken as the resource
 * separator.
 */
package com.lannonix.unicorn.tools;

import android.text.TextUtils;

/**
 * JID工具
 */
public class XMPPUtils {

    /**
     * "bob@im.company.example/android" -> "bob"; a jid without "@" has no name.
     */
    public static String parseName(String jid) {
        if (jid == null) {
            return null;
        }
        int at = jid.indexOf('@');
        // A jid with no '@', or with '@' at position 0 such as "@host", gives an empty name rather
        // than null.
        if (at <= 0) {
            return "";
        }
        return jid.substring(0, at);
    }

    /**
     * "bob@im.company.example/android" -> "im.company.example"
     */
    public static String parseServer(String jid) {
        if (jid == null) {
            return null;
        }
        int at = jid.indexOf('@');
        int slash = jid.indexOf('/', at + 1);
        // Without '@', at is -1, so everything up to the first '/' counts as the server: "host/pc"
        // gives "host".
        if (slash < 0) {
            return jid.substring(at + 1);
        }
        return jid.substring(at + 1, slash);
    }

    /**
     * "bob@im.company.example/android" -> "android"; "" without a resource.
     */
    public static String parseResource(String jid) {
        if (jid == null) {
            return null;
        }
        int slash = jid.indexOf('/', Math.max(jid.indexOf('@'), 0));
        if (slash < 0 || slash + 1 > jid.length()) {
            return "";
        }
        // A trailing slash, as in "bob@host/", gives an empty resource.
        return jid.substring(slash + 1);
    }

    /**
     * "bob@im.company.example/android" -> "bob@im.company.example"
     */
    public static String parseBareAddress(String jid) {
        if (jid == null) {
            return null;
        }
        int slash = jid.indexOf('/', Math.max(jid.indexOf('@'), 0));
        if (slash < 0) {
            return jid;
        }
        return jid.substring(0, slash);
    }

    /**
     * Compares two jids ignoring case of the name and server.
     *
     * @param withResource
     *            compare the resources too; otherwise only the bare addresses.
     */
    public static boolean sameJid(String jid1, String jid2, boolean withResource) {
        if (TextUtils.isEmpty(jid1) || TextUtils.isEmpty(jid2)) {
            return false;
        }
        // Bare addresses are compared as whole strings, ignoring case. A null or empty jid never
        // matches anything, not even another empty jid.
        if (!parseBareAddress(jid1).equalsIgnoreCase(parseBareAddress(jid2))) {
            return false;
        }
        // When resources are compared, they must match exactly, case included.
        return !withResource || TextUtils.equals(parseResource(jid1), parseResource(jid2));
    }
}
