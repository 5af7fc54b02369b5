/*
 * Hosts Cordova plug-ins in a Robolectric Activity, acting as both the CordovaInterface and the
 * CordovaWebView they are initialized with, and drives them from a script of text lines. start
 * builds the Activity, a front camera and an accelerometer, then creates and initializes each
 * plug-in listed in plugin.xml; stop tears the Activity down. line sends each script line to a
 * device event or, by default, to a plug-in's execute under a fresh callback id. Results reach
 * sendPluginResult and permission prompts reach requestPermissions; both print into output, and
 * line and frame return the part a step added.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.qualevik.sdk.face.CameraView;
import com.qualevik.sdk.face.YUV;
import com.qualevik.stubs.AndroidKeyStoreProvider;
import com.samsung.android.sdk.pass.Spass;
import com.samsung.android.sdk.pass.SpassFingerprint;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Does a Cordova app's part for the plug-ins, under Robolectric: an Activity whose content is a
 * FrameLayout holding a WebView, each plug-in of plugin.xml found by its service name and
 * initialized once, then a script of calls, frames and device events, a line at a time (see the
 * README). Run: mvn -q test -Dtest=PluginHost -Dcalls=FILE
 */
@RunWith(RobolectricTestRunner.class)
public class PluginHost implements CordovaInterface, CordovaWebView {

    /**
     * Every printed line, in order; line and frame return subList views of it, which are valid
     * only until the next print.
     */
    public final List<String> output = new ArrayList<>();
    /**
     * Plug-ins keyed by their feature name in plugin.xml, which is the first word of a call line.
     */
    private final Map<String, CordovaPlugin> plugins = new HashMap<>();
    /**
     * Action name for each callback id, so sendPluginResult can label what comes back.
     */
    private final Map<String, String> actions = new HashMap<>();
    /**
     * Results received so far per callback id, used to number saved image files.
     */
    private final Map<String, Integer> answers = new HashMap<>();
    private ActivityController<Activity> controller;
    private Activity activity;
    public FrameLayout layout;
    private WebView webView;
    private Sensor accelerometer;
    /**
     * asking, askingCode and asked hold the last requestPermissions call until a grant or deny
     * line naming one of its permissions answers it; asked is null when nothing is pending.
     */
    private CordovaPlugin asking;
    private int askingCode;
    private String[] asked;
    /**
     * Set by the line "device fingerprint"; while true, finger lines go to FingerprintManager even
     * if Spass.samsungDevice is set.
     */
    private boolean fingerprintHardware = false;
    /**
     * Source of callback ids: the first plug-in call gets id 1.
     */
    private int calls = 0;

    @Test
    public void run() throws Exception {
        start();
        try {
            // The script path comes from the calls property and defaults to sample.calls beside
            // this class; stop runs even if a line throws.
            for (String line : Files.readAllLines(Paths.get(System.getProperty("calls", "src/test/java/example/sample.calls")))) {
                line(line);
            }
        } finally {
            stop();
        }
    }

