/*
 * Checks head movement liveness in two ways under Robolectric. One path runs through the face
 * analyzer with liveness, quality and device-position options. The other drives
 * HeadMovementDetection on its own. The detection answers on another thread through a listener, so
 * updates are collected in a CopyOnWriteArrayList. The test thread then waits for each update
 * before sending the next frame. watch and await are package-level so FacePluginTest can use the
 * same waiting inside the plug-in.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.hardware.Camera;
import android.os.Bundle;

import org.robolectric.RuntimeEnvironment;

import com.qualevik.sdk.face.CameraView;
import com.qualevik.sdk.face.DaonFace;
import com.qualevik.sdk.face.YUV;
import com.qualevik.sdk.face.hmd.HeadMovementDetection;
import com.qualevik.sdk.face.hmd.HmdDefinitions;

import faces.Faces;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;

import java.io.File;
import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Head movement liveness through DaonFace as the face plug-in creates it, and
 * HeadMovementDetection on its own, over the stand-ins of the native libraries.
 */
@RunWith(RobolectricTestRunner.class)
public class HeadMovementTest {

    /**
     * Robolectric's application serves as the Context for the analyzer, the detection and its
     * deployed files.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void camera() {
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        // Registers a front-facing camera at index 0 and starts one CameraView before each test.
        ShadowCamera.addCameraInfo(0, front);
        new CameraView(context).start();
    }

    /**
     * Draws the default face shifted dx pixels sideways and returns it as YUV bytes, the form
     * processImage and analyze take.
     */
    private static byte[] face(int dx) {
        Faces faces = new Faces();
        faces.dx = dx;
        return new YUV(faces.draw()).getData();
    }

    /**
     * The updates of the head movement detection that this DaonFace runs; each one reaches DaonFace
     * first and is then kept, so that a test can wait for a frame's update.
     */
    static List<Bundle> watch(DaonFace face) throws Exception {
        // The detection is a private field named hmd, reached by reflection so its listener can be
        // replaced.
        Field hmd = DaonFace.class.getDeclaredField("hmd");
        hmd.setAccessible(true);
        // The listener runs on the detection's thread while the test thread reads the size, which
        // is why a copy-on-write list is used.
        List<Bundle> updates = new CopyOnWriteArrayList<>();
        ((HeadMovementDetection) hmd.get(face)).setListener(update -> {
            // Forwarding to onLivenessUpdate before recording means that once await sees the
            // update, the analyzer has already taken it in. The next analyze then sees the
            // gesture.
            face.onLivenessUpdate(update);
            updates.add(update);
        });
        return updates;
    }

    /** Waits, ten seconds at most, until the detection has sent this many updates. */
    static void await(List<Bundle> updates, int count) throws InterruptedException {
        // 1000 rounds of 10 ms cap the wait at ten seconds. A timeout returns without failing, and
        // the assertions that follow catch the shortfall.
        for (int i = 0; i < 1000 && updates.size() < count; i++) {
            Thread.sleep(10);
        }
    }

    /**
     * Shakes the head in front of DaonFace, a frame after the detection's update of the last,
     * within a time limit that a busy machine meets; answers the gestures that its frames report.
     */
    private String shake(float threshold, int... moves) throws Exception {
        // The option flags are OR-ed together into one mask, so the analyzer runs all three at
        // once.
        DaonFace face = new DaonFace(context, DaonFace.OPTION_LIVENESS_HMD | DaonFace.OPTION_QUALITY | DaonFace.OPTION_DEVICE_POSITION);
        Bundle config = new Bundle();
        config.putFloat("hmd.settings.threshold", threshold);
        // The same S_HMD_FILTER_TL_SHAKES value is set in detectionRunsOnItsOwn.
        config.putInt(HmdDefinitions.S_HMD_FILTER_TL_SHAKES, 10000);
        face.setConfiguration(config);
        List<Bundle> updates = watch(face);
        StringBuilder gestures = new StringBuilder();
        // Each analysed frame appends "shake" and/or "nod" when its liveness result reports them.
        // Frames reporting nothing add nothing, so the string lists only detected gestures.
        DaonFace.AnalysisCallback callback = (yuv, result) -> gestures
                .append(result.getLivenessResult().isShake() ? "shake" : "").append(result.getLivenessResult().isNod() ? "nod" : "");
        for (int i = 0; i < moves.length; i++) {
            face.analyze(face(moves[i]), callback);
            await(updates, i + 1);
        }
        // One last steady frame after the moves gives the analyzer a chance to report the gesture
        // from the final update.
        face.analyze(face(0), callback);
        face.stop();
        return gestures.toString();
    }

