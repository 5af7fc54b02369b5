/*
 * Creates, stores and uses named keys, either inside the platform AndroidKeyStore (API level M and
 * up) or, on older devices, as files in the app's private storage that pass through cryptography
 * together with the secretKey field. Every lookup tries the files first and falls back to
 * AndroidKeyStore, so a name that has a readable file never reaches the platform store. Key files
 * are named keyname plus ".private" or ".public". The algorithm and keySize fields are shared
 * state: createKeyPair may change them, and readPublicKey and readPrivateKey parse file bytes with
 * whatever algorithm is current.
 */
package com.qualevik.sdk.crypto.keystore;

import android.content.Context;
import android.os.Bundle;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyInfo;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.util.Log;

import com.qualevik.sdk.crypto.Cryptography;
import com.qualevik.sdk.crypto.SecureKeyStore;
import com.qualevik.sdk.crypto.util.ApiLevel;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Date;
import java.util.Enumeration;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;

/**
 * Default SDK implementation of the secure key store interface.
 * <p>
 * This class implements the {{@link SecureKeyStore}} interface.
 * This class enables storage of cryptographic key pairs and symmetric secret keys in the
 * device's secure key store, or in encrypted files where that key store is not available.
 */
public class DefaultSecureKeyStore implements SecureKeyStore {


	/**
	 * Gives access to the app's private files directory, where key files are created, read, dated
	 * and deleted.
	 */
	protected Context context;

	/**
	 * When null, no key file is ever written and every file read returns null, so only
	 * AndroidKeyStore keys are usable.
	 */
	protected Cryptography cryptography;

	/**
	 * The key handed to cryptography for every key file this class writes or reads; it is separate
	 * from the keys this class generates.
	 */
	protected SecretKey secretKey;

	/**
	 * Changed only through setAlgorithm; it selects the generator for software key pairs and the
	 * KeyFactory that parses stored key files.
	 */
	protected String algorithm = "RSA";

	protected int keySize = 2048;


	/**
	 * Constructor that provides access to the device's secure key store.
	 * 
	 * @param context The application context
	 * @param cryptography An instance of the {{@link Cryptography}} interface
	 * @param secretKey A secret key object
	 */
	public DefaultSecureKeyStore(Context context, Cryptography cryptography, SecretKey secretKey) {
	    this.context = context;
		this.cryptography = cryptography;
		this.secretKey = secretKey;
	}


	/**
	 * Chooses the signature scheme from the key's own algorithm name, so "EC" gives
	 * SHA256withECDSA and any other name, "RSA" included, gives SHA256withRSA.
	 */
	public String getSignatureAlgorithm(Key key) {
		String signatureAlgorithm = "SHA256withRSA";
		if ("EC".equals(key.getAlgorithm())) {
			signatureAlgorithm = "SHA256withECDSA";
		}
		return signatureAlgorithm;
	}


	/**
	 * Accepts only the exact strings "RSA" and "EC"; anything else throws before either field
	 * changes, so the previous values stay. The key size itself is not checked here.
	 */
	protected void setAlgorithm(String algorithm, int keySize) throws NoSuchAlgorithmException {
		if (!"RSA".equals(algorithm) && !"EC".equals(algorithm)) {
			throw new NoSuchAlgorithmException();
		}
		this.algorithm = algorithm;
		this.keySize = keySize;
	}


