package com.branoro.rest.request;

/**
 * Login with the device key that an earlier keygen login handed out for this device.
 */
public class SecretLoginRequest extends BaseRequest {

    private String appKey;
    private String secretKey;
    private String deviceId;
    private String osVersion;

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public void setSecretKey(String secretKey) {
        this.secretKey = secretKey;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }
}
