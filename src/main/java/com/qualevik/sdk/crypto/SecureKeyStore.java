package com.qualevik.sdk.crypto;

import android.os.Bundle;

import java.security.PublicKey;
import java.util.Date;

import javax.crypto.SecretKey;

/**
 * Named key pairs and secret keys kept in the device's key store.
 *
 * @see SecureStorageFactory
 */
public interface SecureKeyStore {

	/**
	 * Creates an AES key unless one exists under this name.
	 */
	void createSecretKey(String keyname, Bundle metadata) throws Exception;

	/**
	 * Creates a key pair unless one exists under this name: RSA 2048 by default, else the
	 * "key.property.algorithm" and "key.property.size" of the metadata.
	 */
	void createKeyPair(String keyname, Bundle metadata) throws Exception;

	byte[] sign(String keyname, byte[] bytes) throws Exception;

	boolean verify(String keyname, byte[] bytes, byte[] bytesToVerify) throws Exception;

	byte[] encrypt(String keyname, byte[] bytes) throws Exception;

	byte[] decrypt(String keyname, byte[] bytes) throws Exception;

	boolean removeKey(String keyname) throws Exception;

	boolean hasKey(String keyname) throws Exception;

	PublicKey getPublicKey(String keyname) throws Exception;

	SecretKey getSecretKey(String keyname) throws Exception;

	boolean isStoredInHardware(String keyname) throws Exception;

	Date getDate(String keyname) throws Exception;

	String getKeyAttestationData(String keyname) throws Exception;
}
