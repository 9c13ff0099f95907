/*
 * Gives the image loader's HTTPS connections a socket factory from a TLS context built with the
 * platform's default key and trust managers, plus a host name check that defers to the default
 * verifier; plain HTTP connections pass through as the base class made them. The factory is built
 * once and kept in a static field shared by every instance.
 */
package com.branoro.helper;

import android.content.Context;

import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

import java.io.IOException;
import java.net.HttpURLConnection;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;

/**
 * Image downloader for the app's image loader; HTTPS servers are checked against the device's
 * trusted certificates and their host names.
 */
public class HttpsImageDownloader extends BaseImageDownloader {

    /**
     * Null until the first HTTPS image load, then shared by all instances for the life of the
     * process.
     */
    private static SSLSocketFactory sslSocketFactory;

    public HttpsImageDownloader(Context context) {
        super(context);
    }

    @Override
    protected HttpURLConnection createConnection(String url, Object extra) throws IOException {
        HttpURLConnection connection = super.createConnection(url, extra);
        if (connection instanceof HttpsURLConnection) {
            HttpsURLConnection https = (HttpsURLConnection) connection;
            https.setSSLSocketFactory(getSslSocketFactory());
            https.setHostnameVerifier(new HostnameVerifier() {
                @Override
                public boolean verify(String hostname, SSLSession session) {
                    return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
                }
            });
        }
        return connection;
    }

    /**
     * Synchronized so parallel loader threads build the factory only once; if building fails, the
     * field stays null so the next call tries again, and the failure surfaces as the IOException
     * that createConnection declares.
     */
    private static synchronized SSLSocketFactory getSslSocketFactory() throws IOException {
        if (sslSocketFactory == null) {
            try {
                SSLContext sslContext = SSLContext.getInstance("TLS");
                sslContext.init(null, null, null);
                sslSocketFactory = sslContext.getSocketFactory();
            } catch (Exception e) {
                throw new IOException(e);
            }
        }
        return sslSocketFactory;
    }
}
