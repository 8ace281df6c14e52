package app.ipcam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.bravaren.manycam.lnative.ipcamera.ApiCam;

import host.ipcam.MjpegCameraServer;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import actions.StateAction;
import media.MediaDataListener;
import statemachine.StateMachine;
import statemachine.StateMachineBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * An IP camera as app/source/IpCameraSource drives it: its state machine starts and stops
 * ApiCam, whose callbacks (under the names IpCameraSource's listener gets them) fire the machine's
 * triggers and hand the 'jpeg' stream to JpegStreamParser. The camera is the local MJPEG server.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class IpCameraTest {
    private static final int FOURCC_JPEG = 1734701162;

    private enum State { NotRunning, Stopped, Starting, Started, Stopping }

    private enum Trigger { onStart, onStarted, onStop, onStopped }

    private MjpegCameraServer camera;
    private StateMachine<State, Trigger> machine;
    private final BlockingQueue<Bitmap> frames = new LinkedBlockingQueue<>();
    private final BlockingQueue<String> failures = new LinkedBlockingQueue<>();

    @Before
    public void startCamera() throws Exception {
        Bitmap image = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.RED);
        camera = new MjpegCameraServer(image, "admin", "secret");
    }

    @After
    public void stopCamera() throws Exception {
        camera.close();
    }

    @Test
    public void framesFromTheCameraFlowWhileTheStateMachineStartsAndStopsIt() throws Exception {
        ApiCam apiCam = new ApiCam(camera.getUrl(), "admin", "secret", new Listener());
        machine = new StateMachine<>(State.Stopped, ipCameraStates(apiCam::start, apiCam::stop));

        fire(Trigger.onStart);
        Bitmap frame = frames.poll(10, TimeUnit.SECONDS);
        assertNotNull("a frame from the camera", frame);
        assertEquals(64, frame.getWidth());
        assertEquals(48, frame.getHeight());
        assertEquals(255, Color.red(frame.getPixel(32, 24)), 8);
        assertEquals(State.Started, machine.currentState());

        fire(Trigger.onStop);
        for (int i = 0; i < 100 && machine.currentState() != State.NotRunning; i++) Thread.sleep(50);
        assertEquals(State.NotRunning, machine.currentState());
        assertTrue(failures.toString(), failures.isEmpty());
    }

    @Test
    public void aWrongPasswordReachesTheErrorPathAndNoFrames() throws Exception {
        ApiCam apiCam = new ApiCam(camera.getUrl(), "admin", "wrong", new Listener());
        machine = new StateMachine<>(State.Stopped, ipCameraStates(apiCam::start, apiCam::stop));

        fire(Trigger.onStart);
        String failure = failures.poll(10, TimeUnit.SECONDS);
        assertNotNull(failure);
        assertTrue(failure, failure.contains("401"));
        assertTrue(frames.isEmpty());
        assertEquals(State.Starting, machine.currentState());
    }

    @Test
    public void stopIsIgnoredUntilStartedAndAStoppedCameraRefusesToStartAgain() {
        StringBuilder calls = new StringBuilder();
        machine = new StateMachine<>(State.Stopped, ipCameraStates(() -> calls.append("start "), () -> calls.append("stop ")));

        fire(Trigger.onStop);
        fire(Trigger.onStart);
        fire(Trigger.onStop);
        assertEquals(State.Starting, machine.currentState());
        fire(Trigger.onStarted);
        fire(Trigger.onStop);
        fire(Trigger.onStopped);
        assertEquals(State.NotRunning, machine.currentState());
        assertEquals("start stop ", calls.toString());

        assertTrue(machine.canFire(Trigger.onStop));
        assertFalse(machine.canFire(Trigger.onStart));
        try {
            machine.fire(Trigger.onStart);
            fail("a stopped camera started again");
        } catch (IllegalStateException expected) {
            assertEquals(State.NotRunning, machine.currentState());
        }
    }

    /** The states and transitions app/source/IpCameraSource builds. */
    private static StateMachineBuilder<State, Trigger> ipCameraStates(StateAction start, StateAction stop) {
        StateMachineBuilder<State, Trigger> builder = new StateMachineBuilder<>();
        builder.state(State.NotRunning).ignore(Trigger.onStop);
        builder.state(State.Stopped).superState(State.NotRunning).transitionTo(Trigger.onStart, State.Starting).withAction(() -> { });
        builder.state(State.Starting).superState(State.NotRunning).transitionTo(Trigger.onStarted, State.Started).withAction(start);
        builder.state(State.Started).transitionTo(Trigger.onStop, State.Stopping).withAction(() -> { });
        builder.state(State.Stopping).superState(State.NotRunning).transitionTo(Trigger.onStopped, State.NotRunning).withAction(stop);
        return builder;
    }

    private void fire(Trigger trigger) {
        synchronized (machine) {
            machine.fire(trigger);
        }
    }

    /** Receives ApiCam's callbacks under the names IpCameraSource's listener gets them. */
    private class Listener implements MediaDataListener {
        private final JpegStreamParser parser = new JpegStreamParser(
                (frame, length) -> frames.add(BitmapFactory.decodeByteArray(frame, 0, length)));

        @Override public void onStart() {}

        @Override public void onFailure(int code, String message) {
            failures.add(message);
        }

        @Override public void onStop() {
            fire(Trigger.onStarted);
        }

        @Override public void onReady() {
            fire(Trigger.onStopped);
        }

        @Override public void onEncodedVideo(byte[] data, int size, long ts, int codecId) {
            failures.add("audio from an MJPEG camera");
        }

        @Override public void onEncodedAudio(byte[] data, int size, long ts, int codecId) {
            if (codecId != FOURCC_JPEG) failures.add("codec " + codecId);
            parser.feed(data, size);
        }
    }
}
