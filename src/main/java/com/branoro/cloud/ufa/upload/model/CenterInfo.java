/*
 * Holds a center's address, auth, bucket and object key in public fields; the three-argument
 * constructor leaves objKey null.
 */
package com.branoro.cloud.ufa.upload.model;

public class CenterInfo {
    public String centerAddr;
    public String centerAuth;
    public String centerBucket;
    public String objKey;

    public CenterInfo() {
    }

    public CenterInfo(String centerAddr, String centerAuth, String centerBucket) {
        this.centerAddr = centerAddr;
        this.centerAuth = centerAuth;
        this.centerBucket = centerBucket;
    }
}
