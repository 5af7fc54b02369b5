/*
 * Creates, finds and uses one key pair named by an alias, kept either in the Android key store or
 * as two password-encrypted files in the app's private storage. createKeys looks for an existing
 * public key first and generates a pair only when none is found, picking the storage path by
 * platform level and the legacy flag. getPrivateKey and getPublicKey try the files before the key
 * store, so sign, encrypt, decrypt and deleteKeys reach whichever storage holds the pair. The
 * alias and password given at construction are used by the instance's file and key store lookups.
 */
package com.qualevik.sdk.device.security;

import android.content.Context;
import android.os.Build;
import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;

import javax.crypto.Cipher;
import javax.security.auth.x500.X500Principal;

import com.qualevik.sdk.device.authenticator.fingerprint.FingerprintAuthenticatorFactory;

public final class KeyStoreKeyManager {

	private Context context;
	private String algorithm;
	private String alias;
	private String password; // NB: Used only when not using a Hardware Based key store/Secure Element
	/**
	 * Set by createKeys: true only when that call found no public key and generated a pair; stays
	 * false until createKeys runs.
	 */
	private boolean keyCreated = false;
	
	/**
	 * All fields are assigned before the check, and only a null password makes construction fail
	 * with IllegalArgumentException; null context, algorithm or alias are accepted here.
	 */
	public KeyStoreKeyManager(Context context, String algorithm, String alias, String password) throws IllegalArgumentException {
		this.context = context;
		this.algorithm = algorithm;
		this.alias = alias;
		this.password = password;
		if (password == null) {
			throw new IllegalArgumentException("Password is null");
		}
	}
	