	/**
	 * {@inheritDoc}
	 */
	@Override
	public void createSecretKey(String keyname, Bundle metadata) throws Exception {

		// Does nothing when hasKey finds the name as a key file or as an AndroidKeyStore alias, so
		// an existing key is kept and no error is raised.
		if (!hasKey(keyname)) {

			boolean authenticationRequired = false;

			if (metadata != null)
				authenticationRequired = metadata.getBoolean("key.property.authentication.required", false);

			// On M and later the AES key is generated inside AndroidKeyStore under the alias
			// keyname and never leaves it; on older devices a 256-bit software key is written to
			// the ".private" file.
			if (ApiLevel.isAtLeastM()) {

				KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");

				// Limits the key to AES in CBC mode with PKCS7 padding for encryption and
				// decryption; when authentication is required the platform refuses to use the key
				// until the user has authenticated.
				KeyGenParameterSpec keyGenParameterSpec = new KeyGenParameterSpec.Builder(keyname,
						KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
						.setBlockModes(KeyProperties.BLOCK_MODE_CBC)
						.setUserAuthenticationRequired(authenticationRequired)
						.setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
						.build();

				keyGenerator.init(keyGenParameterSpec);
				keyGenerator.generateKey();

			} else {

				KeyGenerator keyGenerator = KeyGenerator.getInstance("AES");
				keyGenerator.init(256);
				// This local shadows the field; storeSecretKey wraps it with the field's key.
				SecretKey secretKey = keyGenerator.generateKey();

				storeSecretKey(secretKey, keyname);
			}
		}
	}


	/**
	 * {@inheritDoc}
	 */
	@Override
	public void createKeyPair(String keyname, Bundle metadata) throws Exception {

		if (!hasKey(keyname)) {

			boolean authenticationRequired = false;

			// With null metadata, authentication stays off and the algorithm and size left in the
			// fields by earlier calls are used.
			if (metadata != null) {
				authenticationRequired = metadata.getBoolean("key.property.authentication.required", false);
				// Read into locals, so that setAlgorithm changes the fields only when it accepts them.
				String algorithm = metadata.getString("key.property.algorithm", "RSA");
				int keySize = metadata.getInt("key.property.size", 2048);

				// Stores the choice in the fields, so it outlives this call; for example, "EC"
				// with size 256 makes later file reads on this instance parse keys as EC. An
				// unsupported algorithm throws here and no key is created.
				setAlgorithm(algorithm, keySize);
			}

			Log.d("DAON", "Keystore: Algorithm: " + algorithm + ", Size: " + keySize + ", Auth: " + authenticationRequired);

			if (ApiLevel.isAtLeastM()) {
				Log.d("DAON", "Keystore: M");

				KeyPairGenerator keyGenerator = KeyPairGenerator.getInstance(algorithm, "AndroidKeyStore");

				// Allows both decryption and signing with SHA-256; once the user authenticates,
				// the key stays usable for 5 * 60 = 300 seconds.
				KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(
						keyname,
						KeyProperties.PURPOSE_DECRYPT | KeyProperties.PURPOSE_SIGN)
						.setDigests(KeyProperties.DIGEST_SHA256)
						.setKeySize(keySize)
						.setSignaturePaddings(KeyProperties.SIGNATURE_PADDING_RSA_PKCS1)
						.setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1)
						.setUserAuthenticationRequired(authenticationRequired)
						.setUserAuthenticationValidityDurationSeconds(5 * 60);

				// An attestation challenge is applied only on N and later and only when metadata
				// supplies one; the resulting certificate chain is what getKeyAttestationData
				// reads.
				if (ApiLevel.isAtLeastN()) {
					Log.d("DAON", "Keystore: N");

					byte[] attestationChallenge = metadata != null ? metadata.getByteArray("key.property.attestation.challenge") : null;
					if (attestationChallenge != null) {
						Log.d("DAON", "Keystore: N with attestation");

						builder.setAttestationChallenge(attestationChallenge);
					}
				}

				KeyGenParameterSpec parameterSpec = builder.build();

				keyGenerator.initialize(parameterSpec);
				keyGenerator.generateKeyPair();

			} else {
				Log.d("DAON", "Keystore: None");

				// The software key pair is saved as two encrypted files; when cryptography is null
				// nothing is saved and the call still returns normally.
				KeyPairGenerator keyGenerator = KeyPairGenerator.getInstance(algorithm);
				keyGenerator.initialize(keySize);
				KeyPair keyPair = keyGenerator.generateKeyPair();

				storeKeyPair(keyPair, keyname);
			}
		}
	}


	/**
	 * {@inheritDoc}
	 */
	@Override
	public byte[] sign(String keyname, byte[] bytes) throws Exception {

		// Stays null when no private key exists under the name, so callers get null rather than an
		// exception.
		byte[] result = null;

		PrivateKey key = loadPrivateKey(keyname);

		if (key != null) {

			String signatureAlgorithm = getSignatureAlgorithm(key);
			Signature signature = Signature.getInstance(signatureAlgorithm);
			signature.initSign(key, new SecureRandom());
			signature.update(bytes);
			result = signature.sign();
		}

		return result;
	}


	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean verify(String keyname, byte[] bytes, byte[] bytesToVerify) throws Exception {

		boolean result = false;

		// The public key comes from the ".public" file or from the AndroidKeyStore certificate;
		// when neither exists the result is false.
		PublicKey key = getPublicKey(keyname);

		if (key != null) {

			String signatureAlgorithm = getSignatureAlgorithm(key);
			Signature signature = Signature.getInstance(signatureAlgorithm);
			signature.initVerify(key);
			signature.update(bytes);
			result = signature.verify(bytesToVerify);
		}

		return result;
	}


