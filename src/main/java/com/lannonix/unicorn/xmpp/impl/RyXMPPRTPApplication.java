/*
 * Holds one application entry's metadata: an id and cloud flag fixed at construction, plus title,
 * tags, URL, image, load type, download and package details, extra text, favorite/discovery flags
 * and a badge, all filled in later through setters. The URL and image getters resolve the stored
 * values at call time through the shared manager. For cloud apps, a passport from the manager is
 * spliced into HTTP URLs. For non-cloud apps, a relative image becomes a resource URL built by the
 * manager's SDK. The getOriginal variants return the stored values untouched.
 */
package com.lannonix.unicorn.xmpp.impl;

import com.lannonix.unicorn.xmpp.interfaces.RyRTPApplication;
import com.lannonix.unicorn.xmpp.interfaces.RyXMPPException;
import com.lannonix.unicorn.xmpp.protocol.rtp.RtpSdk;

import java.util.HashMap;
import java.util.Map;

public class RyXMPPRTPApplication extends RyXMPPBaseObject implements RyRTPApplication {

    /**
     * Source of the passport used by getUrl and of the SDK used by getImage; both are looked up on
     * every call, not cached.
     */
    private RyXMPPRTPManager manager;

    private boolean mIsCloudApp;
    private boolean mIsFavoriteApp;
    private boolean mIsDiscoveryApp;

    private String id;
    private String title;
    private String tags;
    private String url;
    private String image;
    private RyRTPApplication.LoadType loadType;

    private String downloadUrl;
    private String packageName;
    private String extraStr;

    /**
     * Badge starts as the text "0", not null, so callers get a value before any setAppBadge call.
     */
    private String badge = "0";
    
    /**
     * Only id and the cloud flag are set here; every other string field stays null until its
     * setter runs.
     */
    public RyXMPPRTPApplication(RyXMPPConnection connection, RyXMPPRTPManager manager, String id, boolean isCloudApp) {
        super(connection);
        this.manager = manager;
        mIsCloudApp = isCloudApp;
        this.id = id;
        // Both connection hooks are empty in this class, so this call has no effect beyond what
        // the base class does.
        if (connection.isConnected()) {
            afterConnected(false);
        }
    }

    @Override
    protected void afterConnected(boolean isReconnected) {}

    @Override
    protected void afterDisconnected(boolean willReconnect) {}

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public String getUrl() {
        String realUrl = null;

        if (isCloudApp()) {
            try {
                realUrl = url;
                // Cloud apps expect url to have been set, because startsWith is called on it
                // directly.
                if (!url.startsWith("http"))
                    return url;
                if (!url.contains("{rtp_token}"))
                    return url;

                String passport = this.manager.getPassport();
                realUrl = realUrl.replace("{rtp_token}", passport);
            }
            catch (RyXMPPException e) {
                return url;
            }
        }
        else {
            realUrl = url;
        }

        return realUrl;
    }
    
    /**
     * Returns the stored value with no token substitution, unlike getUrl.
     */
    public String getOriginalUrl() {
    	return this.url;
    }

    @Override
    public String getTags() {
        return tags;
    }

    @Override
    public LoadType getLoadType() {
        return loadType;
    }

    @Override
    public String getImage() {
        String realImage;
        // Cloud app images are returned as stored, even when they are relative names.
        if (isCloudApp()) {
            realImage = image;
        }
        else {
            // A non-cloud image that starts with "http", or any image when the manager has no SDK,
            // is returned unchanged.
            if (image.startsWith("http") || manager.getSdk() == null) {
                realImage = image;
            }
            else {
                // Otherwise the image is treated as a button resource name, and the SDK's resource
                // action builds the URL from these two parameters.
                Map<String, String> params = new HashMap<String, String>();
                params.put("type", "button");
                params.put("name", this.image);
                realImage = manager.getSdk().actionURL(RtpSdk.SACT_GETRES, params);
            }
        }

        return realImage;
    }
    
    /**
     * Returns the stored image, bypassing the SDK resource lookup in getImage.
     */
    public String getOriginalImage() {
    	return image;
    }

    @Override
    public boolean isCloudApp() {
        return mIsCloudApp;
    }

    @Override
    public boolean isDiscoveryApp() {
        return mIsDiscoveryApp;
    }

    @Override
    public String getAppBadge() {
        return this.badge;
    }

    @Override
    public void setAppBadge(String badge) {
        // Any string is stored as given, including null.
        this.badge = badge;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setTags(String tags) {
        this.tags = tags;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public void setLoadType(LoadType loadType) {
        this.loadType = loadType;
    }

    @Override
    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    @Override
    public String getPackageName() {
        return packageName;
    }

    @Override
    public String getExtraStr() {
        return this.extraStr;
    }

    public void setExtraStr(String extraStr) {
        this.extraStr = extraStr;
    }

    @Override
    public boolean isFavoriteApp() {
        return mIsFavoriteApp;
    }

    public void setIsFavoriteApp(boolean isFavoriteApp) {
        this.mIsFavoriteApp = isFavoriteApp;
    }

    public void setIsDiscoveryApp(boolean isDiscoveryApp) {
        this.mIsDiscoveryApp = isDiscoveryApp;
    }

    @Override
    public String toString() {
        // Includes the manager's own toString output and the raw url and image, not the resolved
        // values.
        return "RyXMPPRTPApplication{" +
                "manager=" + manager +
                ", mIsCloudApp=" + mIsCloudApp +
                ", mIsFavoriteApp=" + mIsFavoriteApp +
                ", mIsDiscoveryApp=" + mIsDiscoveryApp +
                ", id='" + id + '\'' +
                ", title='" + title + '\'' +
                ", tags='" + tags + '\'' +
                ", url='" + url + '\'' +
                ", image='" + image + '\'' +
                ", loadType=" + loadType +
                ", downloadUrl='" + downloadUrl + '\'' +
                ", packageName='" + packageName + '\'' +
                ", extraStr='" + extraStr + '\'' +
                ", badge='" + badge + '\'' +
                '}';
    }
}
