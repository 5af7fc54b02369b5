/*
 * Tests the SDK's parts an app uses directly under Robolectric. These are encrypted storage and
 * its key migration, password and key cryptography, and the key store. They also cover password
 * tools, the device factor with its root and debugging checks, and the recognizer's enroll,
 * recognize and error paths. Local status broadcasts, the score buffer and file tools are checked
 * too. A key-store provider is registered before each test and removed after it, so key material
 * does not carry over. Work answered on a background thread is awaited by polling and idling the
 * main looper, so callbacks posted to it are delivered.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.qualevik.sdk.crypto.Cryptography;
import com.qualevik.sdk.crypto.SecureKeyStore;
import com.qualevik.sdk.crypto.SecureStorage;
import com.qualevik.sdk.crypto.SecureStorageFactory;
import com.qualevik.sdk.crypto.codec.ByteStringCodec;
import com.qualevik.sdk.device.IXAFactor;
import com.qualevik.sdk.device.IXATools;
import com.qualevik.sdk.device.util.LocalBroadcastHelper;
import com.qualevik.sdk.face.FileTools;
import com.qualevik.sdk.face.ScoreBuffer;
import com.qualevik.sdk.face.YUV;
import com.qualevik.sdk.face.module.analyzer.CognitecRecognizer;
import com.qualevik.stubs.AndroidKeyStoreProvider;

import faces.Faces;

import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Arrays;
import java.util.Date;

import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.x500.X500Principal;

/**
 * The SDK's jobs for an app that calls it, and the rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkTest {

    /**
     * One Application context serves every component, so files and preferences written in one step
     * are seen by instances made later in the same test.
     */
    private final Application context = RuntimeEnvironment.getApplication();

    @Before
    public void register() {
        AndroidKeyStoreProvider.register();
    }

    @After
    public void unregister() {
        AndroidKeyStoreProvider.unregister();
    }

    @Test
    public void storageKeepsValuesEncryptedUnderOneKey() throws Exception {
        SecureStorage storage = SecureStorageFactory.getStorageInstance(context);
        storage.write("secret", "value".getBytes());
        // The file on disk under the same name must differ from the plain bytes written.
        assertFalse(Arrays.equals("value".getBytes(), java.nio.file.Files.readAllBytes(new File(context.getFilesDir(), "secret").toPath())));
        // Its key is kept sealed: an IV, the key and a tag.
        assertEquals(12 + 32 + 16, ByteStringCodec.decode(PreferenceManager.getDefaultSharedPreferences(context).getString("daon.cipher.2", null)).length);
        // A second instance with a null password reaches the same key and files, so it reads what
        // the first wrote.
        SecureStorage later = SecureStorageFactory.getStorageInstance(context, null);
        assertEquals("value", new String(later.read("secret")));
        assertArrayEquals("data".getBytes(), later.decrypt(storage.encrypt("data".getBytes())));
        assertTrue(later.remove("secret"));
        // Removing through one instance is seen by the other, since both use the same file.
        assertFalse(storage.exists("secret"));

        // A key that an earlier version kept unsealed in the preferences still opens its data, and is
        // then kept sealed.
        byte[] unsealed = new byte[32];
        // Overwrites the preference with the raw 32-byte key encoded, and encrypts data directly
        // under that key.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("daon.cipher.2", ByteStringCodec.encode(unsealed)).commit();
        byte[] old = SecureStorageFactory.getCryptographyInstance().encrypt("data".getBytes(), new SecretKeySpec(unsealed, "AES"));
        assertArrayEquals("data".getBytes(), SecureStorageFactory.getStorageInstance(context).decrypt(old));
        // Opening the old data replaces the raw preference value with a sealed one.
        assertNotEquals(ByteStringCodec.encode(unsealed), PreferenceManager.getDefaultSharedPreferences(context).getString("daon.cipher.2", null));
        // After that migration the same old data still opens.
        assertArrayEquals("data".getBytes(), SecureStorageFactory.getStorageInstance(context).decrypt(old));

        // A password-based instance keeps its own path. Another instance with the same password
        // reads what it wrote.
        SecureStorage legacy = SecureStorageFactory.getStorageInstance(context, "password");
        legacy.write("old", "kept".getBytes());
        assertEquals("kept", new String(SecureStorageFactory.getStorageInstance(context, "password").read("old")));
    }

    @Test
    public void cryptographyNeedsTheRightKeyOrPassword() throws Exception {
        Cryptography cryptography = SecureStorageFactory.getCryptographyInstance();
        // A key is derived from a name and a 16-byte salt. "two" with the same salt must not open
        // what "one" sealed.
        javax.crypto.SecretKey key = cryptography.getSecretKey("one", new byte[16]);
        byte[] sealed = cryptography.encrypt("plain".getBytes(), key);
        ByteArrayOutputStream opened = new ByteArrayOutputStream();
        // The stream form of decrypt opens the byte form's output.
        cryptography.decrypt(new ByteArrayInputStream(sealed), opened, key);
        assertEquals("plain", opened.toString());
        assertOpensWrongly(cryptography, sealed, cryptography.getSecretKey("two", new byte[16]));

        // The password's output carries its IV and salt: any instance with the password opens it.
        byte[] first = SecureStorageFactory.getCryptographyInstance("pw").encrypt("plain".getBytes(), null);
        byte[] second = SecureStorageFactory.getCryptographyInstance("pw").encrypt("plain".getBytes(), null);
        // 5 plain bytes give 64 bytes of output, and two runs differ in bytes 16 to 47. Encrypting
        // the same text twice does not repeat itself.
        assertEquals(16 + 32 + 16, first.length);
        assertFalse(Arrays.equals(Arrays.copyOfRange(first, 16, 48), Arrays.copyOfRange(second, 16, 48)));
        assertEquals("plain", new String(SecureStorageFactory.getCryptographyInstance("pw").decrypt(second, null)));
        // A different password must not reproduce the plain text.
        assertOpensWrongly(SecureStorageFactory.getCryptographyInstance("other"), first, null);
    }

    /**
     * A wrong key may throw or return other bytes; either passes. Were the plain text returned,
     * assertFalse throws an AssertionError, an Error the catch of Exception does not swallow.
     */
    private static void assertOpensWrongly(Cryptography cryptography, byte[] sealed, javax.crypto.SecretKey key) {
        try {
            assertFalse(Arrays.equals("plain".getBytes(), cryptography.decrypt(sealed, key)));
        } catch (Exception expected) {
        }
    }

    @Test
    public void keyStoreKeepsPairsAndSecretKeys() throws Exception {
        SecureKeyStore store = SecureStorageFactory.getKeyStoreInstance(context);
        // A null property Bundle yields an RSA pair, as getAlgorithm confirms below.
        store.createKeyPair("rsa", null);
        byte[] signature = store.sign("rsa", "data".getBytes());
        assertTrue(store.verify("rsa", "data".getBytes(), signature));
        assertFalse(store.verify("rsa", "other".getBytes(), signature));
        assertEquals("text", new String(store.decrypt("rsa", store.encrypt("rsa", "text".getBytes()))));
        assertEquals("RSA", store.getPublicKey("rsa").getAlgorithm());
        assertFalse(store.isStoredInHardware("rsa"));
        assertNotNull(store.getDate("rsa"));
        // This RSA pair, made without an attestation challenge, has no attestation data.
        assertNull(store.getKeyAttestationData("rsa"));

        Bundle ec = new Bundle();
        ec.putString("key.property.algorithm", "EC");
        ec.putInt("key.property.size", 256);
        // Properties go by string keys: EC, 256 bits and a challenge. The challenge is what makes
        // getKeyAttestationData return a one-entry JSON array below.
        ec.putByteArray("key.property.attestation.challenge", "nonce".getBytes());
        store.createKeyPair("ec", ec);
        assertEquals("EC", store.getPublicKey("ec").getAlgorithm());
        assertTrue(store.verify("ec", "data".getBytes(), store.sign("ec", "data".getBytes())));
        // Making the EC pair must leave the earlier RSA pair working.
        assertTrue(store.verify("rsa", "data".getBytes(), store.sign("rsa", "data".getBytes())));
        assertEquals("text", new String(store.decrypt("rsa", store.encrypt("rsa", "text".getBytes()))));
        // A fresh instance sees keys made by another, so the pairs outlive the object that made
        // them.
        SecureKeyStore fresh = SecureStorageFactory.getKeyStoreInstance(context);
        assertTrue(fresh.verify("ec", "data".getBytes(), fresh.sign("ec", "data".getBytes())));
        assertEquals(1, new JSONArray(store.getKeyAttestationData("ec")).length());

        store.createSecretKey("aes", null);
        assertEquals("AES", store.getSecretKey("aes").getAlgorithm());
        assertFalse(store.isStoredInHardware("aes"));
        // An alias that does not exist answers false, not an exception.
        assertFalse(store.isStoredInHardware("missing"));
        assertTrue(store.hasKey("aes"));
        assertTrue(store.removeKey("aes"));
        assertFalse(store.hasKey("aes"));
    }

    @Test
    public void toolsMakePasswordsAndEncryptText() throws Exception {
        // Twenty rounds because each password is random. Each one must be 8 to 12 long with at
        // least 1 capital, 2 digits and 3 characters outside letters and digits.
        for (int i = 0; i < 20; i++) {
            String password = IXATools.generatePassword(8, 12, 1, 2, 3);
            assertTrue(password.length() >= 8 && password.length() <= 12);
            assertTrue(password.replaceAll("[^A-Z]", "").length() >= 1);
            assertTrue(password.replaceAll("[^0-9]", "").length() >= 2);
            assertTrue(password.replaceAll("[a-zA-Z0-9]", "").length() >= 3);
        }
        // {9, 8, ...} has a minimum above the maximum. In {4, 8, 2, 2, 1} the required counts
        // 2+2+1 come to 5, above the minimum of 4. Each must throw IllegalArgumentException.
        for (int[] wrong : new int[][]{{9, 8, 0, 0, 0}, {4, 8, 2, 2, 1}}) {
            try {
                IXATools.generatePassword(wrong[0], wrong[1], wrong[2], wrong[3], wrong[4]);
                fail();
            } catch (IllegalArgumentException expected) {
            }
        }
        String sealed = IXATools.encrypt("text", "master");
        assertEquals("text", IXATools.decrypt(sealed, "master"));
        // An empty sealed string decrypts to null.
        assertNull(IXATools.decrypt("", "master"));
        // A 256-bit key length gives 32 encoded bytes.
        assertEquals(32, IXATools.getEncryptionKey("master", new byte[8], 1000, 256).getEncoded().length);
    }

    @Test
    public void factorEncryptsAndReportsItsKeysAndTheDevice() throws Exception {
        IXAFactor factor = new IXAFactor(context, "device-key", "secret");
        // Keys are new only for the first IXAFactor with this name and password. The second
        // instance below finds them.
        assertTrue(factor.isNewKeys());
        assertEquals("text", new String(factor.decrypt(factor.encrypt("text".getBytes()))));
        assertEquals("device-key", factor.getKeyName());
        assertTrue(factor.getKeyDate().getTime() <= new Date().getTime());
        assertFalse(new IXAFactor(context, "device-key", "secret").isNewKeys());
        assertTrue(IXAFactor.hasKey(context, "device-key", "secret"));
        // hasKey answers per key name: an unused name is false.
        assertFalse(IXAFactor.hasKey(context, "other", "secret"));

        assertFalse(IXAFactor.isLockScreenEnabled(context));
        // The expectation mirrors the environment: isRooted must be true exactly when some PATH
        // directory holds an executable su.
        boolean su = Arrays.stream(System.getenv("PATH").split(":")).anyMatch(dir -> new File(dir, "su").canExecute());
        assertEquals(su, factor.isRooted());

        signWith("CN=Release,O=Qualevik,C=US");
        // A release subject on the signing certificate means no debugging, and a debug subject
        // means debugging.
        assertFalse(factor.isDebugging());
        signWith("CN=Android Debug,O=Android,C=US");
        assertTrue(factor.isDebugging());
        signWith("CN=Release,O=Qualevik,C=US");
        // With the release certificate back, ADB_ENABLED set to 1 alone is enough for isDebugging
        // to be true.
        Settings.Secure.putInt(context.getContentResolver(), Settings.Secure.ADB_ENABLED, 1);
        assertTrue(factor.isDebugging());
    }

    /** Signs the app's package with a new self-signed certificate of this subject. */
    private void signWith(String subject) throws Exception {
        KeyPair pair = KeyPairGenerator.getInstance("EC").generateKeyPair();
        X500Principal name = new X500Principal(subject);
        // Self-signed: subject and issuer are the same name, and the validity starts and ends at
        // the moment of creation.
        byte[] certificate = new JcaX509v3CertificateBuilder(name, BigInteger.ONE, new Date(), new Date(), name, pair.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withECDSA").build(pair.getPrivate())).getEncoded();
        // Replaces the package's signatures in the shadow package manager, which is where the
        // debugging check finds the certificate.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).signatures =
                new Signature[]{new Signature(certificate)};
    }

    /** Runs the main looper until the recognizer's background thread answers. */
    private static Bundle await(Bundle[] answer) throws InterruptedException {
        // 500 rounds of 10 ms cap the wait at five seconds. Idling the main looper each round
        // delivers results the recognizer posts to it. A timeout returns null.
        for (int i = 0; i < 500 && answer[0] == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return answer[0];
    }

    private Bundle enroll(CognitecRecognizer recognizer, Bitmap face) throws InterruptedException {
        Bundle[] answer = new Bundle[1];
        // The frame argument of the callback is ignored; only the result Bundle is kept.
        recognizer.enrollBitmap(face, (result, frame) -> answer[0] = result);
        return await(answer);
    }

    private float recognize(CognitecRecognizer recognizer, Bitmap face) throws InterruptedException {
        Bundle[] answer = new Bundle[1];
        recognizer.recognizeBitmap(face, (result, frame) -> answer[0] = result);
        return await(answer).getFloat("result.face.recognition.score");
    }

    @Test
    public void recognizerEnrollsAndRecognizesTheFace() throws Exception {
        CognitecRecognizer recognizer = new CognitecRecognizer(context, null, 0);
        Bundle[] answer = new Bundle[1];
        // Enrolls from a YUV frame, where the later steps use bitmaps.
        recognizer.enrollFrame(new YUV(new Faces().draw()), (result, frame) -> answer[0] = result);
        assertTrue(await(answer).getBoolean("result.face.enroll.enrolled"));
        // The template is stored, so a new recognizer on the same context starts enrolled.
        assertTrue(CognitecRecognizer.hasStoredTemplate(context));

        CognitecRecognizer later = new CognitecRecognizer(context, null, 0);
        assertTrue(later.isEnrolled());
        Faces other = new Faces();
        other.width = 110;
        other.eyeGap = 45;
        // The other face is narrower (110) with a smaller eye gap (45). It must score below the
        // enrolled face, which scores about 1.
        float same = recognize(later, new Faces().draw()), different = recognize(later, other.draw());
        assertEquals(1f, same, 0.01f);
        assertTrue(different < same);
        answer[0] = null;
        // The frame path must score the same face as the bitmap path did.
        later.recognizeFrame(new YUV(new Faces().draw()), (result, frame) -> answer[0] = result);
        assertEquals(1f, await(answer).getFloat("result.face.recognition.score"), 0.01f);

        later.clearEnrollment();
        // Waits for the frame workers to end before checking the cleared state, so no late work is
        // still under way.
        assertTrue(noFrameWorkerRuns());
        assertFalse(later.isEnrolled());
        assertFalse(CognitecRecognizer.hasStoredTemplate(context));
    }

    /** Waits, five seconds at most, until no frame module's worker thread runs; answers whether none does. */
    private static boolean noFrameWorkerRuns() throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            // Looks in every live thread's stack for a frame of AbstractFrameModule$FrameWorker.
            if (Thread.getAllStackTraces().keySet().stream().noneMatch(thread -> Arrays.stream(thread.getStackTrace())
                    .anyMatch(frame -> frame.getClassName().endsWith("AbstractFrameModule$FrameWorker")))) {
                return true;
            }
            Thread.sleep(10);
        }
        return false;
    }

    @Test
    public void recognizerNamesWhyAFaceCannotBeEnrolled() throws Exception {
        CognitecRecognizer recognizer = new CognitecRecognizer(context, null, 0);
        Faces none = new Faces();
        none.width = 0;
        Faces twoFaces = new Faces();
        twoFaces.width = 60;
        // A narrow face moved 150 pixels left stays within the left half of the 640×480 bitmap.
        twoFaces.dx = -150;
        Bitmap two = twoFaces.draw();
        int[] pixels = new int[640 * 480];
        two.getPixels(pixels, 0, 640, 0, 0, 640, 480);
        for (int y = 0; y < 480; y++) {
            // Copies the left 320 pixels of each row onto the right half, so the bitmap shows the
            // face twice.
            System.arraycopy(pixels, y * 640, pixels, y * 640 + 320, 320);
        }
        Faces noEyes = new Faces();
        noEyes.eyeWidth = 0;
        Faces blurred = new Faces();
        blurred.soft = 15;
        Bitmap[] faces = {none.draw(), Bitmap.createBitmap(pixels, 640, 480, Bitmap.Config.ARGB_8888), noEyes.draw(), blurred.draw()};
        for (int i = 0; i < faces.length; i++) {
            // The four faces must fail in order with errors -1, -2, -3 and -4: none, two faces, no
            // eyes and blurred.
            assertEquals(-1 - i, enroll(recognizer, faces[i]).getInt("result.face.enroll.error"));
        }
        // Failed enrollments leave the recognizer unenrolled.
        assertFalse(recognizer.isEnrolled());
    }

    @Test
    public void recognizerPassesOnlyScoresThatChange() {
        CognitecRecognizer recognizer = new CognitecRecognizer(context, null, 0);
        boolean[] accepted = new boolean[4];
        float[] scores = {0.5f, 0.505f, 0.514f, 0.53f};
        for (int i = 0; i < scores.length; i++) {
            Bundle result = new Bundle();
            result.putFloat("result.face.recognition.score", scores[i]);
            accepted[i] = recognizer.isResultAccepted(result);
        }
        // The first score passes. 0.505 and 0.514 lie 0.005 and 0.014 from 0.5 and are dropped,
        // while 0.53 lies 0.03 away and passes.
        assertArrayEquals(new boolean[]{true, false, false, true}, accepted);
        // A result without a score is always accepted.
        assertTrue(recognizer.isResultAccepted(new Bundle()));
    }

    @Test
    public void statusBroadcastsCarryTheirExtras() {
        LocalBroadcastHelper helper = LocalBroadcastHelper.getInstance(context);
        Intent[] received = new Intent[1];
        helper.registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                received[0] = intent;
            }
        });
        Bundle extras = new Bundle();
        extras.putString("reason", "lockout");
        assertTrue(helper.sendStatusBroadcast("com.qualevik.identityx.fingerprint", 7, extras));
        // Idling the main looper delivers the broadcast before the receiver is unregistered.
        shadowOf(Looper.getMainLooper()).idle();
        helper.unregisterReceiver();
        assertEquals("lockout", received[0].getStringExtra("reason"));
        // The status sent is 7; the 0 given is the default for a missing status.
        assertEquals(7, LocalBroadcastHelper.getStatus(received[0], 0));
    }

    @Test
    public void scoreBufferGivesTheBestScoreWithinItsAge() throws Exception {
        ScoreBuffer<String> buffer = new ScoreBuffer<>(5, 100);
        // Entries go in with their scores. Within the buffer's age the highest one, 0.9, is best,
        // and a zero score does not count.
        buffer.add("old best", 0.9f);
        buffer.add("zero", 0f);
        buffer.add("worse", 0.4f);
        assertEquals("old best", buffer.getBest());
        // After 150 ms the three earlier entries are older than the 100 given at construction. The
        // later 0.5 entry wins though 0.9 was higher.
        Thread.sleep(150);
        buffer.add("new", 0.5f);
        assertEquals("new", buffer.getBest());
    }

    @Test
    public void fileToolsWriteAndReadBack() throws Exception {
        FileTools.writeInternalStorage(context, "inside.bin", new byte[]{1, 2, 3});
        // Reads back through the folder path the tools report, joined with the file name.
        assertArrayEquals(new byte[]{1, 2, 3}, FileTools.read(FileTools.getInternalStorageFolder(context) + "/inside.bin"));
        FileTools.writeExternalStorage("outside.bin", new byte[]{4, 5});
        assertArrayEquals(new byte[]{4, 5}, FileTools.read(FileTools.getExternalStorageFolder() + "/outside.bin"));
        // A file that does not exist reads as null rather than throwing.
        assertNull(FileTools.read(FileTools.getExternalStorageFolder() + "/missing.bin"));
    }
}
