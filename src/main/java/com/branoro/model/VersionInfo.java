package com.branoro.model;

import com.branoro.common.config.URL;

/**
 * The latest app release the server offers: version name, build number, notes, download id of
 * the package and whether the update is forced.
 */
public class VersionInfo {

    private String version;
    private int build;
    private String releaseNote;
    private String bundle;
    private boolean forceUpdate;

    /**
     * True when the offered build is newer than the running one.
     */
    public boolean hasNewVerion() {
        return build > URL.APP_BUILD;
    }

    public String getVersion() {
        return version;
    }

    public String getReleaseNote() {
        return releaseNote;
    }

    public String getBundle() {
        return bundle;
    }

    public boolean isForceUpdate() {
        return forceUpdate;
    }
}
