package com.branoro.common.util;

/**
 * One push tag (key and value) of a check-in request.
 */
public class TagEntryVo {

    private String key;
    private String value;

    public TagEntryVo(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
