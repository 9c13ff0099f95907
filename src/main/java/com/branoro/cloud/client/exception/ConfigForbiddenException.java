/*
 * Checked exception tagged with an integer category that is fixed at construction and read back
 * through getType; the constants name -1, 0 and 1, but neither constructor restricts the value to
 * those.
 */
package com.branoro.cloud.client.exception;

public class ConfigForbiddenException extends Exception {
    private static final long serialVersionUID = 2211089423067374481L;
    public static final int TYPE_UNKNOW = -1;
    public static final int TYPE_NETWORK = 0;
    public static final int TYPE_PROCESS = 1;

    private final int type;

    public ConfigForbiddenException(int type) {
        this.type = type;
    }

    public ConfigForbiddenException(int type, String detailMessage) {
        super(detailMessage);
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
