/*
 * Stand-in for Cordova's plug-in API (org.apache.cordova): see CordovaPlugin.
 */
package org.apache.cordova;

/**
 * Permission checks and requests through the plug-in's CordovaInterface.
 */
public class PermissionHelper {

    public static boolean hasPermission(CordovaPlugin plugin, String permission) {
        return plugin.cordova.hasPermission(permission);
    }

    public static void requestPermissions(CordovaPlugin plugin, int requestCode, String[] permissions) {
        plugin.cordova.requestPermissions(plugin, requestCode, permissions);
    }
}
