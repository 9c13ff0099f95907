package com.branoro.rest.result;

/**
 * An answer of the cloud group service; "stat" is "OK" when the request worked, else the error.
 */
public class BaseCloudResult {

    private String stat;

    public boolean isOKey() {
        return "OK".equals(stat);
    }
}
