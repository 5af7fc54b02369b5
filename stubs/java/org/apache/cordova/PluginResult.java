/*
 * Stand-in for Cordova's plug-in API (org.apache.cordova): see CordovaPlugin.
 */
package org.apache.cordova;

/**
 * A status and a message (text or number) for JS.
 */
public class PluginResult {

    public enum Status { OK, ERROR }

    private final Status status;
    private final String message;
    private boolean keepCallback = false;

    public PluginResult(Status status, String message) {
        this.status = status;
        this.message = message;
    }

    public PluginResult(Status status, int message) {
        this(status, Integer.toString(message));
    }

    public void setKeepCallback(boolean keepCallback) {
        this.keepCallback = keepCallback;
    }

    public boolean getKeepCallback() {
        return keepCallback;
    }

    public Status getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }
}
