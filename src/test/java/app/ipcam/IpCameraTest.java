/*
 * Runs the IP camera source against a local MJPEG server that serves a solid red 64 by 48 frame
 * behind the admin/secret login. Each test adds the camera to a freshly started store, wraps the
 * store's first camera in the source and calls requestOpen. It then polls the source's state,
 * state flow and running flag. With the right password the source reaches Started and then
 * running, and stop brings it back to NotRunning. With a wrong password the refusal shows as a
 * toast, the state stays Starting, and stop only fires the close callback.
 */
package app.ipcam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import app.preview.LivePreview;
import app.source.IpCameraSource;
import com.bravaren.manycam.ui.activity.start.SourceState;

import host.ipcam.MjpegCameraServer;

import ipcamera.IpCameraStore;

import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * The IP camera source's state machine as app/source/IpCameraSource runs it over ApiCam and the
 * local MJPEG camera: it starts the camera on entering Starting, is Started once the camera
 * answers, and stops it from Started; a stop before that is ignored.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class IpCameraTest {
    private MjpegCameraServer camera;
    private IpCameraStore store;
    private IpCameraSource source;
    /**
     * Set by the source's close callback given in open, so a stop can be seen even when the state
     * does not change.
     */
    private final AtomicBoolean stopped = new AtomicBoolean();

    @Before
    public void startCamera() throws Exception {
        // The frame the server streams; native graphics mode makes these Bitmap calls run for
        // real.
        Bitmap image = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.RED);
        camera = new MjpegCameraServer(image, "admin", "secret");
        store = new IpCameraStore();
        ipcamera.IpCameraStoreStarter.startStore(store, org.robolectric.RuntimeEnvironment.getApplication());
    }

    @After
    public void stopCamera() throws Exception {
        camera.close();
    }

    /** Opens the source on the camera as the box path does (SourceStorage, then requestOpen). */
    private void open(String password) {
        // Uses the server's URL and the admin user, and only the password differs between the
        // tests.
        store.addCamera("Door", camera.getUrl(), "admin", password);
        // The store's first camera is the one just added, since each test starts a new store.
        source = new IpCameraSource(new sources.IpCameraSource(store.getCameras().get(0)), closed -> stopped.set(true));
        source.requestOpen();
    }

    @Test
    public void theCameraStartsOnEnteringStartingIsStartedWhenItAnswersAndStopsFromStarted() throws Exception {
        open("secret");
        LivePreview.waitFor("the camera answers", () -> source.getState() == IpCameraSource.State.Started);
        // A started IP camera shows as SelectIpCam on the state flow.
        assertEquals(SourceState.SelectIpCam, source.getStateFlow().blockingFirst());
        // Started only means the camera answered; running waits for its first picture.
        LivePreview.waitFor("the camera's first picture starts the source", source::isRunning);

        source.stop();
        // The stop completes asynchronously, so NotRunning is polled for.
        LivePreview.waitFor("ApiCam reports the stop", () -> source.getState() == IpCameraSource.State.NotRunning);
        assertEquals(SourceState.None, source.getStateFlow().blockingFirst());
    }

    @Test
    public void aWrongPasswordReachesTheErrorPathTheSourceNeverStartsAndAStopIsIgnored() throws Exception {
        // the launcher activity shows the errors the app counts
        LivePreview preview = LivePreview.start();
        // The preview is stopped in finally so that a failed check does not leave the activity
        // running.
        try {
            open("wrong");
            LivePreview.waitFor("the camera's refusal is shown", () -> ShadowToast.getTextOfLatestToast() != null);
            // The server's 401 refusal text is shown unchanged.
            assertEquals("HTTP 401 Unauthorized", ShadowToast.getTextOfLatestToast());
            assertEquals(IpCameraSource.State.Starting, source.getState());
            // There is no render target while the camera has not answered.
            assertNull(source.getRenderTarget());

            source.stop();
            // The close callback still fires, while the state checked next stays Starting.
            LivePreview.waitFor("the source has stopped", stopped::get);
            assertEquals(IpCameraSource.State.Starting, source.getState());
        } finally {
            preview.stop();
        }
    }
}
