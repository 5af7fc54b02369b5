/*
 * Overrides both stream methods so each call derives its AES key from the stored password and a
 * fresh salt, ignoring the key argument. The inherited byte-array encrypt and decrypt call these
 * overrides, so they use the same scheme. Output is a 16-byte IV, a 32-byte salt, then AES/CBC
 * ciphertext. Decrypt reads those parts back in that order and derives the key again with the
 * inherited getSecretKey. Both methods close the input and output streams, even when they fail.
 */
package com.qualevik.sdk.crypto.password;

import android.util.Log;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Legacy Cryptography Implementation which keeps data encrypted with a key derived
 * from a password and a random salt. The given key is ignored; the IV and salt
 * are written in front of the encrypted data.
 *
 * @see com.qualevik.sdk.crypto.SecureStorageFactory
 * @see com.qualevik.sdk.crypto.SecureStorage
 */
public class PasswordCryptography extends Pbkdf2Cryptography {
	
	/**
	 * Used for every call; the same password must be given to read data written earlier.
	 */
	private String password;

	/**
	 * Constructs a new PasswordCryptography instance.
	 * @param password The password to use to encrypt/decrypt the data.
	 */
	public PasswordCryptography(String password) {
		this.password = password;
		Log.i("DAON", "Legacy cryptography");
	}

	@Override
	public void encrypt(InputStream in, OutputStream out, SecretKey secretKey) throws Exception {
		try {

			SecureRandom rand = new SecureRandom();

			// A new salt per call gives a different key each time, so the same password and
			// plaintext never produce the same output, and decrypt must read the salt from the
			// data.
			byte[] salt = new byte[32];
			rand.nextBytes(salt);

			SecretKey skey = getSecretKey(password, salt);
			// Rewraps the derived bytes so the cipher treats them as an AES key.
			SecretKeySpec skeySpec = new SecretKeySpec(skey.getEncoded(), "AES");

			byte[] iv = new byte[16];
			rand.nextBytes(iv);

			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
			cipher.init(Cipher.ENCRYPT_MODE, skeySpec, new IvParameterSpec(iv));
			
			CipherInputStream cis = new CipherInputStream(in, cipher);
			
			MessageDigest messageDigest = MessageDigest.getInstance("MD5");
		    DigestOutputStream outOs  = new DigestOutputStream(out, messageDigest);
			
			// The IV goes before the salt; decrypt reads them in that order, so swapping these
			// writes makes existing data unreadable.
			outOs.write(iv, 0, iv.length);
			outOs.write(salt, 0, salt.length);

			copyStream(cis, outOs);
			
		} finally {
			if (in != null) {
				in.close();
			}

			if (out != null) {
				out.close();
			}
		}
	}

	@Override
	public void decrypt(InputStream in, OutputStream out, SecretKey secretKey) throws Exception {
		try {

			byte[] iv = new byte[16];
			// Data shorter than the 48-byte header throws before any key is derived.
			if (in.read(iv, 0, iv.length) != iv.length) {
				throw new Exception();
			}
			
			byte[] salt = new byte[32];
			if (in.read(salt, 0, salt.length) != salt.length) {
				throw new Exception();
			}

			// The password and the stored salt reproduce the key used by encrypt.
			SecretKey skey = getSecretKey(password, salt);
			SecretKeySpec skeySpec = new SecretKeySpec(skey.getEncoded(), "AES");

			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
			cipher.init(Cipher.DECRYPT_MODE, skeySpec, new IvParameterSpec(iv));
			
			CipherInputStream cis = new CipherInputStream(in, cipher);
			
			MessageDigest messageDigest = MessageDigest.getInstance("MD5");
		    DigestOutputStream outOs  = new DigestOutputStream(out, messageDigest);

			copyStream(cis, outOs);

		} finally {
			// Both streams are closed whether decryption succeeds or throws, so callers must not
			// reuse them.
			if (in != null) {
				in.close();
			}

			if (out != null) {
				out.close();
			}
		}
	}


}
