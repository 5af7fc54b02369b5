package com.qualevik.sdk.crypto.codec;

import android.util.Base64;

/**
 * Turns bytes into text that can be kept in preferences, and back.
 */
public final class ByteStringCodec {

	public static String encode(byte[] bytes) {
		return Base64.encodeToString(bytes, Base64.NO_WRAP);
	}

	public static byte[] decode(String text) {
		return Base64.decode(text, Base64.NO_WRAP);
	}
}
