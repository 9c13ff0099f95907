package com.lannonix.unicorn.xmpp.protocol.rtp;

import android.net.Uri;

import java.util.Map;

/**
 * Builds the action URLs of the light-app platform (the proxy server found by service discovery):
 * &lt;base&gt;/&lt;action&gt;?&lt;name&gt;=&lt;value&gt;&amp;...
 */
public class RtpSdk {
    /** resource download, parameters type and name */
    public static final String SACT_GETRES = "getres";

    private String baseUrl;

    public RtpSdk(String baseUrl) {
        this.baseUrl = baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl;
    }

    public String actionURL(String action, Map<String, String> params) {
        StringBuilder url = new StringBuilder(baseUrl).append('/').append(action);
        char separator = '?';
        if (params != null) {
            for (Map.Entry<String, String> param : params.entrySet()) {
                url.append(separator).append(Uri.encode(param.getKey())).append('=').append(Uri.encode(param.getValue()));
                separator = '&';
            }
        }
        return url.toString();
    }
}
