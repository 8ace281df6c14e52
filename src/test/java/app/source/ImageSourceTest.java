/*
 * Checks that an image source whose media store row outlives its file reports one error and never
 * produces a frame. The test writes a small JPEG, registers the storage root with the media store
 * provider and then deletes the file. It opens an ImageSource on that row and waits until the
 * source counts as started. It then reads the error count from the main view model's error handler
 * and checks the source is neither ready nor holding a render target.
 */
package app.source;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import app.media.ErrorHandler;
import app.preview.LivePreview;
import app.topbar.MainViewModel;
import host.mediastore.MediaStoreProvider;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
/**
 * The image source's error path: a picture the media store lists but whose file is gone.
 */
public class ImageSourceTest {

    @Test
    public void anImageWhoseFileIsGoneShowsTheOpenErrorAndNeverBecomesReady() throws Exception {
        File root = Environment.getExternalStorageDirectory();
        File file = new File(root, "DCIM/Camera/gone.jpg");
        LivePreview.writeJpeg(file, 8, 8, Color.GREEN);
        MediaStoreProvider.register(root);
        // The delete comes after registering on purpose: the row stays listed while the file
        // behind it no longer exists.
        file.delete();

        // Row id 1 is the one this test expects for the single picture registered above.
        Uri uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1");
        // The close callback does nothing, so the test judges only by the source's own state and
        // the error count.
        ImageSource source = new ImageSource(new sources.ImageSource(uri), closed -> { });
        // The app's one error sink, which the main screen's view model observes.
        ErrorHandler errors = new MainViewModel().getErrorHandler();
        source.requestOpen();
        LivePreview.waitFor("the source is opened", source::isStarted);

        // Exactly one: an error reported twice fails this as surely as none.
        assertEquals(1, (int) errors.observeErrorCount().blockingFirst());
        assertFalse(source.isReady());
        assertNull(source.getRenderTarget());
    }
}
