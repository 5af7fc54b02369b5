/*
 * Stand-in for Android's keystore (the JCA provider "AndroidKeyStore"), which Robolectric lacks:
 * a provider that keeps keys in memory. Key pairs (RSA, EC) and AES keys are made from a
 * KeyGenParameterSpec (its alias and key size; an attestation challenge goes into the
 * certificate's attestation extension); each pair gets a self-signed certificate over its public
 * key. Keys are software keys: KeyInfo (from the KeyFactory or SecretKeyFactory) says they are not
 * inside secure hardware. Providers are JVM-wide: register() before a run and unregister() after
 * it.
 */
package com.qualevik.stubs;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyInfo;

import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.KeySpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGenerator;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

/**
 * Keeps every key its generators make in the shared entries map under the spec's alias, and the
 * store and both key factories read that map back; a generator must be initialised with a
 * KeyGenParameterSpec before it generates, and this stub differs from Android's keystore in the
 * places noted below.
 */
public class AndroidKeyStoreProvider extends Provider {

    /** An alias's key, its certificate (none for a secret key) and its creation date. */
    static final class Entry {
        final Key key;
        final Certificate certificate;
        final Date created = new Date();

        Entry(Key key, Certificate certificate) {
            this.key = key;
            this.certificate = certificate;
        }
    }

    static final Map<String, Entry> entries = new ConcurrentHashMap<>();

    public AndroidKeyStoreProvider() {
        super("AndroidKeyStore", "1.0", "In-memory stand-in for Android's keystore");
        put("KeyStore.AndroidKeyStore", Store.class.getName());
        put("KeyPairGenerator.RSA", PairGenerator.Rsa.class.getName());
        put("KeyPairGenerator.EC", PairGenerator.Ec.class.getName());
        put("KeyGenerator.AES", AesGenerator.class.getName());
        put("KeyFactory.RSA", Factory.class.getName());
        put("KeyFactory.EC", Factory.class.getName());
        put("SecretKeyFactory.AES", SecretFactory.class.getName());
    }

    public static void register() {
        entries.clear();
        Security.addProvider(new AndroidKeyStoreProvider());
    }

    public static void unregister() {
        Security.removeProvider("AndroidKeyStore");
        entries.clear();
    }

    public static class Store extends KeyStoreSpi {
        @Override
        public void engineLoad(InputStream stream, char[] password) {
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Enumeration<String> engineAliases() {
            return Collections.enumeration(entries.keySet());
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return entries.containsKey(alias);
        }

        @Override
        public int engineSize() {
            return entries.size();
        }

        @Override
        public Key engineGetKey(String alias, char[] password) {
            Entry entry = entries.get(alias);
            return entry == null ? null : entry.key;
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            Entry entry = entries.get(alias);
            return entry == null ? null : entry.certificate;
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            Certificate certificate = engineGetCertificate(alias);
            return certificate == null ? null : new Certificate[]{certificate};
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            Entry entry = entries.get(alias);
            return entry == null ? null : entry.created;
        }

        @Override
        public void engineDeleteEntry(String alias) {
            entries.remove(alias);
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return entries.containsKey(alias);
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return false;
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            for (Map.Entry<String, Entry> entry : entries.entrySet()) {
                if (cert.equals(entry.getValue().certificate)) {
                    return entry.getKey();
                }
            }
            return null;
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            // Importing a key throws in this stub, unlike Android's keystore, which can import
            // keys.
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) {
            // Trusted certificates can't be stored in this stub, unlike Android's keystore.
            throw new UnsupportedOperationException();
        }
    }

    public abstract static class PairGenerator extends KeyPairGeneratorSpi {
        private final String algorithm;
        private KeyGenParameterSpec spec;

        PairGenerator(String algorithm) {
            this.algorithm = algorithm;
        }

        public static class Rsa extends PairGenerator {
            public Rsa() {
                super("RSA");
            }
        }

        public static class Ec extends PairGenerator {
            public Ec() {
                super("EC");
            }
        }

        @Override
        public void initialize(int keysize, SecureRandom random) {
            throw new UnsupportedOperationException("Initialize with a KeyGenParameterSpec");
        }

        @Override
        public void initialize(AlgorithmParameterSpec params, SecureRandom random) {
            spec = (KeyGenParameterSpec) params;
        }

