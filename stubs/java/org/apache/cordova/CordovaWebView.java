/*
 * Stand-in for Cordova's plug-in API (org.apache.cordova): see CordovaPlugin.
 */
package org.apache.cordova;

import android.view.View;

/**
 * The web view that runs the app's JS; results go back to JS through it.
 */
public interface CordovaWebView {

    View getView();

    void sendPluginResult(PluginResult result, String callbackId);
}