	/**
	 * {@inheritDoc}
	 */
	@Override
	public byte[] encrypt(String keyname, byte[] bytes) throws Exception {

		byte[] result = null;

		PublicKey key = getPublicKey(keyname);

		if (key != null) {

			// RSA keys use PKCS#1 v1.5 padding, so input is limited by key size; for example, a
			// 2048-bit key takes at most 256 - 11 = 245 bytes.
			String transformation = "RSA".equals(key.getAlgorithm()) ? "RSA/ECB/PKCS1Padding" : "DES";
			Cipher cipher = Cipher.getInstance(transformation);
			cipher.init(Cipher.ENCRYPT_MODE, key);
			result = cipher.doFinal(bytes);
		}

		return result;
	}


	/**
	 * {@inheritDoc}
	 */
	@Override
	public byte[] decrypt(String keyname, byte[] bytes) throws Exception {

		byte[] result = null;

		// The private key is looked up the same way as in sign, file first and then
		// AndroidKeyStore.
		PrivateKey key = loadPrivateKey(keyname);

		if (key != null) {

			String transformation = "RSA".equals(key.getAlgorithm()) ? "RSA/ECB/PKCS1Padding" : "DES";
			Cipher cipher = Cipher.getInstance(transformation);
			cipher.init(Cipher.DECRYPT_MODE, key);
			result = cipher.doFinal(bytes);
		}

		return result;
	}


	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean removeKey(String keyname) throws Exception {

		// deleteFile returns true only when a ".private" file existed and was removed; in that
		// case the AndroidKeyStore entry is not touched.
		boolean res = context.deleteFile(keyname + ".private");

		// A secret key has no public file, so only a public file that stays counts as a failure.
		if (res)
        	res = context.deleteFile(keyname + ".public") || !new File(context.getFilesDir(), keyname + ".public").exists();
        else {

			// Reached when no ".private" file was removed; res becomes true as soon as deleteEntry
			// returns without one of the caught exceptions.
			try {
				KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
				keyStore.load(null);
				keyStore.deleteEntry(keyname);
				res = true;
			} catch (NoSuchAlgorithmException | KeyStoreException ex) {
				res = false;
			}
		}

        return res;
	}


	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean hasKey(String keyname) throws Exception {

		boolean res = true;

		// A ".private" file counts when it parses as a private key or as a secret key, so both
		// kinds of key files are found by these two reads.
		if (readPrivateKey(keyname) == null &&
				readSecretKey(keyname) == null) {

			res = false;

			try {

				KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
				keyStore.load(null);

				Enumeration<String> aliases = keyStore.aliases();

				while (aliases.hasMoreElements()) {

					String alias = aliases.nextElement();

					// Only an exact alias match counts, and the entry must also yield a key with a
					// null password. The two caught exception types give false, and any other
					// exception propagates.
					if (alias.equals(keyname)) {

						Key key = keyStore.getKey(keyname, null);
						res = key != null;

						break;
					}
				}

			} catch (NoSuchAlgorithmException | KeyStoreException ex) {
				res = false;
			}
		}

		return res;
	}


	/**
	 * Returns the file key when one parses, else the AndroidKeyStore entry. A secret-key alias
	 * makes the cast throw ClassCastException, which propagates to the caller.
	 */
	private PrivateKey loadPrivateKey(String keyname) throws Exception {

		PrivateKey key = readPrivateKey(keyname);

		if (key == null) {

			try {

				KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
				keyStore.load(null);
				key = (PrivateKey)keyStore.getKey(keyname, null);

			} catch (NoSuchAlgorithmException | KeyStoreException ex) {
				key = null;
			}
		}

		return key;
	}


