/*
 * Builds the fingerprint authenticator suited to the device and provides password-based stream
 * encryption. create tries the platform FingerprintManager authenticator first on API 23 and later
 * and returns it when hardware is detected. Otherwise, unless the platform-only option bit is set,
 * it tries a Spass authenticator, the dialog or non-dialog kind depending on the vendor UI bit,
 * and returns null when nothing is available. encryptStream and decryptStream are a matched pair
 * sharing one layout: a 16-byte IV, a 32-byte salt, then AES/CBC ciphertext under a key derived
 * from the password and that salt.
 */
package com.qualevik.sdk.device.authenticator.fingerprint;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.qualevik.sdk.device.IXAFactor;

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
import javax.crypto.spec.SecretKeySpec;

public class FingerprintAuthenticatorFactory {

    /**
     * Creates an instance of an authenticator based on the device type
     * @param context The application context
     * @param options Option flags
     * @return An implementation of the fingerprint authenticator
     */
    public static FingerprintAuthenticator create(Context context, int options) {

        FingerprintAuthenticator authenticator = null;

        // Constructors and isAvailable can throw, for example SsdkUnsupportedException from the
        // Spass constructor, so any exception is logged and turned into a null result instead of
        // propagating.
        try {

            // Check if Android fingerprint manager should be used
            if (isMarshmallowOrLater()) {

                // Android fingerprint manager will be used
                authenticator = new FingerprintManagerAuthenticator(context);

                // If an Android fingerprint manager is available then use it. Otherwise check other
                // device options - these fall through to the next code block
                if (authenticator.isAvailable()) {
                    // Without detected hardware this instance is dropped. With
                    // OPTION_PLATFORM_API_ONLY set, an API 23 device without fingerprint hardware
                    // gets null, and so does any device below API 23.
                    return authenticator;
                }
            }

            // Check if other authenticator implementations should be used
            if ((options & IXAFactor.OPTION_PLATFORM_API_ONLY) == 0) {

                // Check if dialog based authentication should be used
                if ((options & IXAFactor.OPTION_VENDOR_UI) != 0) {

                    // Dialog based Samsung fingerprint manager will be used
                    authenticator = new SpassDialogAuthenticator(context);

                } else {

                    // Non-dialog based Samsung fingerprint manager will be used
                    authenticator = new SpassFingerprintAuthenticator(context);

                }

                if (authenticator.isAvailable()) {
                    return authenticator;
                }
            }

        } catch (Exception e) {
            // Concatenating with "" means a null exception message is logged as the text "null".
            Log.d("DAON", "" + e.getMessage());
        }

        return null;
    }

    public static boolean isMarshmallowOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /**
     * keyLength is in bits, so 256 yields a 32-byte encoded key, which selects AES-256 when
     * wrapped in SecretKeySpec.
     */
    public static SecretKey deriveKey(final String password, final byte[] salt, final int iterations, final int keyLength) throws Exception {

        PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, iterations, keyLength);
        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
        return keyFactory.generateSecret(spec);
    }

    /**
     * Both encryptStream and decryptStream rely on these fixed parameters, so changing 1000 or 256
     * makes previously written streams undecryptable.
     */
    private static byte[] deriveKeyDefault(String password, byte[] salt) throws Exception {
        SecretKey key = deriveKey(password, salt, 1000, 256);
        return key.getEncoded();
    }

    /**
     * The returned MD5 covers exactly the bytes written: IV, salt and ciphertext. The output is
     * closed in finally even when encryption fails, so callers cannot write to it afterwards.
     */
    public static byte[] encryptStream(byte[] data, String password, OutputStream output) throws Exception {

        try {
            SecureRandom random = new SecureRandom();

            // A fresh random salt and IV per call make two encryptions of the same data with the
            // same password differ.
            byte salt[] = new byte[32];
            random.nextBytes(salt);

            // Generate a 256-bit key
            byte[] key = deriveKeyDefault(password, salt);
            SecretKeySpec secretKey = new SecretKeySpec(key, "AES");
            byte[] ivBytes = new byte[16];
            random.nextBytes(ivBytes);

            // PKCS7 padding rounds ciphertext up to whole 16-byte blocks. For example, 20 bytes of
            // data become 32 bytes of ciphertext, making the stream 16 + 32 + 32 = 80 bytes.
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
            IvParameterSpec ivSpec = new IvParameterSpec(ivBytes);
            cipher.init(Cipher.ENCRYPT_MODE, secretKey, ivSpec);

            ByteArrayInputStream dataToEncrypt = new ByteArrayInputStream(data);
            // The CipherInputStream encrypts while it is read, so copyStream pulls plaintext
            // through the cipher, and the final padded block arrives at end of stream.
            CipherInputStream cipherInput = new CipherInputStream(dataToEncrypt, cipher);

            MessageDigest digest = MessageDigest.getInstance("MD5");
            DigestOutputStream digestOutput = new DigestOutputStream(output, digest);

            // The IV-then-salt order is what decryptStream reads back, so the two writes must stay
            // in this order.
            digestOutput.write(ivBytes, 0, 16);
            digestOutput.write(salt, 0, salt.length);
            copyStream(cipherInput, digestOutput);

            return digestOutput.getMessageDigest().digest();

        } finally {
            if (output != null)
                output.close();
        }
    }

    /**
     * Reads in 1024-byte chunks until read returns -1, which for a cipher stream happens only
     * after the final block has been emitted.
     */
    private static void copyStream(CipherInputStream input, OutputStream output) throws Exception {

        int read;
        byte[] buffer = new byte[1024];
        while ((read = input.read(buffer)) != -1) {
            output.write(buffer, 0, read);
        }
        output.flush();
    }

    /**
     * Expects the layout written by encryptStream. If a header read returns fewer bytes than the
     * 16-byte IV or 32-byte salt, it throws before any key is derived.
     */
    public static byte[] decryptStream(String password, InputStream input) throws Exception {

        ByteArrayOutputStream output = null;

        try {
            output = new ByteArrayOutputStream();

            byte[] ivBytes = new byte[16];
            int actualRead = input.read(ivBytes, 0, ivBytes.length);

            if (actualRead != ivBytes.length)
                throw new Exception();

            byte salt[] = new byte[32];
            actualRead = input.read(salt, 0, salt.length);

            if (actualRead != salt.length)
                throw new Exception();

            // Generate a 256-bit key
            byte[] key = deriveKeyDefault(password, salt);
            SecretKeySpec secretKey = new SecretKeySpec(key, "AES");

            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
            IvParameterSpec ivSpec = new IvParameterSpec(ivBytes);
            cipher.init(Cipher.DECRYPT_MODE, secretKey, ivSpec);

            // Everything left in input after the 48 header bytes is treated as ciphertext.
            CipherInputStream cipherInput = new CipherInputStream(input, cipher);

            MessageDigest digest = MessageDigest.getInstance("MD5");
            DigestOutputStream digestOutput = new DigestOutputStream(output, digest);
            copyStream(cipherInput, digestOutput);

            digest.digest();

            return output.toByteArray();

        } finally {
            // The caller's input stream is closed here as well, whether decryption succeeds or
            // fails.
            if (input != null)
                input.close();

            if (output != null)
                output.close();
        }
    }

}
