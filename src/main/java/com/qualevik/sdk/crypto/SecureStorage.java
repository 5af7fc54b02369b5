package com.qualevik.sdk.crypto;

/**
 * Keeps named values encrypted on the device.
 *
 * @see SecureStorageFactory
 */
public interface SecureStorage {

	byte[] read(String filename) throws Exception;

	void write(String filename, byte[] data) throws Exception;

	boolean remove(String filename);

	boolean exists(String filename);

	byte[] encrypt(byte[] data) throws Exception;

	byte[] decrypt(byte[] data) throws Exception;
}
