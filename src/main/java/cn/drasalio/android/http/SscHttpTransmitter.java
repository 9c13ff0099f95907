package cn.drasalio.android.http;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

import java.io.IOException;

/**
 * Sends {@link SscHttpRequest}s through one Apache HttpClient shared by the whole process (safe
 * for the transfer threads that use it at once). The answer's body is read in full before
 * execute returns, so the connection goes back to the pool whatever the caller does with it.
 */
public class SscHttpTransmitter {

    private static final int CONNECT_TIMEOUT = 30 * 1000;
    private static final int READ_TIMEOUT = 60 * 1000;
    private static final int MAX_CONNECTIONS = 20;

    private static HttpClient sClient;

    private final Context mContext;

    public SscHttpTransmitter(Context context) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    private static synchronized HttpClient getClient() {
        if (sClient == null) {
            HttpParams params = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(params, CONNECT_TIMEOUT);
            HttpConnectionParams.setSoTimeout(params, READ_TIMEOUT);
            ConnManagerParams.setMaxTotalConnections(params, MAX_CONNECTIONS);
            ConnManagerParams.setMaxConnectionsPerRoute(params, new ConnPerRouteBean(MAX_CONNECTIONS));
            SchemeRegistry registry = new SchemeRegistry();
            registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            registry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
            sClient = new DefaultHttpClient(new ThreadSafeClientConnManager(params, registry), params);
        }
        return sClient;
    }

    /**
     * @param retryTimes how many more times to send the request after an I/O failure
     * @throws IOException when there is no network, or the request failed every time
     * @throws InterruptedException when the request was aborted (a transfer cancelled)
     */
    public SscHttpResponse execute(SscHttpRequest request, int retryTimes) throws IOException, InterruptedException {
        if (!isNetworkConnected()) {
            throw new IOException("Network is not available");
        }
        IOException failure = null;
        for (int attempt = 0; attempt <= retryTimes; attempt++) {
            try {
                HttpResponse response = getClient().execute(request.getRequest());
                HttpEntity entity = response.getEntity();
                if (entity != null) {
                    response.setEntity(new BufferedHttpEntity(entity));
                    entity.consumeContent();
                }
                return new SscHttpResponse(response);
            } catch (IOException e) {
                failure = e;
                if (request.getRequest().isAborted()) {
                    InterruptedException aborted = new InterruptedException("Request aborted");
                    aborted.initCause(e);
                    throw aborted;
                }
            }
        }
        throw failure;
    }

    private boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
