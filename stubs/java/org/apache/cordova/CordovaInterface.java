/*
 * Stand-in for Cordova's plug-in API (org.apache.cordova): see CordovaPlugin.
 */
package org.apache.cordova;

import android.app.Activity;

/**
 * What the host app offers a plug-in.
 */
public interface CordovaInterface {

    Activity getActivity();

    boolean hasPermission(String permission);

    /**
     * The answer reaches plugin.onRequestPermissionResult with the same request code.
     */
    void requestPermissions(CordovaPlugin plugin, int requestCode, String[] permissions);
}