    public void start() throws Exception {
        // Registered before any plug-in is initialized and removed again in stop.
        AndroidKeyStoreProvider.register();
        // These static flags outlive a test within one JVM, so they are reset here to false and
        // zero.
        Spass.samsungDevice = false;
        SpassFingerprint.registeredFingers = 0;
        // setup() takes the Activity through create, start and resume, so it is resumed before the
        // views are added.
        controller = Robolectric.buildActivity(Activity.class).setup();
        activity = controller.get();
        layout = new FrameLayout(activity);
        webView = new WebView(activity);
        layout.addView(webView);
        activity.setContentView(layout);
        // Camera 0 is registered as front-facing, so code that looks for a front camera finds one.
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, front);
        // Added to the SensorManager so tilt lines have a sensor to send events from.
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(activity.getSystemService(SensorManager.class)).addSensor(accelerometer);
        String features = new String(Files.readAllBytes(Paths.get("plugin.xml")));
        // Captures the service name and class of each feature whose first param is
        // android-package. For example, <feature name="Svc"><param name="android-package"
        // value="a.b.Svc"/> yields Svc and a.b.Svc. Features with other param orders or non-word
        // names are not matched.
        Matcher feature = Pattern.compile("<feature name=\"(\\w+)\">\\s*<param name=\"android-package\" value=\"([\\w.]+)\"").matcher(features);
        while (feature.find()) {
            // Each class needs a public no-argument constructor; the host is passed as both the
            // interface and the web view. A repeated name keeps the later plug-in.
            CordovaPlugin plugin = (CordovaPlugin) Class.forName(feature.group(2)).getDeclaredConstructor().newInstance();
            plugin.initialize(this, this);
            plugins.put(feature.group(1), plugin);
        }
    }

    public void stop() {
        controller.pause().stop().destroy();
        AndroidKeyStoreProvider.unregister();
    }

    public CordovaPlugin plugin(String service) {
        return plugins.get(service);
    }

    /**
     * Runs one script line and answers what it printed.
     */
    public List<String> line(String line) throws Exception {
        int printed = output.size();
        // The line is split into at most three words, so the third keeps its spaces: "Svc act [1,
        // 2]" gives Svc, act and "[1, 2]".
        String[] word = line.trim().split("\\s+", 3);
        // Blank lines and # comments print nothing and return an empty view.
        if (word[0].isEmpty() || word[0].startsWith("#")) {
            return output.subList(printed, printed);
        }
        ShadowFingerprintManager fingerprints = Shadow.extract(activity.getSystemService(FingerprintManager.class));
        switch (word[0]) {
            case "frame":
                frame(BitmapFactory.decodeFile(word[1]));
                break;
            case "grant":
            case "deny":
                answer(word[1], word[0].equals("grant"));
                break;
            case "finger":
                // With Spass.samsungDevice set and no fingerprint hardware, the touch goes to
                // SpassFingerprint; otherwise it goes to the FingerprintManager shadow. Any word
                // but match counts as a failed touch.
                if (Spass.samsungDevice && !fingerprintHardware) {
                    SpassFingerprint.touch(word[1].equals("match"));
                } else if (word[1].equals("match")) {
                    fingerprints.authenticationSucceeds();
                } else {
                    fingerprints.authenticationFails();
                }
                break;
            case "tilt":
                // The third word still holds "Y Z" because of the three-way split, so it is split
                // again. For example, "tilt 0 9.8 0" sends 0, 9.8 and 0.
                shadowOf(activity.getSystemService(SensorManager.class)).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                        .setSensor(accelerometer).setTimestamp(System.nanoTime()).setValues(new float[]{
                                Float.parseFloat(word[1]), Float.parseFloat(word[2].split("\\s+")[0]), Float.parseFloat(word[2].split("\\s+")[1])}).build());
                break;
            case "device":
                device(word[1], word[2], fingerprints);
                break;
            case "wait":
                // Sleeps and advances the main looper in 10 ms steps, so "wait 25" runs three
                // steps (0, 10, 20), 30 ms in all.
                for (long waited = 0; waited < Long.parseLong(word[1]); waited += 10) {
                    Thread.sleep(10);
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
                }
                break;
            case "layout":
                // Prints each child's size, with its gravity when set and its margins otherwise;
                // -1 is FrameLayout's unset gravity.
                for (int i = 0; i < layout.getChildCount(); i++) {
                    View child = layout.getChildAt(i);
                    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) child.getLayoutParams();
                    print("layout " + child.getClass().getSimpleName() + " " + params.width + "x" + params.height
                            + (params.gravity != -1 ? " gravity " + params.gravity : " margins " + params.leftMargin + "," + params.topMargin));
                }
                break;
            default:
                // Any other first word is a service name. The call gets the next id, and a missing
                // third word becomes the empty argument array "[]". A name not in plugin.xml looks
                // up null.
                String id = Integer.toString(++calls);
                actions.put(id, word[1]);
                plugins.get(word[0]).execute(word[1], new JSONArray(word.length > 2 ? word[2] : "[]"), new CallbackContext(id, this));
        }
        // Runs the main-looper work the step queued, so results it posted are printed before the
        // slice is taken.
        shadowOf(Looper.getMainLooper()).idle();
        return output.subList(printed, output.size());
    }

    /**
     * Runs script lines and answers what they printed, a line each.
     */
    public String run(String... lines) throws Exception {
        StringBuilder out = new StringBuilder();
        for (String line : lines) {
            // Each line's output is copied before the next line runs, because a later print
            // invalidates the earlier subList view.
            for (String printed : line(line)) {
                out.append(printed).append('\n');
            }
        }
        return out.toString();
    }

    /**
     * The camera delivers the image as its next preview frame; answers what that printed.
     */
    public String frame(Bitmap image) throws Exception {
        // Passes the bytes from YUV.getData to the byte overload.
        return frame(new YUV(image).getData());
    }

    /**
     * The camera delivers the NV21 bytes as its next preview frame; answers what that printed.
     */
    public String frame(byte[] nv21) throws Exception {
        int printed = output.size();
        // Every CameraView child whose camera is open receives the frame; with none, nothing
        // happens and the empty string comes back.
        for (int i = 0; i < layout.getChildCount(); i++) {
            if (layout.getChildAt(i) instanceof CameraView) {
                // Reads CameraView's private camera field by reflection; if that field is renamed,
                // this throws NoSuchFieldException.
                Field field = CameraView.class.getDeclaredField("camera");
                field.setAccessible(true);
                Camera camera = (Camera) field.get(layout.getChildAt(i));
                if (camera != null) {
                    shadowOf(camera).invokePreviewCallback(nv21);
                }
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        // Joined with newlines and no trailing newline, unlike run(String...).
        return String.join("\n", output.subList(printed, output.size()));
    }

    private void device(String setting, String value, ShadowFingerprintManager fingerprints) {
        // "yes" and "granted" turn a setting on and any other word turns it off; "fingers" reads
        // value as a count instead.
        boolean yes = value.equals("yes") || value.equals("granted");
        switch (setting) {
            case "camera":
                if (yes) {
                    shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
                } else {
                    shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.CAMERA);
                }
                break;
            case "fingerprint":
                // Kept here as well as in the shadow, because the finger line picks its path from
                // this field.
                fingerprintHardware = yes;
                fingerprints.setIsHardwareDetected(yes);
                break;
            case "fingers":
                fingerprints.setDefaultFingerprints(Integer.parseInt(value));
                // Both fingerprint paths get the same count of enrolled fingers.
                SpassFingerprint.registeredFingers = Integer.parseInt(value);
                break;
            case "lockscreen":
                shadowOf(activity.getSystemService(KeyguardManager.class)).setIsKeyguardSecure(yes);
                break;
            case "samsung":
                Spass.samsungDevice = yes;
                break;
            // A misspelt setting stops the script here instead of being ignored.
            default:
                throw new IllegalArgumentException("Unknown device setting " + setting);
        }
    }

    /**
     * Answers the pending request for the permission: a plug-in's through Cordova, else the one an
     * Android fragment started.
     */
    private void answer(String permission, boolean granted) {
        // A grant is also applied app-wide first, so later hasPermission checks see it; a deny
        // does not revoke an earlier grant.
        int result = granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        if (granted) {
            shadowOf(activity.getApplication()).grantPermissions(permission);
        }
        // A pending plug-in request that includes the permission is answered with one result for
        // every permission it asked. For example, a request for CAMERA and RECORD_AUDIO followed
        // by "grant CAMERA" reports both as granted.
        if (asked != null && Arrays.asList(asked).contains(permission)) {
            int[] results = new int[asked.length];
            Arrays.fill(results, result);
            CordovaPlugin plugin = asking;
            asking = null;
            try {
                // onRequestPermissionResult may throw a checked exception; it is rethrown
                // unchecked so the script stops.
                plugin.onRequestPermissionResult(askingCode, asked, results);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            asked = null;
            return;
        }
        // Otherwise the answer goes to the permission request the Activity started for a result:
        // each requested name gets the same result, returned as RESULT_OK.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        String[] names = request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        int[] results = new int[names.length];
        Arrays.fill(results, result);
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
    }

    private void print(String line) {
        // Kept for the returned slices and echoed to standard output.
        output.add(line);
        System.out.println(line);
    }

    @Override
    public Activity getActivity() {
        return activity;
    }

    @Override
    public boolean hasPermission(String permission) {
        // Reflects grants made by grant lines and by "device camera".
        return activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void requestPermissions(CordovaPlugin plugin, int requestCode, String[] permissions) {
        // Only the latest request is kept; a second request before an answer replaces the first.
        asking = plugin;
        askingCode = requestCode;
        asked = permissions;
        print("asks " + String.join(",", permissions));
    }

    @Override
    public View getView() {
        // Plug-ins see the WebView held inside layout.
        return webView;
    }

    /**
     * Prints: call number, action, status, keepCallback, message (or its length, with the
     * message saved as target/example/NUMBER-N.jpg).
     */
    @Override
    public void sendPluginResult(PluginResult result, String callbackId) {
        // Counts results per id: a callback kept alive for three results gets n = 1, 2, 3.
        int n = answers.merge(callbackId, 1, Integer::sum);
        String message = result.getMessage();
        // Messages over 200 characters are decoded as Base64 into target/example/ID-N.jpg and
        // printed as their length and path. A message that doesn't decode fails the run with
        // IllegalStateException.
        if (message != null && message.length() > 200) {
            File file = new File("target/example/" + callbackId + "-" + n + ".jpg");
            file.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(Base64.decode(message, Base64.DEFAULT));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            message = "(" + message.length() + " characters) " + file.getPath();
        }
        print(callbackId + " " + actions.get(callbackId) + " " + result.getStatus() + " " + result.getKeepCallback() + " " + message);
    }
}