        @Override
        public KeyPair generateKeyPair() {
            try {
                KeyPairGenerator generator = KeyPairGenerator.getInstance(algorithm);
                int size = spec.getKeySize();
                if ("EC".equals(algorithm)) {
                    // Any size but 384 and 521 gives P-256 here, so 224 does too, unlike Android,
                    // which makes a P-224 key.
                    generator.initialize(new ECGenParameterSpec(size == 521 ? "secp521r1" : size == 384 ? "secp384r1" : "secp256r1"));
                } else {
                    generator.initialize(size > 0 ? size : 2048);
                }
                KeyPair pair = generator.generateKeyPair();
                X500Name subject = new X500Name("CN=" + spec.getKeystoreAlias());
                Date now = new Date();
                X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(subject, BigInteger.ONE, now,
                        new Date(now.getTime() + 25L * 365 * 24 * 3600 * 1000), subject, pair.getPublic());
                // The challenge goes in raw as an octet string, and the chain is this one
                // certificate, unlike Android, where the extension holds a key description and the
                // chain leads up to an attestation root.
                if (spec.getAttestationChallenge() != null) {
                    builder.addExtension(new ASN1ObjectIdentifier("1.3.6.1.4.1.11129.2.1.17"), false,
                            new DEROctetString(spec.getAttestationChallenge()));
                }
                String signer = "EC".equals(algorithm) ? "SHA256withECDSA" : "SHA256withRSA";
                Certificate certificate = new JcaX509CertificateConverter()
                        .getCertificate(builder.build(new JcaContentSignerBuilder(signer).build(pair.getPrivate())));
                // The stored private key is a software key whose encoding can be read, unlike
                // Android's keystore keys, whose getEncoded gives null.
                entries.put(spec.getKeystoreAlias(), new Entry(pair.getPrivate(), certificate));
                return pair;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public static class AesGenerator extends KeyGeneratorSpi {
        private KeyGenParameterSpec spec;

        @Override
        protected void engineInit(SecureRandom random) {
            throw new UnsupportedOperationException("Initialize with a KeyGenParameterSpec");
        }

        @Override
        protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) {
            spec = (KeyGenParameterSpec) params;
        }

        @Override
        protected void engineInit(int keysize, SecureRandom random) {
            throw new UnsupportedOperationException("Initialize with a KeyGenParameterSpec");
        }

        @Override
        protected SecretKey engineGenerateKey() {
            try {
                KeyGenerator generator = KeyGenerator.getInstance("AES");
                // The default is 256 bits here, unlike Android, whose default for AES is 128.
                generator.init(spec.getKeySize() > 0 ? spec.getKeySize() : 256);
                SecretKey key = generator.generateKey();
                entries.put(spec.getKeystoreAlias(), new Entry(key, null));
                return key;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The KeyInfo of a key of this keystore. */
    static KeyInfo keyInfo(Key key) {
        for (Map.Entry<String, Entry> entry : entries.entrySet()) {
            if (entry.getValue().key.equals(key)) {
                return new KeyInfo(entry.getKey(), false, 1, 0, null, null, null, 0, new String[0],
                        new String[0], new String[0], new String[0], false, 0, 0, false, false, false, false,
                        false, false, 0, 0);
            }
        }
        throw new IllegalArgumentException("The key is not in this keystore");
    }

    public static class Factory extends java.security.KeyFactorySpi {
        @Override
        @SuppressWarnings("unchecked")
        protected <T extends KeySpec> T engineGetKeySpec(Key key, Class<T> keySpec) {
            // A KeyInfo comes back whatever spec class is asked for, unlike Android, which throws
            // InvalidKeySpecException for a class it doesn't support.
            return (T) keyInfo(key);
        }

        @Override
        protected java.security.PublicKey engineGeneratePublic(KeySpec keySpec) {
            throw new UnsupportedOperationException();
        }

        @Override
        protected java.security.PrivateKey engineGeneratePrivate(KeySpec keySpec) {
            throw new UnsupportedOperationException();
        }

        @Override
        protected Key engineTranslateKey(Key key) {
            throw new UnsupportedOperationException();
        }
    }

    public static class SecretFactory extends javax.crypto.SecretKeyFactorySpi {
        @Override
        protected KeySpec engineGetKeySpec(SecretKey key, Class<?> keySpec) {
            return keyInfo(key);
        }

        @Override
        protected SecretKey engineGenerateSecret(KeySpec keySpec) {
            throw new UnsupportedOperationException();
        }

        @Override
        protected SecretKey engineTranslateKey(SecretKey key) {
            throw new UnsupportedOperationException();
        }
    }
}