    @Test
    public void onlyAMovementAboveTheThresholdIsAShake() throws Exception {
        // Thresholds 0.5 and 0.95 lie on either side of the confidence of about 0.76 (200/264)
        // that the detection alone reports for a ±100 shake. Only the lower one passes it, and a
        // face held still never does.
        assertEquals("shake", shake(0.5f, 0, 0, -100, 0, 100, 0));
        assertEquals("", shake(0.5f, 0, 0, 0, 0, 0, 0));
        assertEquals("", shake(0.95f, 0, 0, -100, 0, 100, 0));
    }

    @Test
    public void detectionRunsOnItsOwn() throws Exception {
        HeadMovementDetection detection = new HeadMovementDetection();
        List<Bundle> updates = new CopyOnWriteArrayList<>();
        detection.setListener(updates::add);
        detection.initialise(context);
        detection.start(640, 480, 0, 1);
        // start(...) must follow initialise(context). isStarted turns true at once, before any
        // frame.
        assertTrue(detection.isStarted());
        detection.setConfig(HmdDefinitions.S_HMD_RETURN_IMAGE, 1);
        detection.setConfig(HmdDefinitions.S_HMD_FILTER_TL_SHAKES, 10000);
        int[] moves = {0, -100, 0, 100, 0};
        for (int i = 0; i < moves.length; i++) {
            detection.processImage(face(moves[i]));
            await(updates, i + 1);
        }
        // With grouped callbacks, one update per frame is expected. Index 1 answers the frame
        // moved to -100, which is tracked but not yet a gesture.
        Bundle tracked = updates.get(1);
        assertEquals(HmdDefinitions.StatusTypeTrackingFace, tracked.getInt(HmdDefinitions.R_STATUS_TRACKER));
        assertTrue(tracked.getFloat(HmdDefinitions.R_TRACKER_FPS) > 0);
        assertEquals(HmdDefinitions.MotionTypeNone, tracked.getInt(HmdDefinitions.R_MOTION_TYPE));
        // The original image is present because S_HMD_RETURN_IMAGE was set to 1 above.
        assertNotNull(tracked.getByteArray(HmdDefinitions.R_ORIGINAL_IMAGE));
        // Index 4 answers the fifth frame, the return to centre after -100 and +100, where the
        // shake is complete.
        Bundle shaken = updates.get(4);
        assertEquals(HmdDefinitions.MotionTypeShake, shaken.getInt(HmdDefinitions.R_MOTION_TYPE));
        assertEquals(200f / 264, shaken.getFloat(HmdDefinitions.R_MOTION_CONFIDENCE), 0.01f);
        assertTrue(shaken.getBoolean(HmdDefinitions.R_LIVE_MOTION_DETECTED));
        assertTrue(shaken.containsKey(HmdDefinitions.R_HMD_PROCESS_TIME));

        // Ungrouped, the tracker's data and the movement come in separate Bundles.
        detection.setConfig(HmdDefinitions.S_HMD_GROUP_CALLBACKS, 0);
        // Earlier updates are dropped, so indexes below count only the answers to this one frame.
        updates.clear();
        detection.processImage(face(0));
        await(updates, 2);
        assertEquals(2, updates.size());
        // Neither of the two Bundles may hold both the tracker status and the motion type.
        assertFalse(updates.get(0).containsKey(HmdDefinitions.R_STATUS_TRACKER) && updates.get(0).containsKey(HmdDefinitions.R_MOTION_TYPE));

        detection.stop();
        // After stop, isStarted reads false. The restart below calls initialise again before
        // start.
        assertFalse(detection.isStarted());
        // Started again after a stop, it answers movements again.
        detection.initialise(context);
        detection.start(640, 480, 0, 1);
        updates.clear();
        detection.processImage(face(0));
        await(updates, 2);
        assertTrue(updates.stream().anyMatch(update -> update.containsKey(HmdDefinitions.R_MOTION_TYPE)));
        detection.stop();
        // destroy follows stop, in that order.
        detection.destroy();
    }

