/*
 * Default Cryptography: stream encrypt writes a random 16-byte IV, then AES/CBC/PKCS7 ciphertext
 * under the caller's key. Stream decrypt reads that IV back and decrypts the rest. The byte-array
 * methods wrap arrays in streams and return the collected output. getSecretKey turns a password
 * and salt into a 256-bit PBKDF2 key, and copyStream is shared with the password-based subclass.
 */
package com.qualevik.sdk.crypto.password;

import com.qualevik.sdk.crypto.Cryptography;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;

/**
 * Cryptography Implementation using AES/CBC with a random IV written in front of
 * the encrypted data. Password based keys are derived with PBKDF2WithHmacSHA1.
 *
 * @see com.qualevik.sdk.crypto.SecureStorageFactory
 * @see com.qualevik.sdk.crypto.SecureStorage
 */
public class Pbkdf2Cryptography implements Cryptography {

	/**
	 * Matches the 16-byte AES block, the IV length CBC requires.
	 */
	private static final int IV_SIZE = 16;

	public Pbkdf2Cryptography() {
	}

	@Override
	public SecretKey getSecretKey(String password, byte[] salt) throws Exception {

		// 1000 iterations and 256 bits; changing either derives a different key, so data written
		// earlier could no longer be decrypted.
		PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, 1000, 256);
		SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
		return factory.generateSecret(spec);
	}

	@Override
	public void encrypt(InputStream in, OutputStream out, SecretKey key) throws Exception {

		try {

			SecureRandom rand = new SecureRandom();
			
			byte[] iv = new byte[IV_SIZE];
			// A fresh IV per call makes identical plaintexts encrypt differently.
			rand.nextBytes(iv);

			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
			cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
			
			// Encryption happens as copyStream pulls bytes, and the padded last block comes out at
			// end of input: 20 plaintext bytes become 32 ciphertext bytes, 48 with the IV.
			CipherInputStream cis = new CipherInputStream(in, cipher);
			
			MessageDigest messageDigest = MessageDigest.getInstance("MD5");
		    DigestOutputStream outOs  = new DigestOutputStream(out, messageDigest);
			
			outOs.write(iv, 0, iv.length);
			
			copyStream(cis, outOs);

		} finally {
			if (out != null) {
				out.close();
			}
		}
	}

	protected void copyStream(CipherInputStream cis, OutputStream out)
			throws Exception {
		// Copies in 1024-byte chunks until read returns -1, then flushes so all bytes reach the
		// underlying stream.
		byte[] b = new byte[1024];
		int read;
		while ((read = cis.read(b)) != -1) {
			out.write(b, 0, read);
		}
		out.flush();
	}

	@Override
	public void decrypt(InputStream in, OutputStream out, SecretKey key) throws Exception {

		try {

			byte[] iv = new byte[IV_SIZE];
			// Input shorter than one IV throws before the cipher is set up.
			if (in.read(iv, 0, iv.length) != iv.length) {
				throw new Exception();
			}

			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
			cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv));
			
			CipherInputStream cis = new CipherInputStream(in, cipher);
			
			MessageDigest messageDigest = MessageDigest.getInstance("MD5");
		    DigestOutputStream outOs  = new DigestOutputStream(out, messageDigest);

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
	public byte[] encrypt(byte[] data, SecretKey secretKey) throws Exception {

		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		// Closing byte-array streams has no effect, so baos can still be read after encrypt closes
		// it.
		encrypt(new ByteArrayInputStream(data), baos, secretKey);

		return baos.toByteArray();
	}

	@Override
	public byte[] decrypt(byte[] encrypted, SecretKey secretKey) throws Exception {

		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		// An empty array throws, because reading the IV returns -1 instead of 16.
		decrypt(new ByteArrayInputStream(encrypted), baos, secretKey);

		return baos.toByteArray();
	}
}
