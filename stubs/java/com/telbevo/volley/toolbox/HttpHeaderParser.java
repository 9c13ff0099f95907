/*
 * Stand-in for the small copy of Volley that the Telbevo voice/face verification SDK carries
 * (com.telbevo.volley), a vendor SDK that is not served. Called members only, as the committed
 * com.telbevo.sdk.net.JsonObjectPostRequest uses them. Builds the cache entry of a response from its
 * Date, Cache-Control, Expires, Last-Modified and ETag headers.
 */
package com.telbevo.volley.toolbox;

import com.telbevo.volley.Cache;
import com.telbevo.volley.NetworkResponse;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class HttpHeaderParser {

    public static Cache.Entry parseCacheHeaders(NetworkResponse response) {
        long now = System.currentTimeMillis();
        Map<String, String> headers = response.headers;
        long serverDate = parseDateAsEpoch(headers.get("Date"));
        long lastModified = parseDateAsEpoch(headers.get("Last-Modified"));
        long serverExpires = parseDateAsEpoch(headers.get("Expires"));
        long maxAge = 0;
        boolean hasCacheControl = false;
        String cacheControl = headers.get("Cache-Control");
        if (cacheControl != null) {
            hasCacheControl = true;
            // Only max-age, no-cache and no-store are read in this stub. Volley's parser also
            // reads stale-while-revalidate and must-revalidate. Here, ttl always ends up equal to
            // softTtl.
            for (String token : cacheControl.split(",")) {
                token = token.trim();
                if (token.equals("no-cache") || token.equals("no-store")) {
                    return null;
                } else if (token.startsWith("max-age=")) {
                    try {
                        maxAge = Long.parseLong(token.substring(8));
                    } catch (NumberFormatException ignored) {
                    }
                }
            }
        }
        long softExpire = 0;
        if (hasCacheControl) {
            softExpire = now + maxAge * 1000;
        } else if (serverDate > 0 && serverExpires >= serverDate) {
            softExpire = now + (serverExpires - serverDate);
        }
        Cache.Entry entry = new Cache.Entry();
        entry.data = response.data;
        entry.etag = headers.get("ETag");
        entry.softTtl = softExpire;
        entry.ttl = softExpire;
        entry.serverDate = serverDate;
        entry.lastModified = lastModified;
        entry.responseHeaders = headers;
        return entry;
    }

    private static long parseDateAsEpoch(String dateStr) {
        if (dateStr == null) {
            return 0;
        }
        try {
            SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("GMT"));
            return format.parse(dateStr).getTime();
        } catch (Exception e) {
            return 0;
        }
    }
}
