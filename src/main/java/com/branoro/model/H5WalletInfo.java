package com.branoro.model;

import java.io.Serializable;

/**
 * A wallet page request from an H5 module: url, HTTP method and form parameters (for POST).
 */
public class H5WalletInfo implements Serializable {

    private String url;
    private String method;
    private String params;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public void setParams(String params) {
        this.params = params;
    }
}
