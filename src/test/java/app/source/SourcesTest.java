package app.source;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import app.preview.LivePreview;
import app.preview.PreviewController;
import app.render2.CapturedFrame;
import devices.CameraController;
import host.mediastore.MediaStoreProvider;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import app.session.AppSettings;
import org.robolectric.util.ReflectionHelpers;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SourcesTest {
    private LivePreview preview;

    @After
    public void stop() throws Exception {
        if (preview != null) preview.stop();
    }

    @Test
    public void image() throws Exception {
        File root = Environment.getExternalStorageDirectory();
        File file = new File(root, "DCIM/Camera/blue.jpg");
        file.getParentFile().mkdirs();
        Bitmap image = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(file)) {
            image.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        MediaStoreProvider.register(root);
        preview = LivePreview.start();
        CameraController boxes = preview.field("sourceManager");
        PreviewController controller = preview.field("previewManager");
        Uri uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1");
        boxes.applyConfig(new sources.ImageSource(uri), controller.getCurrent());
        ActiveSource source = controller.getCurrent().currentSource();
        LivePreview.waitFor("ready", () -> ((TextureBaseSource) source).isReady());
        CapturedFrame frame = source.getRenderTarget();
        assertEquals(40, frame.getWidth());
        assertEquals(30, frame.getHeight());
    }

    @Test
    public void video() throws Exception {
        File root = Environment.getExternalStorageDirectory();
        File file = new File(root, "Movies/clip.mp4");
        file.getParentFile().mkdirs();
        writeMovie(file, 64, 48, 20, 20);
        MediaStoreProvider.register(root);
        preview = LivePreview.start();
        CameraController boxes = preview.field("sourceManager");
        PreviewController controller = preview.field("previewManager");
        AppSettings settings = preview.field("callSession");
        settings.setAutoPlay(true);
        Uri uri = Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "1");
        boxes.applyConfig(new sources.MovieSource(uri), controller.getCurrent());
        VideoSource2 source = (VideoSource2) controller.getCurrent().currentSource();
        LivePreview.waitFor("ready", source::isReady);
        CapturedFrame frame = source.getRenderTarget();
        assertEquals(64, frame.getWidth());
        long t = frame.getTimestamp();
        LivePreview.waitFor("plays", () -> source.getRenderTarget().getTimestamp() != t);
        System.out.println("active " + source.isActive2());
        LivePreview.waitFor("stops at end", source::isActive2);
    }

    @Test
    public void ipCamera() throws Exception {
        Bitmap image = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.RED);
        try (host.ipcam.MjpegCameraServer camera = new host.ipcam.MjpegCameraServer(image, "admin", "secret")) {
            preview = LivePreview.start();
            CameraController boxes = preview.field("sourceManager");
            PreviewController controller = preview.field("previewManager");
            ipcamera.IpCameraStore store = preview.field("contactProvider");
            store.addCamera("Door", camera.getUrl(), "admin", "secret");
            boxes.applyConfig(new sources.IpCameraSource(store.getCameras().get(0)), controller.getCurrent());
            IpCameraSource source = (IpCameraSource) controller.getCurrent().currentSource();
            LivePreview.waitFor("ready", () -> source.getRenderTarget() != null);
            assertEquals(64, source.getRenderTarget().getWidth());
            assertEquals(IpCameraSource.State.Started, source.getState());
            LivePreview.waitFor("thumb", () -> store.getCameras().get(0).hasThumbnail());
            boxes.setOptions(controller.getCurrent());
            LivePreview.waitFor("stopped", () -> source.getState() == IpCameraSource.State.NotRunning);
        }
    }

    /** A tiny MP4 file: one video track of the given number of frames, a few bytes each. */
    private static void writeMovie(File file, int width, int height, int frames, int fps) throws IOException {
        int delta = 1000 / fps, duration = frames * delta;
        byte[] ftyp = box("ftyp", "isom", 512, "isom", "avc1");
        ByteArrayOutputStream samples = new ByteArrayOutputStream();
        for (int i = 0; i < frames; i++) samples.write(new byte[] {0, 0, 0, 1, 0x65, (byte) i});
        int[] sizes = new int[frames + 3];
        sizes[2] = frames;
        for (int i = 0; i < frames; i++) sizes[i + 3] = 6;
        // frame count 1, an empty compressor name, depth 24, pre-defined -1
        byte[] entryEnd = new byte[38];
        entryEnd[1] = 1;
        entryEnd[35] = 0x18;
        entryEnd[36] = entryEnd[37] = -1;
        int[] identity = {0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000};
        byte[] moov = box("moov",
                box("mvhd", 0, 0, 0, 1000, duration, 0x10000, 0x01000000, 0, 0, identity, new int[6], 2),
                box("trak",
                        box("tkhd", 3, 0, 0, 1, 0, duration, 0, 0, 0, 0, identity, width << 16, height << 16),
                        box("mdia",
                                box("mdhd", 0, 0, 0, 1000, duration, 0x55c40000),
                                box("hdlr", 0, 0, "vide", 0, 0, 0, 0),
                                box("minf",
                                        box("vmhd", 1, 0, 0),
                                        box("dinf", box("dref", 0, 1, box("url ", 1))),
                                        box("stbl",
                                                box("stsd", 0, 1, box("avc1", 0, 1, 0, 0, 0, 0, (width << 16) | height,
                                                        0x480000, 0x480000, 0, entryEnd)),
                                                box("stts", 0, 1, frames, delta),
                                                box("stsc", 0, 1, 1, frames, 1),
                                                box("stsz", sizes),
                                                box("stco", 0, 1, ftyp.length + 8))))));
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(ftyp);
            out.write(box("mdat", samples.toByteArray()));
            out.write(moov);
        }
    }

    /** A box of the given type holding 32-bit numbers, four-letter codes, number arrays and boxes. */
    private static byte[] box(String type, Object... fields) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(0);
        out.write(type.getBytes(StandardCharsets.US_ASCII));
        for (Object field : fields) {
            if (field instanceof Integer) out.writeInt((Integer) field);
            else if (field instanceof String) out.write(((String) field).getBytes(StandardCharsets.US_ASCII));
            else if (field instanceof int[]) for (int value : (int[]) field) out.writeInt(value);
            else out.write((byte[]) field);
        }
        byte[] result = bytes.toByteArray();
        result[0] = (byte) (result.length >>> 24);
        result[1] = (byte) (result.length >>> 16);
        result[2] = (byte) (result.length >>> 8);
        result[3] = (byte) result.length;
        return result;
    }
}
