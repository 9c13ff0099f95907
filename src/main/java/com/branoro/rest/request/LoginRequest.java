package com.branoro.rest.request;

/**
 * Password login. password is DES-encrypted with the app key when encrypt is true. keygen asks
 * the server for a device key (secretKey) bound to deviceId; code is the captcha text.
 */
public class LoginRequest extends BaseRequest {

    private String appKey;
    private String username;
    private String password;
    private boolean encrypt;
    private String code;
    private boolean keygen;
    private String deviceId;
    private String osVersion;

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setEncrypt(boolean encrypt) {
        this.encrypt = encrypt;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setKeygen(boolean keygen) {
        this.keygen = keygen;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }
}
