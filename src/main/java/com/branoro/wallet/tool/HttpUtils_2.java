/*
 * Builds an Apache HttpClient with 30-second timeouts. Plain http is registered on port 80 and
 * https on port 443, and all connections go through one thread-safe pooled connection manager.
 * Each call creates a new client and a new pool.
 */
package com.branoro.wallet.tool;

import org.apache.http.client.HttpClient;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * An Apache HttpClient for http and https (certificates checked as usual), safe to share between
 * threads, with 30 s connect and read timeouts.
 */
public class HttpUtils_2 {

    /**
     * 30 000 ms, used both as the connect timeout and as the socket read timeout.
     */
    private static final int TIME_OUT = 30 * 1000;

    public static HttpClient getHttpsClient() {
        HttpParams params = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(params, TIME_OUT);
        // The socket timeout limits each wait for data, not the whole request.
        HttpConnectionParams.setSoTimeout(params, TIME_OUT);
        SchemeRegistry registry = new SchemeRegistry();
        registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        // The default SSL socket factory checks certificates and host names in the usual way.
        registry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
        // The pool lets several threads share this client. Separate calls to this method do not
        // share connections, so keeping and reusing one client saves connections.
        return new DefaultHttpClient(new ThreadSafeClientConnManager(params, registry), params);
    }
}
