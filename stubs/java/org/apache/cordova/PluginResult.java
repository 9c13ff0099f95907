/*
 * Replacement for the Cordova framework (org.apache.cordova) as this app's own fork of it uses
 * it. A plugin's answer to one call: a status and a message, encoded for the page as a
 * JavaScript literal.
 */
package org.apache.cordova;

import org.json.JSONArray;
import org.json.JSONObject;

public class PluginResult {

    public enum Status {
        NO_RESULT,
        OK,
        CLASS_NOT_FOUND_EXCEPTION,
        ILLEGAL_ACCESS_EXCEPTION,
        INSTANTIATION_EXCEPTION,
        MALFORMED_URL_EXCEPTION,
        IO_EXCEPTION,
        INVALID_ACTION,
        JSON_EXCEPTION,
        ERROR
    }

    private final int status;
    private final String encodedMessage;
    private boolean keepCallback = false;

    public PluginResult(Status status) {
        this(status, status.name());
    }

    public PluginResult(Status status, String message) {
        this.status = status.ordinal();
        this.encodedMessage = message == null ? "null" : JSONObject.quote(message);
    }

    public PluginResult(Status status, JSONArray message) {
        this.status = status.ordinal();
        this.encodedMessage = message == null ? "null" : message.toString();
    }

    public PluginResult(Status status, JSONObject message) {
        this.status = status.ordinal();
        this.encodedMessage = message == null ? "null" : message.toString();
    }

    public PluginResult(Status status, int i) {
        this.status = status.ordinal();
        this.encodedMessage = String.valueOf(i);
    }

    public PluginResult(Status status, boolean b) {
        this.status = status.ordinal();
        this.encodedMessage = String.valueOf(b);
    }

    public void setKeepCallback(boolean b) {
        this.keepCallback = b;
    }

    public boolean getKeepCallback() {
        return keepCallback;
    }

    public int getStatus() {
        return status;
    }

    /** The message as a JavaScript literal. */
    public String getMessage() {
        return encodedMessage;
    }
}
