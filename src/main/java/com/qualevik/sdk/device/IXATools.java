/*
 * Provides static helpers that derive a SecretKey from a master string, generate random passwords
 * meeting minimum character-class counts, and encrypt or decrypt strings with a master string,
 * carrying the ciphertext as Base64 text. Key derivation and stream cryptography are delegated to
 * FingerprintAuthenticatorFactory.
 */
package com.qualevik.sdk.device;

import android.util.Base64;

import com.qualevik.sdk.device.authenticator.fingerprint.FingerprintAuthenticatorFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.SecureRandom;
import java.util.Random;

import javax.crypto.SecretKey;

public class IXATools {

	public static SecretKey getEncryptionKey(String master, byte[] salt, int iterations, int keyLen) throws Exception {
		return FingerprintAuthenticatorFactory.deriveKey(master, salt, iterations, keyLen);		
	}
	
	public static String generatePassword(int minLength, int maxLength, int minCaps, int minDigits, int minSpecials) {
		if (minLength > maxLength) {
			throw new IllegalArgumentException("Min length > Max length!");
		} else if((minCaps + minDigits + minSpecials) > minLength) {
			throw new IllegalArgumentException("Min length should be atleast sum of (CAPS, DIGITS, SPL CHARS) length!");
		}
		Random rnd = new SecureRandom();
		// Length is uniform over minLength to maxLength: with 8 and 12, nextInt(5) gives 0 to 4,
		// so the length is 8 to 12.
		int len = rnd.nextInt(maxLength - minLength + 1) + minLength;
		char[] pwd = new char[len];
		int index = 0;
		// Required characters go into distinct random slots; the checks above guarantee their
		// total fits even at the shortest length.
		for (int i = 0; i < minCaps; i++) {
			index = nextUnfilledIndex(rnd, len, pwd);
			pwd[index] = CAPSALPHA.charAt(rnd.nextInt(CAPSALPHA.length()));
		}
		for (int i = 0; i < minDigits; i++) {
			index = nextUnfilledIndex(rnd, len, pwd);
			pwd[index] = DIGITS.charAt(rnd.nextInt(DIGITS.length()));
		}
		for (int i = 0; i < minSpecials; i++) {
			index = nextUnfilledIndex(rnd, len, pwd);
			pwd[index] = SPLCHARS.charAt(rnd.nextInt(SPLCHARS.length()));
		}

		// fill remaining with letters
		for (int i = 0; i < len; i++) {
			// Unset char slots hold '\0', which marks them as unfilled here and in
			// nextUnfilledIndex.
			if (pwd[i] == '\0') {
				pwd[i] = LALPHA.charAt(rnd.nextInt(LALPHA.length()));
			}
		}
		return new String(pwd);
	}

	/**
	 * Retries random indexes until an empty slot appears. It ends because callers fill fewer slots
	 * than len, though it needs more tries as the array fills.
	 */
	private static int nextUnfilledIndex(Random rnd, int len, char[] pwd) {
		int index;
		while (true) {
			index = rnd.nextInt(len);
			if (pwd[index] == '\0') {
				break;
			}
		}
		return index;
	}

	public static String encrypt(String clearText, String master) throws Exception {
		String ret = null;
		if (clearText != null) {
			// Encrypt
			ByteArrayOutputStream bas = new ByteArrayOutputStream();
			// getBytes uses the platform default charset, and decrypt rebuilds the string with the
			// same default.
			FingerprintAuthenticatorFactory.encryptStream(clearText.getBytes(), master, bas);
			byte[] encrypted = bas.toByteArray();

			// Encode
			ret = Base64.encodeToString(encrypted, Base64.NO_WRAP);
		}
		return ret;
	}

	public static String decrypt(String encryptedText, String master) throws Exception {
		String ret = null;

		// Null or empty input returns null, as does a null decrypted result; the NO_WRAP output
		// from encrypt decodes under DEFAULT.
		if (encryptedText != null && encryptedText.length() > 0) {

			// Decode
			byte[] encrypted = Base64.decode(encryptedText, Base64.DEFAULT);

			// Decrypt
			byte[] decrypted = FingerprintAuthenticatorFactory.decryptStream(master, new ByteArrayInputStream(encrypted));

			if (decrypted != null) {
				ret = new String(decrypted);
			}
		}
		return ret;
	}

	private static final String LALPHA = "abcdefghijklmnopqrstuvwxyz";
	private static final String CAPSALPHA = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
	private static final String DIGITS = "0123456789";
	private static final String SPLCHARS = "!@#$%^&*_=+-/";
}
