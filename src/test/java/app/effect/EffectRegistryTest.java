package app.effect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import app.media.OrientedRect;
import app.media.Size2;
import app.screen.Orientation;
import app.shaders.ShaderEffect;
import app.shaders.ShaderEffectDescriptor;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EffectRegistryTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void shippedEffectsAreListedByKindWithTheirShadersAndImages() throws Exception {
        EffectRegistry registry = new EffectRegistry(); // the graph hands it the application's context
        registry.load();

        ShaderEffectDescriptor filter = single(registry.getShaders("Filters"));
        ShaderEffectDescriptor distortion = single(registry.getShaders("Distortions"));
        assertEquals("Gray", filter.getName());
        assertEquals("Wave", distortion.getName());
        assertEquals(64, filter.getPreview().getWidth());
        assertEquals(64, distortion.getPreview().getWidth());
        ShaderEffect gray = filter.build();
        assertTrue(gray.getShaderBody().contains("uniform float u_amount;"));
        assertTrue(gray.getTextures().isEmpty());
        assertTrue(distortion.build().getShaderBody().contains("_u_time"));

        ObjectEffect object = single(registry.getObjectEffects());
        assertEquals("Shapes", object.getSubcategory());
        assertEquals(64, object.getThumbnail().getHeight());
        assertEquals(128, object.getTexture().getWidth());
        // properties.json: position 0.05, size 0.25 of a square overlay on the canvas's shorter side
        OrientedRect place = object.layout(new Size2(1000, 800), Orientation.LANDSCAPE);
        assertEquals(40f, place.left, 0.01f);
        assertEquals(240f, place.bottom, 0.01f);
    }

    @Test
    public void badArchivesInTheEffectsFolderLeaveTheShippedEffects() throws Exception {
        File folder = context.getExternalFilesDir("effects");
        Files.write(new File(folder, "corrupt.mcme").toPath(), "not a zip".getBytes());
        File nested = new File(folder, "more");
        nested.mkdirs();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(nested, "no_info.mcv")))) {
            zip.putNextEntry(new ZipEntry("src.code"));
            zip.write("void main() {}".getBytes());
        }
        EffectRegistry registry = new EffectRegistry();
        registry.load();
        registry.load(); // loaded once: a second call adds nothing

        assertEquals("Gray", single(registry.getShaders("Filters")).getName());
        assertEquals("Wave", single(registry.getShaders("Distortions")).getName());
        assertEquals("Shapes", single(registry.getObjectEffects()).getSubcategory());
    }

    private static <T> T single(List<T> list) {
        assertEquals(1, list.size());
        return list.get(0);
    }
}
