/*
 * Stores byte arrays encrypted in the app's private internal files: write streams the data through
 * Cryptography with the held SecretKey into the named file, and read opens the same name and
 * decrypts it into memory. encrypt and decrypt apply the same key to in-memory arrays without
 * touching any file.
 */
package com.qualevik.sdk.crypto.file;

import android.content.Context;

import com.qualevik.sdk.crypto.Cryptography;
import com.qualevik.sdk.crypto.SecureStorage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import javax.crypto.SecretKey;

public class FileSecureStorage implements SecureStorage {
	
	private Context context;
	private Cryptography cryptography;
	private SecretKey secretKey;
	
	public FileSecureStorage(Context context, Cryptography cryptography, SecretKey secretKey) {
		this.context = context;
		this.cryptography = cryptography;
		this.secretKey = secretKey;
	}

	@Override
	public byte[] read(String filename) throws Exception {
		// openFileInput throws FileNotFoundException for an absent name, so callers can check
		// exists first; exists resolves names against the same getFilesDir directory.
		FileInputStream fis = context.openFileInput(filename);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		cryptography.decrypt(fis, baos, secretKey);
		return baos.toByteArray();
	}

	@Override
	public void write(String filename, byte[] data) throws Exception {
		// MODE_PRIVATE replaces any existing file of that name rather than appending to it.
		FileOutputStream fos = context.openFileOutput(filename, Context.MODE_PRIVATE);
		cryptography.encrypt(new ByteArrayInputStream(data), fos, secretKey);
	}

	@Override
	public boolean remove(String filename) {
		return context.deleteFile(filename);
	}

	@Override
	public boolean exists(String filename) {
		return new File(context.getFilesDir(), filename).exists();
	}
	
	@Override
	public byte[] encrypt(byte[] data) throws Exception {
		return cryptography.encrypt(data, secretKey);
	}

	@Override
	public byte[] decrypt(byte[] data) throws Exception {
		return cryptography.decrypt(data, secretKey);
	}

}