	public final boolean createKeys(boolean securedToCurrentFingerprints, boolean useLegacyKeyStore) throws Exception {
		// A pair is generated only when neither the files nor the key store give a public key, so
		// a second call keeps the first pair and returns false.
		keyCreated = getPublicKey() == null;
		if (keyCreated) {
			Log.d("DAON", "Keystore: Algorithm: " + algorithm);
			// Android M or later uses KeyGenParameterSpec; below M, API 18+ uses
			// KeyPairGeneratorSpec only when useLegacyKeyStore is set; every other case generates
			// the pair in memory and saves it to files.
			if (FingerprintAuthenticatorFactory.isMarshmallowOrLater()) {
				Log.d("DAON", "Keystore: M");
				KeyPairGenerator kpg = KeyPairGenerator.getInstance(algorithm, "AndroidKeyStore");
				// With securedToCurrentFingerprints set, using the key needs user authentication,
				// and each authentication stays valid for 5 * 60 = 300 seconds. The PKCS#1
				// paddings match the SHA256withRSA signer and the RSA/ECB/PKCS1Padding cipher used
				// below.
				AlgorithmParameterSpec algorithmParameterSpec = new KeyGenParameterSpec.Builder(
						alias,
						KeyProperties.PURPOSE_SIGN | KeyProperties.PURPOSE_DECRYPT)
						.setDigests(KeyProperties.DIGEST_SHA256)
						.setKeySize(getKeySize())
						.setSignaturePaddings(KeyProperties.SIGNATURE_PADDING_RSA_PKCS1)
						.setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1)
						.setUserAuthenticationRequired(securedToCurrentFingerprints)
						.setUserAuthenticationValidityDurationSeconds(5 * 60)
						.build();

				kpg.initialize(algorithmParameterSpec);
				// The returned pair is not kept; the key store holds it under the alias, and
				// getPublicKey and getPrivateKey read it back from there.
				kpg.generateKeyPair();
			} else if (useLegacyKeyStore && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) { // API18+
				Log.d("DAON", "Keystore: API 18+");
				Calendar start = Calendar.getInstance();
				Date startDate = start.getTime();
				
				Calendar end = Calendar.getInstance();
				// The self-signed certificate is valid from now until 25 years later.
				end.add(Calendar.YEAR, 25);
				Date endDate = end.getTime();
				// Example: alias "user1" in package "com.example.app" gives the subject "CN=user1,
				// OU=com.example.app".
				String principalName = String.format("CN=%s, OU=%s", alias, context.getPackageName());

				KeyPairGenerator kpg = KeyPairGenerator.getInstance(algorithm, "AndroidKeyStore");
				KeyPairGeneratorSpec spec = new KeyPairGeneratorSpec.Builder(context.getApplicationContext())
		        .setAlias(alias)
		        .setStartDate(startDate)
		        .setEndDate(endDate)
				.setEncryptionRequired()
		        .setSerialNumber(BigInteger.valueOf(1))
		        .setSubject(new X500Principal(principalName))
		        .build();
				
				kpg.initialize(spec);
				kpg.generateKeyPair();
			} else {
				Log.d("DAON", "Keystore: None");
				// Default provider, not the key store: the pair lives only in memory until
				// saveKeyPair writes it to files under the alias and password.
				KeyPairGenerator kpg = KeyPairGenerator.getInstance(algorithm);
				kpg.initialize(getKeySize());
				KeyPair kp = kpg.generateKeyPair();
				saveKeyPair(alias, password, kp.getPrivate(),kp.getPublic());
			}
		}
		return keyCreated;
	}
	
	public final boolean isKeyCreated() {
		return keyCreated;
	}
	
	/**
	 * 2048 bits for RSA and any other name; 521 bits only when algorithm is exactly "EC", the size
	 * of the 521-bit curve.
	 */
	private int getKeySize() {
		int keySize = 2048;
		if ("EC".equals(algorithm)) {
			keySize = 521;
		}
		return keySize;
	}
	
	public final String getAlias() {
		return alias;
	}
	
	/**
	 * Exceptions whose message is null are not logged at all.
	 */
	private void logError(final Exception e) {
		if (e.getMessage() != null) {
			Log.e(this.getClass().getSimpleName(), e.getMessage());
		}
	}
	
	public final PrivateKey getPrivateKey() {
		// File-stored key first; only if that gives null is the key store entry for the alias
		// read, and a missing entry or any exception there yields null.
		PrivateKey privateKey = loadPrivateKey(alias);
		try {
			if (privateKey == null) {
				KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
				ks.load(null);
				privateKey = (PrivateKey) ks.getKey(alias, null);
			}	
		} catch (Exception e) {
			privateKey = null;
			logError(e);
		}
		return privateKey;
	}
	
	public final PublicKey getPublicKey() {
		PublicKey publicKey = loadPublicKey(alias);
		try {
			if (publicKey == null) {
				KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
				ks.load(null);
				// getCertificate returns null for an absent alias, so the NullPointerException
				// that follows is caught below and turned into null, which is how createKeys
				// learns no pair exists.
				publicKey = ks.getCertificate(alias).getPublicKey();
			}
		} catch (Exception e) {
			publicKey = null;
			logError(e);
		}
		return publicKey;
	}
	
	public final Date getKeyCreationDate() {
		Date creationDate = null;
		try {
			// For file-stored keys the public file's last-modified time is returned; the key
			// store's creation date for the alias is read only when that file is absent.
			File certificateFile = new File(context.getFilesDir(), alias + ".public");
			Date fileCreationDate = null;
	        if (certificateFile.exists()) {
	             fileCreationDate = new Date(certificateFile.lastModified());
	         }
			if (fileCreationDate == null) {
				KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
				ks.load(null);
				creationDate = ks.getCreationDate(alias);
			} else {
				creationDate = fileCreationDate;
			}
		} catch (Exception e) {
			logError(e);
		}
		return creationDate;
	}
	
	private PublicKey loadPublicKey(final String alias) {
		PublicKey publicKey = null;
		if (alias != null) {
			try {
				// Decrypted with the constructor's password. A missing file makes openInputFile
				// throw, which is logged and gives null, so callers see the same null for an
				// absent file and for unreadable contents.
				byte[] bytes = FingerprintAuthenticatorFactory.decryptStream(
						password, 
						openInputFile(context, alias, "public"));
				if (bytes != null) {
					// X.509 SubjectPublicKeyInfo bytes, the form saveKeyPair writes for the public
					// part.
					X509EncodedKeySpec ks = new X509EncodedKeySpec(bytes);
					KeyFactory kf = KeyFactory.getInstance(algorithm);
					publicKey = kf.generatePublic(ks);
				}
			} catch (Exception e) {
				logError(e);
			}
		}
		return publicKey;
	}
	
	private PrivateKey loadPrivateKey(final String alias) {
		PrivateKey privateKey = null;
		if (alias != null) {
			try {
				byte[] bytes = FingerprintAuthenticatorFactory.decryptStream(
						password, 
						openInputFile(context, alias, "private"));
				if (bytes != null) {
					// PKCS#8 bytes, the form saveKeyPair writes for the private part.
					PKCS8EncodedKeySpec ks = new PKCS8EncodedKeySpec(bytes);
					KeyFactory kf = KeyFactory.getInstance(algorithm);
					privateKey = kf.generatePrivate(ks);
				}
			} catch (Exception e) {
				logError(e);
			}
		}
		return privateKey;
	}
	
	private static FileOutputStream openOutputFile(final Context context, final String alias, final String keyPart) throws Exception {
		// File names are the alias, a dot and the key part, for example "mykey.public" and
		// "mykey.private", in the app's private files directory.
		return context.openFileOutput(alias + "." + keyPart, Context.MODE_PRIVATE);
	}

	private static FileInputStream openInputFile(final Context context, final String alias, final String keyPart) throws Exception {
		return context.openFileInput(alias + "." + keyPart);
	}
	
	/**
	 * Writes the public part before the private part, each encrypted with the password; if the
	 * first write throws, the exception reaches createKeys and no private file is written.
	 */
	private void saveKeyPair(final String alias, final String password, PrivateKey privateKey, PublicKey publicKey) throws Exception {
		// Save public part
		X509EncodedKeySpec keySpec = new X509EncodedKeySpec(publicKey.getEncoded());
		FileOutputStream fos = openOutputFile(context, alias, "public");
		FingerprintAuthenticatorFactory.encryptStream(
				keySpec.getEncoded(), 
				password, 
				fos);
		
		// Save private part
		PKCS8EncodedKeySpec pkcs8EncodedKeySpec = new PKCS8EncodedKeySpec(privateKey.getEncoded());
		fos = openOutputFile(context, alias, "private");
		FingerprintAuthenticatorFactory.encryptStream(
				pkcs8EncodedKeySpec.getEncoded(), 
				password,
				fos);
	}

	/**
	 * Sign the given bytes with this alias's private key.
	 *
	 * @param bytes the message to be signed.
	 * @return the signature, or null if no private key is available.
	 */
	public final byte[] sign(final byte[] bytes) throws InvalidKeyException, NoSuchAlgorithmException, SignatureException {
		byte[] signature = null;
		PrivateKey privateKey = getPrivateKey();
		
		if (privateKey != null) {
			String algorithmName = null;
			// SHA-256 in both cases; only exactly "EC" gets ECDSA, and every other algorithm name
			// gets RSA.
			if ("EC".equals(algorithm)) {
				algorithmName = "SHA256withECDSA";
			} else {
				algorithmName = "SHA256withRSA";
			}
			Signature sign = Signature.getInstance(algorithmName);
			// A fresh SecureRandom is given for signers that draw randomness, such as ECDSA.
			sign.initSign(privateKey, new SecureRandom());
			sign.update(bytes);
			signature = sign.sign();
		}

		return signature;
	}
	
	public final byte[] encrypt(final byte[] bytes) throws Exception {
		PublicKey publicKey = getPublicKey();
		
		String algorithmName = null;
		// Only an algorithm of exactly "RSA" gets RSA with PKCS#1 padding, the padding set for key
		// store keys on Android M and later.
		if ("RSA".equals(algorithm)) {
			algorithmName = "RSA/ECB/PKCS1Padding";
		} else {
			algorithmName = "DES";
		}

		Cipher cipher = Cipher.getInstance(algorithmName);
	    cipher.init(Cipher.ENCRYPT_MODE, publicKey);
		// With RSA PKCS#1 padding the input is limited to the key size in bytes minus 11, so a
		// 2048-bit key takes at most 256 - 11 = 245 bytes.
		return cipher.doFinal(bytes);
	}
	
	public final byte[] decrypt(final byte[] bytes) throws Exception {
		// For a key store key made with securedToCurrentFingerprints, the key store refuses this
		// decryption unless the user authenticated within the last 300 seconds.
		PrivateKey privateKey = getPrivateKey();
		
		String algorithmName = null;
		if ("RSA".equals(algorithm)) {
			algorithmName = "RSA/ECB/PKCS1Padding";
		} else {
			algorithmName = "DES";
		}
		
		Cipher cipher = Cipher.getInstance(algorithmName);
	    cipher.init(Cipher.DECRYPT_MODE, privateKey);
		return cipher.doFinal(bytes);
	}

	public final boolean deleteKeys() {
		boolean result = false;
		// Files are tried first: the public file is deleted only if the private file was, and that
		// second result is returned. When no private file is deleted, the key store entry is
		// removed and true is returned unless an exception occurs.
		if (context.deleteFile(alias + ".private")) {
			result = context.deleteFile(alias + ".public");
		} else {
			try {
				KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
				ks.load(null);
				ks.deleteEntry(alias);
				result = true;
			} catch (Exception e) {
				logError(e);
			}	
		}
		return result;
	}

	/**
	 * The alias parameter shadows the field, so any alias can be tested, but its files are still
	 * decrypted with this instance's password.
	 */
	public final boolean containsKey(final String alias) throws Exception {
		if (password == null) {
			throw new IllegalArgumentException("Password is null");
		}

		// Check Software
		if (loadPrivateKey(alias) != null) {
			return true;
		}

		// Check Hardware
		try {
			KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
			ks.load(null);
			// Walks the aliases for an exact match and then needs a private key under it; a match
			// without one, such as a certificate-only entry, ends the search with false.
			Enumeration<String> aliases = ks.aliases();
			while(aliases.hasMoreElements()) {
				String alias1 = aliases.nextElement();
				if (alias != null && alias.equals(alias1)) {
					PrivateKey key = (PrivateKey) ks.getKey(alias, null);
					if (key != null) {
						return true;
					}
					break;
				}
			}
		} catch (Exception e) {
			return false;
		}
		return false;
	}
}
