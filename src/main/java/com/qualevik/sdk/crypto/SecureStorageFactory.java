package com.qualevik.sdk.crypto;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import com.qualevik.sdk.crypto.file.FileSecureStorage;
import com.qualevik.sdk.crypto.keystore.DefaultSecureKeyStore;
import com.qualevik.sdk.crypto.password.PasswordCryptography;
import com.qualevik.sdk.crypto.password.Pbkdf2Cryptography;
import com.qualevik.sdk.crypto.codec.ByteStringCodec;

import java.security.KeyStore;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Factory to create instances of {@link SecureStorage}, {@link SecureKeyStore}
 * and {@link Cryptography}.
 */
public class SecureStorageFactory {

	/**
	 * The name of the stored AES key in the default preferences, and of the keystore key that
	 * seals it.
	 */
	private static final String KEY_NAME = "daon.cipher.2";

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
		// The key lives in the default SharedPreferences under a fixed name, sealed by the keystore
		// key of that name (see seal). If that entry is cleared, a new key is generated, and data
		// written under the old key cannot be read with it.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

		SecretKey key = null;

		String cipheredKeyString = prefs.getString(KEY_NAME, null);
		if (cipheredKeyString != null)
		{
			// The stored value holds the sealed key, encoded by ByteStringCodec in the branch below.
			// A value of 32 bytes is a key that an earlier version stored unsealed: it is read as it
			// is, and stored again sealed.
			byte[] encryptedKey = ByteStringCodec.decode(cipheredKeyString);
			try {
				boolean unsealed = encryptedKey.length == 32;
				key = new SecretKeySpec(unsealed ? encryptedKey : seal(Cipher.DECRYPT_MODE, encryptedKey), "AES");
				if (unsealed) {
					prefs.edit().putString(KEY_NAME, ByteStringCodec.encode(seal(Cipher.ENCRYPT_MODE, encryptedKey))).commit();
				}
			}
			catch(Exception e) {
				e.printStackTrace();
			}
		} else {
			try {

				// This generates a 256-bit AES key, the same size that PBKDF2 derives.
				KeyGenerator kg = KeyGenerator.getInstance("AES");
				kg.init(256);
				key = kg.generateKey();

				SharedPreferences.Editor edit = prefs.edit();
				edit.putString(KEY_NAME, ByteStringCodec.encode(seal(Cipher.ENCRYPT_MODE, key.getEncoded())));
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

	/**
	 * Seals the storage key's bytes, or opens them, with the keystore's AES key KEY_NAME,
	 * which is made on first use. Sealed bytes are the 12-byte GCM IV, then the sealed key.
	 */
	private static byte[] seal(int mode, byte[] bytes) throws Exception {
		KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
		keyStore.load(null);
		if (!keyStore.containsAlias(KEY_NAME)) {
			KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
			keyGenerator.init(new KeyGenParameterSpec.Builder(KEY_NAME, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
					.setBlockModes(KeyProperties.BLOCK_MODE_GCM)
					.setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
					.build());
			keyGenerator.generateKey();
		}
		SecretKey sealingKey = (SecretKey) keyStore.getKey(KEY_NAME, null);
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		if (mode == Cipher.ENCRYPT_MODE) {
			cipher.init(mode, sealingKey);
			byte[] sealed = cipher.doFinal(bytes);
			byte[] result = Arrays.copyOf(cipher.getIV(), 12 + sealed.length);
			System.arraycopy(sealed, 0, result, 12, sealed.length);
			return result;
		}
		cipher.init(mode, sealingKey, new GCMParameterSpec(128, bytes, 0, 12));
		return cipher.doFinal(bytes, 12, bytes.length - 12);
	}



}
