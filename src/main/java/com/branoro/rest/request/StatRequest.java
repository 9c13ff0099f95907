package com.branoro.rest.request;

/**
 * A usage record of a service-account page: type "view", the service id, the viewer (mip) and the
 * page url.
 */
public class StatRequest extends BaseRequest {

    private String type;
    private String appKey;
    private int sid;
    private String mip;
    private String url;
    private String os;
    private String version;

    public void setType(String type) {
        this.type = type;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public void setSid(int sid) {
        this.sid = sid;
    }

    public void setMip(String mip) {
        this.mip = mip;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setOs(String os) {
        this.os = os;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
