/*
 * Stand-in for Cordova's plug-in API (org.apache.cordova), whose framework is served only as AARs
 * that this build can't assemble. It has just the members this project calls.
 */
package org.apache.cordova;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * A plug-in: the host calls initialize once, then execute for each JS call, and hands permission
 * answers to onRequestPermissionResult.
 */
public class CordovaPlugin {

    public CordovaInterface cordova;
    public CordovaWebView webView;

    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        this.cordova = cordova;
        this.webView = webView;
    }

    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        return false;
    }

    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) throws JSONException {
    }
}