	/**
	 * {@inheritDoc}
	 */
	@Override
	public PublicKey getPublicKey(String keyname) throws Exception {

		PublicKey key = readPublicKey(keyname);

		if (key == null) {

			try {

				KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
				keyStore.load(null);

				// AndroidKeyStore exposes a key pair's public half through the entry's
				// certificate, so a name with no certificate gives null.
				Certificate cert = keyStore.getCertificate(keyname);
				if (cert != null) {
					key = cert.getPublicKey();
				}

			} catch (NoSuchAlgorithmException | KeyStoreException ex) {
				key = null;
			}
		}

		return key;
	}


	/**
	 * {@inheritDoc}
	 */
	@Override
	public SecretKey getSecretKey(String keyname) throws Exception {

		// A readable ".private" file takes precedence, so AndroidKeyStore is queried only when no
		// file key exists.
		SecretKey key = readSecretKey(keyname);

		if (key == null) {

			try {

				KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
				keyStore.load(null);

				key = (SecretKey)keyStore.getKey(keyname, null);

			} catch (NoSuchAlgorithmException | KeyStoreException ex) {
				key = null;
			}
		}

		return key;
	}


	/**
	 * Always false below M. File-stored keys are not AndroidKeyStore aliases, so getKey returns
	 * null for them and the result is false. For keystore keys, KeyInfo comes from the
	 * AndroidKeyStore key factory matching the key type.
	 */
	@Override
	public boolean isStoredInHardware(String keyname) throws Exception {

		boolean isStoredInHardware = false;

		if (ApiLevel.isAtLeastM()) {

			// Return true if the key/keypair is stored in hardware, false if stored in software. A
			// secret key's info comes from the SecretKeyFactory, and a missing key is in neither.
			KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
			keyStore.load(null);
			Key key = keyStore.getKey(keyname, null);
			KeyInfo keyInfo = null;
			if (key instanceof SecretKey) {
				keyInfo = (KeyInfo) SecretKeyFactory.getInstance(key.getAlgorithm(), "AndroidKeyStore").getKeySpec((SecretKey) key, KeyInfo.class);
			} else if (key != null) {
				KeyFactory factory = KeyFactory.getInstance(key.getAlgorithm(), "AndroidKeyStore");
				keyInfo = (KeyInfo)factory.getKeySpec(key, KeyInfo.class);
			}
			isStoredInHardware = keyInfo != null && keyInfo.isInsideSecureHardware();
		}

		return isStoredInHardware;
	}


	/**
	 * Uses the ".private" file's modification time when that file exists, else the AndroidKeyStore
	 * creation date, else null.
	 */
	@Override
	public Date getDate(String keyname) throws Exception {

		Date date = getKeyFileDate(keyname, "private");

		if (date == null) {
			try {
				KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
				keyStore.load(null);

				date = keyStore.getCreationDate(keyname);
			} catch (NoSuchAlgorithmException | KeyStoreException ex) {
				date = null;
			}
		}

		return date;
	}


	/**
	 * Returns null below N, when the alias has no certificate chain, or when the first certificate
	 * lacks the extension. Otherwise it returns a JSON array of Base64 DER certificates in chain
	 * order, first certificate first.
	 */
	@Override
	public String getKeyAttestationData(String keyname) throws Exception {

		String attestationData = null;

		if (ApiLevel.isAtLeastN()) {
			KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
			keyStore.load(null);

			Certificate[] certChain = keyStore.getCertificateChain(keyname);

			if (certChain != null) {
				// i serves both as the next output slot and as the marker for the first
				// certificate.
				int i = 0;
				String[] serializedCerts = new String[certChain.length];
				for (Certificate cert : certChain) {

					if (i == 0) {
						// The first certificate must carry the attestation extension
						X509Certificate x509 = (X509Certificate) cert;

						byte[] attestationRecord = x509.getExtensionValue("1.3.6.1.4.1.11129.2.1.17");
						if (attestationRecord == null) {
							return null;
						}
					}

					// Serialize the certificates.
					byte[] encodedCert = cert.getEncoded();
					// Base64.DEFAULT wraps lines every 76 characters and ends with a newline, so
					// each array entry contains line breaks.
					serializedCerts[i++] = new String(Base64.encode(encodedCert, Base64.DEFAULT));
				}

				JSONArray attestationChain = new JSONArray(serializedCerts);
				attestationData = attestationChain.toString();
			}
		}

		return attestationData;
	}


