/*
 * Tells whether the device runs API level M (23) or N (24) or later.
 */
package com.qualevik.sdk.crypto.util;

import android.os.Build;

/**
 * Checks the platform's API level.
 */
public final class ApiLevel {

	public static boolean isAtLeastM() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
	}

	public static boolean isAtLeastN() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
	}
}
