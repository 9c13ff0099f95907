/*
 * Push registration body for one device: each setter fills one field, alias names the user the
 * device is filed under, and tags carries the platform and role tags; fields left unset stay null.
 */
package com.branoro.rest.request;

import com.branoro.common.util.TagEntryVo;

/**
 * Registers the device for pushes under the user's alias, with its platform and role tags.
 */
public class CheckinsTagsRequest extends BaseRequest {

    private String deviceId;
    private String appId;
    private String pushToken;
    private String channelId;
    private String deviceName;
    private String appVersion;
    private String osName;
    private String osVersion;
    private String gis;
    private String alias;
    /**
     * The array is kept by reference, so changing its entries after setTags also changes this
     * request.
     */
    private TagEntryVo[] tags;

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setPushToken(String pushToken) {
        this.pushToken = pushToken;
    }

    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public void setOsName(String osName) {
        this.osName = osName;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    /**
     * Stored as the caller gives it; no format is checked here.
     */
    public void setGis(String gis) {
        this.gis = gis;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public void setTags(TagEntryVo[] tags) {
        this.tags = tags;
    }
}
