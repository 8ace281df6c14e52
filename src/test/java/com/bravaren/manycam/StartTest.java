/*
 * Starts whichever activity the manifest names as launcher, with its launch intent as the system
 * would, after checking that the application object is the app's own class. It waits for the back
 * camera, checks two content containers in the window, then draws the decor view into a bitmap and
 * writes it as a PNG, printing the classes started and where the file went.
 */
package com.bravaren.manycam;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.camera2.CameraMetadata;
import android.os.Environment;
import android.view.View;

import host.mediastore.MediaStoreProvider;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import app.preview.LivePreview;
import app.webapi.WebApiHost;

/**
 * The start: the manifest's launcher activity comes up after the application's onCreate, as on a
 * device, with the web API stand-in running, with Robolectric's camera service holding a back and
 * a front camera, and its preview running until the back camera is open. Writes target/screen.png
 * of its window (the README's start command runs this test); the GL preview draws blank under
 * Robolectric.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {
    /** The app's web API and socket server (stand-in), where the string resources point. */
    @Rule public WebApiHost webApiHost = new WebApiHost();

    @Test
    public void launcherActivityComesUpInjectedWithItsLayout() throws Exception {
        // The media provider is registered on external storage before any activity starts, so
        // queries made during startup find it.
        MediaStoreProvider.register(Environment.getExternalStorageDirectory());
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof ManyCamApplication);

        // The launcher is looked up from the package manager instead of being named, so the test
        // follows whatever the manifest declares; a null intent fails the next assertion.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertNotNull("the manifest names a launcher activity", launch);
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // The cameras must exist before the activity is built, since the preview opens the back
        // one as it starts.
        LivePreview.addCameras();
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        LivePreview preview = LivePreview.attach(activity);
        LivePreview.waitFor("the back camera opens for the preview", () -> LivePreview.isOpen(CameraMetadata.LENS_FACING_BACK));

        View root = activity.getWindow().getDecorView();
        assertNotNull(root.findViewById(R.id.activity_start_main_content_view));
        assertNotNull(root.findViewById(R.id.child_fragment_container));

        // The bitmap takes the decor view's size after setup has laid it out; PNG is lossless, so
        // the quality argument of 100 has no effect.
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Started " + app.getClass().getName() + " and " + launcher.getName()
                + "; screenshot: " + png.getAbsolutePath());
        preview.stop();
    }
}
