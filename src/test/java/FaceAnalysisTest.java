/*
 * Starts a host with camera permission and an init_camera call, then feeds it drawn face frames
 * and checks the one-line answer each frame gets.
 */
import static org.junit.Assert.assertEquals;

import example.PluginHost;
import faces.Faces;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * FaceAnalysisHandler's rules as BaseFacePlugin joins it, on frames the test draws: each poor
 * face gives the first reason that getReason finds, and the device's position counts first.
 */
@RunWith(RobolectricTestRunner.class)
public class FaceAnalysisTest {

    private final PluginHost host = new PluginHost();

    @Before
    public void start() throws Exception {
        host.start();
        // In FaceParameters' order, the arguments are width 320, height 240, margins 0 and 0,
        // gravity 17 and role 1, which is VERIFY_BLINK; every frame answer carries init_camera's
        // call number 1.
        host.run("device camera granted", "Face init_camera [320,240,0,0,17,1]");
    }

    @After
    public void stop() {
        host.stop();
    }

    @Test
    public void poorFacesGiveTheirReasons() throws Exception {
        Faces sideLit = new Faces();
        sideLit.rightFace = 0xff5a4b3c;
        // Each face differs from the default in one feature, so each code belongs to that feature:
        // uneven light 4102, tilt 4104, small face 4105 and blur 4107.
        assertEquals("1 init_camera ERROR true 4102", host.frame(sideLit.draw()));
        Faces tilted = new Faces();
        tilted.tilt = 20;
        assertEquals("1 init_camera ERROR true 4104", host.frame(tilted.draw()));
        Faces small = new Faces();
        small.width = 60;
        small.height = 80;
        small.eyeGap = 25;
        small.eyeWidth = 6;
        small.eyeHeight = 6;
        assertEquals("1 init_camera ERROR true 4105", host.frame(small.draw()));
        Faces blurred = new Faces();
        blurred.soft = 15;
        assertEquals("1 init_camera ERROR true 4107", host.frame(blurred.draw()));
    }

    @Test
    public void aDeviceLyingFlatIsNotUpright() throws Exception {
        // With gravity straight through the screen (z 9.8) the device is not upright, and that
        // takes precedence over the face, giving 4101.
        host.run("tilt 0 0 9.8");
        assertEquals("1 init_camera ERROR true 4101", host.frame(new Faces().draw()));
        // With y at 9.8, above |z| at 0.5, the device counts as upright, and the default face
        // answers 2101.
        host.run("tilt 0 9.8 0.5");
        assertEquals("1 init_camera ERROR true 2101", host.frame(new Faces().draw()));
    }
}
