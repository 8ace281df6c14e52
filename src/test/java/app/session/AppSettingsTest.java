/*
 * Checks AppSettings over a SharedPreferences file named "settings". Values set on one instance
 * are read back by a new instance over the same preferences, except the video mode. Empty
 * preferences give the defaults, and one of those depends on the device's manufacturer.
 */
package app.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.robolectric.RuntimeEnvironment;

import app.media.Size2;

import com.bravaren.manycam.CallMode;

import io.reactivex.observers.TestObserver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class AppSettingsTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Robolectric gives each test a fresh application, so the second test starts with empty
     * preferences.
     */
    private final SharedPreferences prefs = context.getSharedPreferences("settings", 0);

    @Test
    public void storedValuesReloadButVideoModeStaysInMemory() {
        AppSettings settings = new AppSettings(context, prefs);
        // Subscribed before the setters, so it sees the initial false and then the true set below.
        TestObserver<Boolean> loop = settings.getLoopMovieChanges().test();
        settings.setOutputResolution(new Size2(1920, 1080));
        settings.setLoopMovie(true);
        settings.setAutoPlay(false);
        settings.markVideoCallsNoticeShown();
        settings.setVideoMode(CallMode.CallOutputInLive);
        loop.assertValues(false, true);

        // A new instance over the same preferences sees only what was stored; the video mode falls
        // back to Standard.
        AppSettings reloaded = new AppSettings(context, prefs);
        assertEquals("1920x1080", reloaded.getOutputResolution().toString());
        assertTrue(reloaded.isLoopMovie());
        assertFalse(reloaded.isAutoPlay());
        assertTrue(reloaded.isVideoCallsNoticeShown());
        assertEquals(CallMode.Standard, reloaded.getVideoMode());
    }

    @Test
    public void emptyPreferencesGiveDefaultsAndHwAccelerationFollowsManufacturer() {
        ShadowBuild.setManufacturer("SAMSUNG");
        AppSettings settings = new AppSettings(context, prefs);
        assertEquals(ResolutionPresets.DEFAULT_SIZE.toString(), settings.getOutputResolution().toString());
        assertTrue(settings.isAutoPlay());
        assertTrue(settings.isRequireConfirmRequests());
        assertTrue(settings.isUseH264HwAcceleration());

        // A new AppSettings is built after the manufacturer changes, and the hardware acceleration
        // flag is checked on that new instance.
        ShadowBuild.setManufacturer("Google");
        assertFalse(new AppSettings(context, prefs).isUseH264HwAcceleration());
    }
}