    @Test
    public void withoutItsModelsTheTrackedFacesAreStillReleased() throws Exception {
        // A first instance is only initialised, stopped and destroyed, so its data is deployed
        // under hmdData in the files dir.
        HeadMovementDetection deployed = new HeadMovementDetection();
        deployed.initialise(context);
        deployed.stop();
        deployed.destroy();
        // assertTrue makes sure the motion model file existed before it is deleted.
        assertTrue(new File(context.getFilesDir(), "hmdData/hvn_models_motion.dat").delete());
        Field field = Class.forName("com.qualevik.stubs.ShadowTrackerWrapper").getDeclaredField("faces");
        field.setAccessible(true);
        // The shadow tracker keeps its tracked faces in a static map, read by reflection. Its keys
        // before and after show whether the detection left a face held.
        Map<?, ?> faces = (Map<?, ?>) field.get(null);
        Set<Object> before = new HashSet<>(faces.keySet());

        HeadMovementDetection detection = new HeadMovementDetection();
        List<Bundle> updates = new CopyOnWriteArrayList<>();
        detection.setListener(updates::add);
        detection.setConfig(HmdDefinitions.S_HMD_GROUP_CALLBACKS, 0);
        detection.initialise(context);
        detection.start(640, 480, 0, 1);
        detection.processImage(face(0));
        await(updates, 1);
        assertEquals(HmdDefinitions.StatusTypeTrackingFace, updates.get(0).getInt(HmdDefinitions.R_STATUS_TRACKER));
        // The comparison runs before stop and destroy. Even while started, the faces tracked for a
        // frame must already be released when the model is missing.
        assertEquals(before, faces.keySet());
        detection.stop();
        detection.destroy();
    }

    @Test
    public void aFaceLostAndFoundAgainIsRefound() throws Exception {
        HeadMovementDetection detection = new HeadMovementDetection();
        List<Bundle> updates = new CopyOnWriteArrayList<>();
        detection.setListener(updates::add);
        detection.initialise(context);
        detection.start(640, 480, 0, 1);
        Faces none = new Faces();
        none.width = 0;
        // A face, then no face (width 0), then the same face again, each sent only after the
        // previous update.
        byte[][] frames = {face(0), new YUV(none.draw()).getData(), face(0)};
        for (int i = 0; i < frames.length; i++) {
            detection.processImage(frames[i]);
            await(updates, i + 1);
        }
        // Losing the face sends the tracker back to finding.
        assertEquals(HmdDefinitions.StatusTypeFindingFace, updates.get(1).getInt(HmdDefinitions.R_STATUS_TRACKER));
        assertEquals(HmdDefinitions.StatusTypeReFindingFace, updates.get(2).getInt(HmdDefinitions.R_STATUS_TRACKER));
        // Refinding comes without an original image here, where S_HMD_RETURN_IMAGE was never set.
        assertNull(updates.get(2).getByteArray(HmdDefinitions.R_ORIGINAL_IMAGE));
        detection.destroy();
    }
}