	/**
	 * Every failure, including a missing file, bad decryption or bytes that do not parse, is
	 * swallowed and returns null.
	 */
	protected PublicKey readPublicKey(String keyname) {

		PublicKey key = null;

		if (keyname != null && cryptography != null) {

			try {

				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				cryptography.decrypt(openInput(keyname, "public"), bos, secretKey);

				// An empty result makes generatePublic throw, which is caught, so the method
				// returns null.
				byte[] data = bos.toByteArray();

				if (data != null) {
					key = KeyFactory.getInstance(algorithm).generatePublic(new X509EncodedKeySpec(data));
				}

			} catch (Exception ignore) {
			}
		}

		return key;
	}


	/**
	 * Parses the decrypted bytes as PKCS#8 with the current algorithm field, so a file written
	 * under a different algorithm fails to parse and yields null.
	 */
	protected PrivateKey readPrivateKey(String keyname) {

		PrivateKey key = null;

		if (keyname != null && cryptography != null) {

			try {
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				cryptography.decrypt(openInput(keyname, "private"), bos, secretKey);

				byte[] data = bos.toByteArray();

				if (data != null) {
					key = KeyFactory.getInstance(algorithm).generatePrivate(new PKCS8EncodedKeySpec(data));
				}

			} catch (Exception ignore) {
			}
		}

		return key;
	}


	/**
	 * Writes the public key as X.509 DER and the private key as PKCS#8, each through cryptography
	 * with the field's key; openOutput replaces any earlier file of the same name.
	 */
	private void storeKeyPair(KeyPair keyPair, String keyname) throws Exception {

		if (cryptography != null) {

			PrivateKey privateKey = keyPair.getPrivate();
			PublicKey publicKey = keyPair.getPublic();

			X509EncodedKeySpec xspec = new X509EncodedKeySpec(publicKey.getEncoded());
			FileOutputStream fos = openOutput(keyname, "public");
			cryptography.encrypt(new ByteArrayInputStream(xspec.getEncoded()), fos, secretKey);

			PKCS8EncodedKeySpec pspec = new PKCS8EncodedKeySpec(privateKey.getEncoded());
			fos = openOutput(keyname, "private");
			cryptography.encrypt(new ByteArrayInputStream(pspec.getEncoded()), fos, secretKey);
		}
	}


	/**
	 * The parameter shadows the field, so this.secretKey is what selects the wrapping key rather
	 * than the key being stored.
	 */
	private void storeSecretKey(SecretKey secretKey, String keyname) throws  Exception {

		if (cryptography != null) {

			SecretKeySpec sspec = new SecretKeySpec(secretKey.getEncoded(), KeyProperties.KEY_ALGORITHM_AES);
			FileOutputStream fos = openOutput(keyname, "private");
			cryptography.encrypt(new ByteArrayInputStream(sspec.getEncoded()), fos, this.secretKey);
		}
	}


	/**
	 * Wraps whatever bytes the ".private" file decrypts to as an AES key spec; a missing file or a
	 * failed decryption yields null.
	 */
	private SecretKey readSecretKey(String keyname) {

		SecretKey key = null;

		if (keyname != null && cryptography != null) {

			try {

				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				cryptography.decrypt(openInput(keyname, "private"), bos, secretKey);

				byte[] data = bos.toByteArray();

				if (data != null) {
					key = new SecretKeySpec(data, KeyProperties.KEY_ALGORITHM_AES);
				}

			} catch (Exception ignore) {
			}
		}

		return key;
	}


	/**
	 * Files go in the app's private files directory as keyname + "." + postfix; MODE_PRIVATE
	 * replaces any existing contents.
	 */
	protected FileOutputStream openOutput(String keyname, String postfix) throws Exception {
		return context.openFileOutput(keyname + "." + postfix, Context.MODE_PRIVATE);
	}


	/**
	 * Throws when the file is missing; the read methods catch this and return null.
	 */
	protected FileInputStream openInput(String keyname, String postfix) throws Exception {
		return context.openFileInput(keyname + "." + postfix);
	}


	/**
	 * lastModified is in milliseconds since the epoch, which is what the Date constructor expects;
	 * a missing file gives null.
	 */
	private Date getKeyFileDate(String keyname, String postfix) {

		Date date = null;

		File file = new File(context.getFilesDir(), keyname + "." + postfix);

		if (file.exists()) {
			date = new Date(file.lastModified());
		}

		return date;
	}
}
