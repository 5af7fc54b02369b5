/*
 * Runs the face plug-in inside a Robolectric test through a PluginHost that is started before each
 * test and stopped after it. Each test sends text commands with host.run. It feeds drawn face
 * bitmaps in with host.frame and compares the answer lines, which hold a call number, the command
 * name, OK or ERROR, a flag and a code or payload. Layout dumps and the CameraView children of
 * host.layout show which views each init_camera places and removes.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.os.Bundle;

import com.qualevik.sdk.face.CameraView;
import com.qualevik.sdk.face.YUV;

import example.PluginHost;
import faces.Faces;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * The face plug-in's jobs, through the plug-in as the example host starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class FacePluginTest {

    /**
     * A fresh host is made for every test instance, so the call numbers in the answers begin again
     * in each test.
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

    /**
     * A default Faces draws one plain face. Tests change single fields on their own copy to get a
     * missing, dark, moved or closed-eye face.
     */
    private static Faces face() {
        return new Faces();
    }

    @Test
    public void enrollPlacesTheViewsAndAnswersEachFrame() throws Exception {
        // The init_camera list carries the view size, the two margins, a gravity (-1 here, so
        // margins are used) and a last argument. That argument is 0, 1, 2 or 3 across the enroll
        // or photo, blink, shake and nod tests.
        String layout = host.run("device camera granted", "Face init_camera [320,240,10,20,-1,0]", "layout");
        assertTrue(layout, layout.contains("layout CameraView 320x240 margins 10,20\nlayout ImageView 320x240 margins 10,20"));
        // The leading 1 ties every per-frame answer to the first Face call, the init_camera above,
        // and not to the frame.
        assertEquals("1 init_camera OK true 2001", host.frame(face().draw()));
        Faces none = face();
        none.width = 0;
        // A zero-width face gives no face at all, so the same call answers ERROR with a code of
        // its own.
        assertEquals("1 init_camera ERROR true 4001", host.frame(none.draw()));
        Faces dark = face();
        dark.face = 0xff121212;
        dark.background = 0xff000000;
        dark.eye = 0xff000000;
        // One dark frame can bring two answers, one per line: an ERROR with a quality code and
        // then the same OK as a plain face.
        assertEquals("1 init_camera ERROR true 4103\n1 init_camera OK true 2001", host.frame(dark.draw()));
    }

    @Test
    public void blinkSendsTheBestRecentFrameAndShowsIt() throws Exception {
        // Gravity 17 is Gravity.CENTER, and the layout below shows it in place of margins.
        host.run("device camera granted", "Face init_camera [320,240,0,0,17,1]");
        // An open-eyed face alone is not enough for this job and answers ERROR. Only after a
        // closed-eye frame (eyeHeight 1) does a plain frame answer OK with a parenthesised
        // payload.
        assertEquals("1 init_camera ERROR true 2101", host.frame(face().draw()));
        Faces closed = face();
        closed.eyeHeight = 1;
        assertEquals("1 init_camera ERROR true 4111", host.frame(closed.draw()));
        assertTrue(host.frame(face().draw()).startsWith("1 init_camera OK true ("));
        // Two ImageViews are expected here, where the enroll layout had a CameraView and an
        // ImageView.
        assertTrue(host.run("layout").contains("layout ImageView 320x240 gravity 17\nlayout ImageView 320x240 gravity 17"));
    }

    /**
     * Moves the face across (or up and down) and back, the frames close together and each once the
     * head movement detection has answered the last, then shows it the face again; answers what the
     * frames sent.
     */
    private String move(boolean across, int... moves) throws Exception {
        // The per-update list comes from the head movement detection inside the plug-in's face
        // analyzer. That lets each frame wait for the previous frame's update.
        List<Bundle> updates = HeadMovementTest.watch(((BaseFacePlugin) host.plugin("Face")).mDaonFaceSDK);
        byte[][] frames = new byte[moves.length][];
        // All frames are turned into YUV bytes before any is sent, so drawing does not widen the
        // gap between frames.
        for (int i = 0; i < moves.length; i++) {
            Faces moved = face();
            moved.dx = across ? moves[i] : 0;
            moved.dy = across ? 0 : moves[i];
            frames[i] = new YUV(moved.draw()).getData();
        }
        String answers = "";
        for (int i = 0; i < frames.length; i++) {
            answers += host.frame(frames[i]) + "\n";
            // Waits for update i+1 after frame i, so no frame reaches the detection before it has
            // answered the one before.
            HeadMovementTest.await(updates, i + 1);
        }
        // The closing plain face is the frame whose answer can carry the result once the movement
        // is complete.
        return answers + host.frame(face().draw());
    }

    @Test
    public void shakeAndNodSendTheFrame() throws Exception {
        host.run("device camera granted", "Face init_camera [320,240,0,0,17,2]");
        // dx runs 0, -100, 0, 100, 0: the face goes left, back, right and back.
        String shaken = move(true, 0, -100, 0, 100, 0);
        assertTrue(shaken, shaken.startsWith("1 init_camera ERROR true 2104\n") && shaken.contains("1 init_camera OK true ("));
        // Without a device line, this second init_camera is Face call 2, which is why the nod
        // answers below begin with 2.
        host.run("Face init_camera [320,240,0,0,17,3]");
        // dy uses ±60 in place of the ±100 used across.
        String nodded = move(false, 0, -60, 0, 60, 0);
        assertTrue(nodded, nodded.startsWith("2 init_camera ERROR true 2105\n") && nodded.contains("2 init_camera OK true ("));
    }

    @Test
    public void takePhotoSendsTheLastFaceThenRetakeRestarts() throws Exception {
        host.run("device camera granted", "Face init_camera [320,240,0,0,17,0]");
        Faces none = face();
        none.width = 0;
        // This frame has no face, so the take_photo that follows has nothing to send.
        host.frame(none.draw());
        assertEquals("2 take_photo ERROR false 4006\n", host.run("Face take_photo []"));
        assertEquals("3 retake_photo OK false 2003\n", host.run("Face retake_photo []"));
        host.frame(face().draw());
        // After a plain face frame, take_photo answers OK with a parenthesised payload.
        assertTrue(host.run("Face take_photo []").startsWith("4 take_photo OK false ("));
        // A second take_photo with no new frame in between answers a bare code, not a payload.
        assertEquals("5 take_photo OK false 2003\n", host.run("Face take_photo []"));
    }

    @Test
    public void overlayShowsAndHides() throws Exception {
        // Sent before any init_camera, set_overlay fails, and it is Face call 1.
        assertEquals("1 set_overlay ERROR false 4004\n", host.run("Face set_overlay [false]"));
        host.run("device camera granted", "Face init_camera [320,240,0,0,17,0]");
        // Call 2 is the init_camera, so the three overlay calls are 3 to 5. Showing and hiding
        // answer different codes.
        assertEquals("3 set_overlay OK false 2004\n4 set_overlay OK false 2002\n5 set_overlay OK false 2004\n",
                host.run("Face set_overlay [true]", "Face set_overlay [false]", "Face set_overlay [true]"));
    }

    @Test
    public void thresholdsAnswerAndTakeEffect() throws Exception {
        host.run("device camera granted", "Face init_camera [320,240,0,0,17,0]");
        assertEquals("2 set_quality_threshold OK false 2004\n", host.run("Face set_quality_threshold [0.99]"));
        // With the quality threshold at 0.99, an ordinary face first answers ERROR and then OK,
        // the same two-line pattern as the dark face.
        assertEquals("1 init_camera ERROR true 4100\n1 init_camera OK true 2001", host.frame(face().draw()));
        assertEquals("3 set_blink_threshold OK false 2004\n4 set_hmd_threshold OK false 2004\n",
                host.run("Face set_blink_threshold [0.3]", "Face set_hmd_threshold [0.99]"));
    }

    @Test
    public void aNewInitReplacesTheViewsAndDestroyStopsTheCamera() throws Exception {
        host.run("device camera granted", "Face init_camera [320,240,0,0,17,0]");
        // Child 0 of the host layout is its WebView, so child 1 is the CameraView this init
        // placed.
        CameraView first = (CameraView) host.layout.getChildAt(1);
        host.run("Face init_camera [320,240,10,20,-1,0]");
        // A second init_camera stops the earlier camera and removes the earlier views. The layout
        // keeps only one CameraView and ImageView pair.
        assertTrue(first.isStopped());
        assertEquals("layout WebView -1x-1 margins 0,0\nlayout CameraView 320x240 margins 10,20\nlayout ImageView 320x240 margins 10,20\n",
                host.run("layout"));
        CameraView second = (CameraView) host.layout.getChildAt(1);
        assertEquals("3 destroy_camera OK false 2002\n", host.run("Face destroy_camera []"));
        assertTrue(second.isStopped());
        // destroy_camera stops the camera and takes both views away, leaving only the WebView.
        assertEquals("layout WebView -1x-1 margins 0,0\n", host.run("layout"));
    }

    @Test
    public void cameraPermissionIsAskedAndDenialAnswered() throws Exception {
        // With the camera denied on the device, init_camera answers nothing yet and only asks for
        // the permission.
        assertEquals("asks android.permission.CAMERA\n", host.run("device camera denied", "Face init_camera [320,240,0,0,17,0]"));
        // The refusal is answered on the pending init_camera call 1 as an ERROR.
        assertEquals("1 init_camera ERROR true 4005\n", host.run("deny android.permission.CAMERA"));
        assertEquals("asks android.permission.CAMERA\n", host.run("Face init_camera [320,240,0,0,17,0]"));
        host.run("grant android.permission.CAMERA");
        // After the grant, frames are answered on call 2, the init_camera that asked again.
        assertEquals("2 init_camera OK true 2001", host.frame(face().draw()));
    }
}
