/*
 * Drives the device and fingerprint plug-in through an example host. Each test starts a host,
 * sends it text commands and checks its text answers. A plug-in answer reads as a running call
 * number, the job name, OK or ERROR, a flag, and a code or payload, one line each, and the
 * numbering runs on across run calls within a test. Long payloads are saved to files named at the
 * end of the answer; saved reads them back, so tests can check RSA signatures over the challenge
 * with the returned public key. Some tests build the factor objects directly and collect their
 * handler callbacks in lists.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.DialogFragment;
import android.util.Base64;
import android.widget.TextView;

import com.qualevik.sdk.device.IXAAuthenticationHandler;
import com.qualevik.sdk.device.IXAErrorCodes;
import com.qualevik.sdk.device.IXAFactor;
import com.qualevik.sdk.device.IXAFingerprintFactor;
import com.qualevik.sdk.device.R;

import example.PluginHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * The device and fingerprint plug-in's jobs, through the plug-in as the example host starts it,
 * and the rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class DevicePluginTest {

    /**
     * JUnit makes a new instance for each test, so each test gets its own host and its call
     * numbers start at 1.
     */
    private final PluginHost host = new PluginHost();

    @Before
    public void start() throws Exception {
        host.start();
    }

    @After
    public void stop() {
        host.stop();
    }

    /** The bytes of a long answer, which the host saves to the file its line names. */
    private static byte[] saved(String answer) throws Exception {
        // The answer is trimmed so its trailing newline goes, and the last space-separated word is
        // taken as the path.
        return Files.readAllBytes(Paths.get(answer.trim().substring(answer.trim().lastIndexOf(' ') + 1)));
    }

    private static boolean verifies(byte[] key, String challenge, byte[] signature) throws Exception {
        // The key bytes must be an X.509-encoded RSA public key. The check uses SHA256withRSA over
        // the challenge's default-charset bytes, so it passes only if the plug-in signed that same
        // text that way.
        PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(key));
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(publicKey);
        verifier.update(challenge.getBytes());
        return verifier.verify(signature);
    }

    @Test
    public void deviceFactorSignsTheChallenge() throws Exception {
        // Both key jobs fail before init_device_factor has made a key, and they answer with
        // different codes.
        assertEquals("1 get_device_challenge_key ERROR false 4116\n2 get_signed_challenge_key ERROR false 4115\n",
                host.run("DeviceFingerprint get_device_challenge_key []", "DeviceFingerprint get_signed_challenge_key [\"c\"]"));
        // The call takes the key name and a second string, and answers OK with code 2001 once the
        // key exists.
        assertEquals("3 init_device_factor OK false 2001\n", host.run("DeviceFingerprint init_device_factor [\"device-key\",\"secret\"]"));
        // The first saved file is the public key; the second is the signature checked against it.
        byte[] key = saved(host.run("DeviceFingerprint get_device_challenge_key []"));
        byte[] signature = saved(host.run("DeviceFingerprint get_signed_challenge_key [\"challenge-1\"]"));
        assertTrue(verifies(key, "challenge-1", signature));
    }

    private void fingerprintDevice(String... settings) throws Exception {
        // Sets up a lock screen with one enrolled finger and then applies the caller's settings,
        // so init_fingerprint_factor is the first plug-in call and answers as number 1.
        host.run("device lockscreen yes", "device fingers 1");
        host.run(settings);
        assertEquals("1 init_fingerprint_factor OK false 2001\n", host.run("DeviceFingerprint init_fingerprint_factor [\"finger-key\",\"secret\",0]"));
    }

    @Test
    public void fingerprintFactorSignsAfterAMatchingFinger() throws Exception {
        // On a device with none of the fingerprint settings, both jobs fail with the same code,
        // 4115.
        assertEquals("1 init_fingerprint_factor ERROR false 4115\n2 get_fingerprint_challenge_key ERROR false 4115\n",
                host.run("DeviceFingerprint init_fingerprint_factor [\"finger-key\",\"secret\",0]", "DeviceFingerprint get_fingerprint_challenge_key []"));
        host.run("device fingerprint yes", "device lockscreen yes", "device fingers 1");
        assertEquals("3 init_fingerprint_factor OK false 2001\n", host.run("DeviceFingerprint init_fingerprint_factor [\"finger-key\",\"secret\",0]"));
        byte[] key = saved(host.run("DeviceFingerprint get_fingerprint_challenge_key []"));
        // Role 1 asks for a signature; the capture dialog opens under the tag looked up next.
        host.run("DeviceFingerprint fingerprint_auth [\"challenge-2\",1]");
        DialogFragment capture = (DialogFragment) host.getActivity().getFragmentManager().findFragmentByTag("ixa.dialog.fingerprint");
        // Granting the permission starts the scan; a non-matching finger brings no plug-in answer,
        // only the dialog's failure text.
        assertEquals("", host.run("grant android.permission.USE_FINGERPRINT", "finger nomatch"));
        TextView info = capture.getView().findViewById(R.id.fingerprint_info);
        assertEquals(host.getActivity().getString(R.string.fingerprint_failed), info.getText().toString());
        // After the matching finger the answer arrives within the wait, and its saved file is the
        // signature checked with the earlier key.
        assertTrue(verifies(key, "challenge-2", saved(host.run("finger match", "wait 1400"))));
    }

    @Test
    public void aSecondAuthenticateDuringCaptureIsIgnored() throws Exception {
        host.run("device fingerprint yes", "device lockscreen yes", "device fingers 1");
        // The factor is built outside the host so that its handler callbacks can be collected
        // directly.
        IXAFingerprintFactor factor = new IXAFingerprintFactor(host.getActivity(), "finger-key", "secret");
        factor.setChallenge("c".getBytes());
        List<String> answers = new ArrayList<>();
        factor.authenticate(handler("first", answers));
        // No finger has been given yet, so the first capture is still running when the second
        // authenticate call is made.
        host.run("wait 10", "grant android.permission.USE_FINGERPRINT");
        factor.authenticate(handler("second", answers));
        host.run("finger match", "wait 1400");
        // The second call gets no callback at all, neither a signature nor an error.
        assertEquals(List.of("first signed"), answers);
    }

    private static IXAAuthenticationHandler handler(String name, List<String> answers) {
        // Records each callback as the handler's name plus "signed" or the error code, so the list
        // shows both order and source.
        return new IXAAuthenticationHandler() {
            public void onAuthenticationComplete(byte[] signature) {
                answers.add(name + " signed");
            }

            public void onAuthenticationFailed(int errorCode) {
                answers.add(name + " " + errorCode);
            }
        };
    }

    @Test
    public void eachCallGetsItsOwnAnswer() throws Exception {
        // The calls are numbered init_fingerprint_factor 1, init_device_factor 2, fingerprint_auth
        // 3 and the signing job 4.
        fingerprintDevice("device fingerprint yes");
        host.run("DeviceFingerprint init_device_factor [\"device-key\",\"secret\"]");
        host.run("DeviceFingerprint fingerprint_auth [\"c\",0]", "grant android.permission.USE_FINGERPRINT");
        // The device key signs at once while the fingerprint capture is still open.
        assertTrue(host.run("DeviceFingerprint get_signed_challenge_key [\"d\"]").startsWith("4 get_signed_challenge_key OK false ("));
        // The later fingerprint answer still carries its own number 3, so answers are not mixed
        // between calls.
        assertEquals("3 fingerprint_auth OK false 2000\n", host.run("finger match", "wait 1400"));
    }

    @Test
    public void fingerprintRoleZeroAnswersOk() throws Exception {
        fingerprintDevice("device fingerprint yes");
        // Role 0 answers OK with code 2000 rather than a signature after the match.
        assertEquals("2 fingerprint_auth OK false 2000\n", host.run("DeviceFingerprint fingerprint_auth [\"c\",0]",
                "grant android.permission.USE_FINGERPRINT", "finger match", "wait 1400"));
    }

    @Test
    public void fingerprintFailuresAreMappedToTheirCodes() throws Exception {
        fingerprintDevice("device fingerprint yes");
        // Each failing setup gets its own code: denied permission 4111, no lock screen 4114 and no
        // enrolled fingers 4104. The short waits let the answer come without any finger.
        assertEquals("2 fingerprint_auth ERROR false 4111\n", host.run("DeviceFingerprint fingerprint_auth [\"c\",1]",
                "deny android.permission.USE_FINGERPRINT", "wait 100"));
        host.run("device lockscreen no");
        assertEquals("3 fingerprint_auth ERROR false 4114\n", host.run("DeviceFingerprint fingerprint_auth [\"c\",1]",
                "grant android.permission.USE_FINGERPRINT", "wait 100"));
        // The lock screen is restored, so only the missing fingers differ from the passing setup.
        host.run("device lockscreen yes", "device fingers 0");
        assertEquals("4 fingerprint_auth ERROR false 4104\n", host.run("DeviceFingerprint fingerprint_auth [\"c\",1]",
                "grant android.permission.USE_FINGERPRINT", "wait 100"));
    }

    @Test
    public void samsungPassSignsWithoutFingerprintManager() throws Exception {
        // With the other sensor setting in place of "device fingerprint yes", a non-matching
        // finger still gives no answer and a matching one signs.
        fingerprintDevice("device samsung yes");
        host.run("DeviceFingerprint fingerprint_auth [\"challenge-3\",1]", "grant android.permission.USE_FINGERPRINT");
        assertEquals("", host.run("finger nomatch"));
        assertTrue(host.run("finger match", "wait 1400").startsWith("2 fingerprint_auth OK false ("));
    }

    @Test
    public void samsungPassDialogSignsToo() throws Exception {
        host.run("device lockscreen yes", "device fingers 1", "device samsung yes");
        // Here init_fingerprint_factor's last argument is 1, and role 0 answers OK 2000 after a
        // shorter wait than the other match tests.
        assertEquals("1 init_fingerprint_factor OK false 2001\n", host.run("DeviceFingerprint init_fingerprint_factor [\"finger-key\",\"secret\",1]"));
        host.run("DeviceFingerprint fingerprint_auth [\"challenge-4\",0]", "grant android.permission.USE_FINGERPRINT");
        assertEquals("2 fingerprint_auth OK false 2000\n", host.run("finger match", "wait 100"));
    }

    @Test
    public void keysAreQueriedAndRemoved() throws Exception {
        host.run("DeviceFingerprint init_device_factor [\"device-key\",\"secret\"]");
        // has_key is true only for the name that was created; remove_keys answers true, and
        // afterwards that key is gone.
        assertEquals("2 has_key OK false true\n3 has_key OK false false\n4 remove_keys OK false true\n5 has_key OK false false\n",
                host.run("DeviceFingerprint has_key [\"device-key\"]", "DeviceFingerprint has_key [\"other\"]",
                        "DeviceFingerprint remove_keys []", "DeviceFingerprint has_key [\"device-key\"]"));
        // Both key-name jobs answer ERROR with 2000, and the unknown job gives no line, so three
        // commands yield two answers.
        assertEquals("6 get_device_key_name ERROR false 2000\n7 get_fingerprint_key_name ERROR false 2000\n",
                host.run("DeviceFingerprint get_device_key_name []", "DeviceFingerprint get_fingerprint_key_name []", "DeviceFingerprint unknown []"));
    }

    @Test
    public void aMissingChallengeIsReportedBeforeMissingKeys() throws Exception {
        // A name with no key under OPTION_ONLY_USE_EXISTING_KEYS means the factor cannot sign; the
        // test checks which failure is reported first.
        IXAFactor factor = new IXAFactor(host.getActivity(), "absent", "secret", IXAFactor.OPTION_ONLY_USE_EXISTING_KEYS);
        List<String> failures = new ArrayList<>();
        IXAAuthenticationHandler handler = handler("device", failures);
        factor.authenticate(handler);
        factor.setChallenge("c".getBytes());
        factor.authenticate(handler);
        // The call without a challenge fails on that, even though the keys are missing too; after
        // setChallenge, the missing keys are reported.
        assertEquals(List.of("device " + IXAErrorCodes.ERROR_NO_CHALLENGE, "device " + IXAErrorCodes.ERROR_NO_KEYS), failures);
    }
}
