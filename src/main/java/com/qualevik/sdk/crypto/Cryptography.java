package com.qualevik.sdk.crypto;

import java.io.InputStream;
import java.io.OutputStream;

import javax.crypto.SecretKey;

/**
 * Symmetric encryption of streams and byte arrays, and password based key derivation.
 *
 * @see SecureStorageFactory
 */
public interface Cryptography {

	SecretKey getSecretKey(String password, byte[] salt) throws Exception;

	void encrypt(InputStream in, OutputStream out, SecretKey key) throws Exception;

	void decrypt(InputStream in, OutputStream out, SecretKey key) throws Exception;

	byte[] encrypt(byte[] data, SecretKey secretKey) throws Exception;

	byte[] decrypt(byte[] encrypted, SecretKey secretKey) throws Exception;
}
