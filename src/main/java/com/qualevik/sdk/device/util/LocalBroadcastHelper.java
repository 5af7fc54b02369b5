/*
 * Wraps the process-local broadcast manager in a lazily created single instance that keeps at most
 * one registered receiver and sends broadcasts carrying an integer "status" extra.
 * registerReceiver replaces the receiver it registered before, unregisterReceiver removes it, and
 * getStatus reads the extra back from a received intent.
 */
package com.qualevik.sdk.device.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

public final class LocalBroadcastHelper {

	private static LocalBroadcastHelper instance = null;
	private final LocalBroadcastManager localBroadcastManager;
	private BroadcastReceiver receiver = null;

	private LocalBroadcastHelper(Context context) {
		localBroadcastManager = LocalBroadcastManager.getInstance(context);
	}
	
	/**
	 * The context of the first call builds the instance; contexts passed to later calls are
	 * ignored.
	 */
	public static LocalBroadcastHelper getInstance(Context context) {
		if (instance == null) {
			instance = new LocalBroadcastHelper(context);
		}
		return instance;
	}
	
	/**
	 * A null argument is ignored and leaves any current receiver registered.
	 */
	public final void registerReceiver(BroadcastReceiver receiver) {
		// NB: Only one receiver is registered at a time
		if (receiver != null) {
			if (this.receiver != null) {
				localBroadcastManager.unregisterReceiver(this.receiver);
			}
			// Matches only the action "com.qualevik.identityx.fingerprint".
			localBroadcastManager.registerReceiver(receiver, new IntentFilter("com.qualevik.identityx.fingerprint"));
			this.receiver = receiver;
		}
	}
	
	public final void unregisterReceiver() {
		if (receiver != null) {
			localBroadcastManager.unregisterReceiver(receiver);
			receiver = null;
		}
	}
	
	/**
	 * Extras are added before "status", so a "status" key inside extras is overwritten by the
	 * status argument. Returns whether any registered receiver matched the action.
	 */
	public final boolean sendStatusBroadcast(String action, int status, Bundle extras) {
		Intent intent = new Intent(action);
		if (extras != null) {
			intent.putExtras(extras);
		}
		intent.putExtra("status", status);
		return localBroadcastManager.sendBroadcast(intent);
	}
	
	public static int getStatus(Intent intent, int defaultValue) {
		return intent.getIntExtra("status", defaultValue);
	}
}
