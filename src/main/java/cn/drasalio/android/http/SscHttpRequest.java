package cn.drasalio.android.http;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;

import java.net.URI;

/**
 * One HTTP request for {@link SscHttpTransmitter}: the method, the address and, for a POST, the
 * body. Headers go on {@link #getRequest()}.
 */
public class SscHttpRequest {

    public enum HttpMethod {
        GET, POST
    }

    private final HttpUriRequest mRequest;

    public SscHttpRequest(HttpMethod method, String url) {
        mRequest = method == HttpMethod.POST ? new HttpPost(url) : new HttpGet(url);
    }

    /**
     * Sets the body of a POST request; a GET request has none and ignores it.
     */
    public void setPostEntity(HttpEntity entity) {
        if (mRequest instanceof HttpPost) {
            ((HttpPost) mRequest).setEntity(entity);
        }
    }

    public HttpUriRequest getRequest() {
        return mRequest;
    }

    public URI getUri() {
        return mRequest.getURI();
    }
}
