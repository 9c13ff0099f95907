/*
 * Builds and splits the SDK's xmpp: URIs. Builders and parsers share the same delimiters, so
 * parseCommand(buildVCardUri("bob@host/pc")) gives "vcard" and parseToJid on the same URI gives
 * "bob@host".
 */
package com.lannonix.unicorn.tools;

import java.util.HashMap;
import java.util.Map;

/**
 * SDK地址: xmpp:&lt;jid&gt;?&lt;command&gt;[;&lt;name&gt;=&lt;value&gt;|&lt;name&gt;=&lt;value&gt;...]
 * <ul>
 * <li>名片头像: xmpp:bob@im.company.example?vcard</li>
 * <li>离线文件: xmpp:offlinefile.im.company.example?recvfile;protocol=offlinefile|hash=&lt;hash&gt;</li>
 * </ul>
 */
public class RyUriUtils {
    public static final String VCARD = "vcard";
    public static final String RECV_FILE = "recvfile";

    private static final String SCHEME = "xmpp:";

    public static String buildVCardUri(String jid) {
        return SCHEME + XMPPUtils.parseBareAddress(jid) + "?" + VCARD;
    }

    public static String buildRecvFileUri(String service, String hash) {
        return SCHEME + service + "?" + RECV_FILE + ";protocol=offlinefile|hash=" + hash;
    }

    /**
     * @return the jid between "xmpp:" and "?"
     */
    public static String parseToJid(String uri) {
        // The scheme is matched without regard to case, so "XMPP:bob@host" also parses. Any other
        // prefix returns null.
        if (uri == null || !uri.regionMatches(true, 0, SCHEME, 0, SCHEME.length())) {
            return null;
        }
        int query = uri.indexOf('?');
        // With no '?', everything after the scheme is taken as the jid.
        return query < 0 ? uri.substring(SCHEME.length()) : uri.substring(SCHEME.length(), query);
    }

    /**
     * @return the command after "?", for example "recvfile"
     */
    public static String parseCommand(String uri) {
        if (uri == null) {
            return null;
        }
        int query = uri.indexOf('?');
        if (query < 0) {
            return null;
        }
        // The command ends at the first ';' after '?', so "xmpp:s?recvfile;protocol=offlinefile"
        // gives "recvfile".
        int params = uri.indexOf(';', query);
        return params < 0 ? uri.substring(query + 1) : uri.substring(query + 1, params);
    }

    public static Map<String, String> parseParams(String uri) {
        Map<String, String> params = new HashMap<String, String>();
        if (uri == null) {
            return params;
        }
        int query = uri.indexOf('?');
        // Only a ';' after the '?' starts the parameters; a semicolon in the jid part does not.
        int start = uri.indexOf(';', Math.max(query, 0));
        if (query < 0 || start < 0) {
            return params;
        }
        // For example, ";protocol=offlinefile|hash=ab12" gives protocol mapped to offlinefile and
        // hash mapped to ab12. When a name repeats, the later value overwrites the earlier one.
        for (String pair : uri.substring(start + 1).split("\\|")) {
            int eq = pair.indexOf('=');
            // A pair with no '=', or one that starts with '=', is kept whole as a name with an
            // empty value. Empty pairs, such as the one from "||", are dropped.
            if (eq > 0) {
                params.put(pair.substring(0, eq), pair.substring(eq + 1));
            } else if (pair.length() > 0) {
                params.put(pair, "");
            }
        }
        return params;
    }

    public static String parseParamValue(String uri, String name) {
        return parseParams(uri).get(name);
    }

    /**
     * @return whether the uri asks for a thumbnail (parameter thumbnail=true)
     */
    public static boolean isThumbnailUri(String uri) {
        // Only the exact lower-case value "true" counts. "TRUE" or a missing parameter gives
        // false.
        return "true".equals(parseParamValue(uri, "thumbnail"));
    }
}
