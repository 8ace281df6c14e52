/*
 * Checks that EffectRegistry.load passes over unusable archives in the external effects folder and
 * its subfolders and keeps only the shipped effects: one Gray filter, one Wave distortion and one
 * object effect under Shapes. The folder gets a .mcme file that is not a zip. One level down it
 * gets a .mcv zip whose only entry is src.code. Loading twice checks that the second load adds no
 * duplicates.
 */
package app.effect;

import static org.junit.Assert.assertEquals;

import android.content.Context;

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
    public void badArchivesInTheEffectsFolderLeaveTheShippedEffects() throws Exception {
        File folder = context.getExternalFilesDir("effects");
        // Plain text under an archive extension, so reading it as a zip fails.
        Files.write(new File(folder, "corrupt.mcme").toPath(), "not a zip".getBytes());
        File nested = new File(folder, "more");
        nested.mkdirs();
        // A real zip one folder down, so the search must go below the top level, holding src.code
        // as its only entry.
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

    /**
     * Fails unless the list holds exactly one item, which catches both a dropped shipped effect
     * and a duplicate from the second load.
     */
    private static <T> T single(List<T> list) {
        assertEquals(1, list.size());
        return list.get(0);
    }
}
