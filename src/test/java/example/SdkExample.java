/*
 * Calls the SDK's storage, cryptography, key store, tools, device-factor and face recognition jobs
 * once in a Robolectric app, and prints each result on a numbered line. The text, the enroll image
 * and the comma-separated recognize images come from system properties, with defaults beside this
 * class. The package first gets a generated release certificate, and AndroidKeyStoreProvider stays
 * registered for the whole run. Face jobs answer through callbacks that set the static answer,
 * which await polls while running the main looper.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.Signature;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Looper;
import android.util.Base64;

import com.qualevik.sdk.crypto.Cryptography;
import com.qualevik.sdk.crypto.SecureKeyStore;
import com.qualevik.sdk.crypto.SecureStorage;
import com.qualevik.sdk.crypto.SecureStorageFactory;
import com.qualevik.sdk.device.IXAFactor;
import com.qualevik.sdk.device.IXATools;
import com.qualevik.sdk.face.module.analyzer.CognitecRecognizer;
import com.qualevik.stubs.AndroidKeyStoreProvider;

import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

/**
 * Calls the SDK's jobs once, as an app would, on a text and face images, and prints what comes
 * back. Run: mvn -q test -Dtest=SdkExample -Dtext=TEXT -Denroll=IMAGE -Drecognize=IMAGE,IMAGE
 */
@RunWith(RobolectricTestRunner.class)
public class SdkExample {

    /**
     * Set by the recognizer callbacks and cleared to null before each job, so await can tell when
     * the new result has arrived.
     */
    private static Bundle answer;

    @Test
    public void run() throws Exception {
        String text = System.getProperty("text", "Hello");
        String enroll = System.getProperty("enroll", "src/test/java/example/face.png");
        String recognize = System.getProperty("recognize", "src/test/java/example/face.png,src/test/java/example/other.png");
        Application context = RuntimeEnvironment.getApplication();
        // Registered for the whole run and unregistered in the finally block, even if a job
        // throws.
        AndroidKeyStoreProvider.register();
        try {
            // The installed app is signed: a release certificate.
            KeyPair signer = KeyPairGenerator.getInstance("RSA").generateKeyPair();
            X500Principal release = new X500Principal("CN=Release,O=Qualevik");
            shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).signatures = new Signature[]{
                    new Signature(new JcaX509v3CertificateBuilder(release, BigInteger.ONE, new Date(), new Date(), release, signer.getPublic())
                            .build(new JcaContentSignerBuilder("SHA256withRSA").build(signer.getPrivate())).getEncoded())};

            SecureStorage storage = SecureStorageFactory.getStorageInstance(context);
            // The text is written and read back through the same instance; both the read-back text
            // and exists are printed.
            storage.write("example.txt", text.getBytes());
            System.out.println("12 storage: read back \"" + new String(storage.read("example.txt")) + "\", exists " + storage.exists("example.txt"));
            // A password-based instance: encrypt and decrypt both get null as their second
            // argument, and the printout shows the sealed length and the decrypted text.
            Cryptography cryptography = SecureStorageFactory.getCryptographyInstance("password");
            byte[] sealed = cryptography.encrypt(text.getBytes(), null);
            System.out.println("12 cryptography: " + sealed.length + " bytes, decrypted \"" + new String(cryptography.decrypt(sealed, null)) + "\"");

            SecureKeyStore keyStore = SecureStorageFactory.getKeyStoreInstance(context);
            // Creates the pair under the alias that sign, verify and the queries below use; the
            // signature prints as its first 16 Base64 characters.
            keyStore.createKeyPair("example-pair", null);
            byte[] signature = keyStore.sign("example-pair", text.getBytes());
            System.out.println("13 key store: signature " + Base64.encodeToString(signature, Base64.NO_WRAP).substring(0, 16)
                    + "..., verifies " + keyStore.verify("example-pair", text.getBytes(), signature)
                    + ", in hardware " + keyStore.isStoredInHardware("example-pair") + ", created " + keyStore.getDate("example-pair"));

            // Encrypts and decrypts the text under the same key string, printing the round-tripped
            // result.
            System.out.println("14 tools: password " + IXATools.generatePassword(10, 14, 2, 2, 2)
                    + ", decrypted \"" + IXATools.decrypt(IXATools.encrypt(text, "master"), "master") + "\"");

            // Prints the round trip of the text through encrypt and decrypt, plus the key and
            // device checks.
            IXAFactor factor = new IXAFactor(context, "example-key", "secret");
            System.out.println("15 factor: key " + factor.getKeyName() + " of " + factor.getKeyDate() + ", new " + factor.isNewKeys()
                    + ", decrypted \"" + new String(factor.decrypt(factor.encrypt(text.getBytes()))) + "\", lock screen "
                    + IXAFactor.isLockScreenEnabled(context) + ", rooted " + factor.isRooted() + ", debugging " + factor.isDebugging());

            // The enrollment and every recognition share this recognizer and the storage created
            // above.
            CognitecRecognizer recognizer = new CognitecRecognizer(context, storage, 0);
            answer = null;
            // await supplies the enrolled flag; the error is then read from answer, which await
            // has set.
            recognizer.enrollBitmap(BitmapFactory.decodeFile(enroll), (result, frame) -> answer = result);
            System.out.println("16 enroll " + enroll + ": enrolled " + await().getBoolean("result.face.enroll.enrolled")
                    + ", error " + answer.getInt("result.face.enroll.error"));
            // Each comma-separated path is scored in turn, and answer is cleared before each one.
            for (String file : recognize.split(",")) {
                answer = null;
                recognizer.recognizeBitmap(BitmapFactory.decodeFile(file), (result, frame) -> answer = result);
                System.out.println("16 recognize " + file + ": score " + await().getFloat("result.face.recognition.score"));
            }
        } finally {
            AndroidKeyStoreProvider.unregister();
        }
    }

    private static Bundle await() throws InterruptedException {
        // Polls up to 500 times at 10 ms, about five seconds, idling the main looper each time so
        // posted callbacks can run. It returns null if no answer came.
        for (int i = 0; i < 500 && answer == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return answer;
    }
}
