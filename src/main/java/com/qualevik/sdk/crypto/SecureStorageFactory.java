package com.qualevik.sdk.crypto;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.qualevik.sdk.crypto.file.FileSecureStorage;
import com.qualevik.sdk.crypto.keystore.DefaultSecureKeyStore;
import com.qualevik.sdk.crypto.password.PasswordCryptography;
import com.qualevik.sdk.crypto.password.Pbkdf2Cryptography;
import com.qualevik.sdk.crypto.codec.ByteStringCodec;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Factory to create instances of {@link SecureStorage}, {@link SecureKeyStore}
 * and {@link Cryptography}.
 */
public class SecureStorageFactory {

	/**
	 * Gets an instance of {@link SecureStorage} using the default cryptography
	 * and the stored AES key.
	 * @return An instance of {@link SecureStorage}
	 */
	public static SecureStorage getStorageInstance(Context context) {
		// Each call builds a new storage object, but all of them read the same stored key.
		return new FileSecureStorage(context, new Pbkdf2Cryptography(), getOrCreateKey(context));
    }
	
	/**
	 * Gets an instance of {@link SecureStorage} using the legacy password based
	 * cryptography, or the default one when no password is given.
	 * @return An instance of {@link SecureStorage}
	 */
	public static SecureStorage getStorageInstance(Context context, String legacyPassword) {
		// Any non-null password selects PasswordCryptography. The stored key is still loaded and
		// passed on even though that cryptography ignores it.
		if(legacyPassword == null){
			return getStorageInstance(context);
		}
		else
		{
			return new FileSecureStorage(context, new PasswordCryptography(legacyPassword), getOrCreateKey(context));
		}
	}

	/**
	 * Gets an instance of {@link SecureKeyStore} using the default cryptography
	 * and the stored AES key.
	 * @return An instance of {@link SecureKeyStore}
	 */
	public static SecureKeyStore getKeyStoreInstance(Context context) {
		return new DefaultSecureKeyStore(context, new Pbkdf2Cryptography(), getOrCreateKey(context));
	}

	/**
	 * Gets an instance of {@link SecureKeyStore} using the legacy password based
	 * cryptography, or the default one when no password is given.
	 * @return An instance of {@link SecureKeyStore}
	 */
	public static SecureKeyStore getKeyStoreInstance(Context context, String legacyPassword) {
		if(legacyPassword == null){
			return getKeyStoreInstance(context);
		}
		else
		{
			return new DefaultSecureKeyStore(context, new PasswordCryptography(legacyPassword), getOrCreateKey(context));
		}
	}

	/**
	 * Gets the default instance of {@link Cryptography}.
	 * @return An instance of {@link Cryptography}
	 */
	public static Cryptography getCryptographyInstance() {
		return new Pbkdf2Cryptography();
	}

	/**
	 * Gets an instance of {@link Cryptography} that derives its keys from the given password.
	 * @return An instance of {@link Cryptography}
	 */
	public static Cryptography getCryptographyInstance(String legacyPassword) {

		// The password is passed through without a null check.
		return new PasswordCryptography(legacyPassword);

	}

	/**
	 * Loads the AES key from the default preferences, generating and storing a new one if none exists.
	 */
	@SuppressLint("CommitPrefEdits")
	private static SecretKey getOrCreateKey(Context context) {
		// The key lives in the default SharedPreferences under a fixed name. If that entry is
		// cleared, a new key is generated, and data written under the old key cannot be read with
		// it.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

		SecretKey key = null;

		String cipheredKeyString = prefs.getString("daon.cipher.2", null);
		if (cipheredKeyString != null)
		{
			// The stored value holds the raw key bytes, encoded by ByteStringCodec in the branch
			// below. No decryption happens here.
			byte[] encryptedKey = ByteStringCodec.decode(cipheredKeyString);
			key = new SecretKeySpec(encryptedKey, "AES");
		} else {
			try {

				// This generates a 256-bit AES key, the same size that PBKDF2 derives.
				KeyGenerator kg = KeyGenerator.getInstance("AES");
				kg.init(256);
				key = kg.generateKey();

				SharedPreferences.Editor edit = prefs.edit();
				edit.putString("daon.cipher.2", ByteStringCodec.encode(key.getEncoded()));
				// commit writes synchronously, so the key is persisted before it is returned.
				edit.commit();
			}
			catch(Exception e) {
				// The exception is only printed. key stays null unless generation succeeded before
				// the failure.
				e.printStackTrace();
			}

		}
		return key;
	}



}
