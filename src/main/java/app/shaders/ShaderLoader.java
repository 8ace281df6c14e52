/*
 * Builds a ShaderEffectDescriptor from an effect archive read through ZipEffectReader. load parses
 * info.json for the name, category, optional type, disabled flag, fields and textures, and reads
 * the shader source from src.code. It decodes each listed texture and preview.png into bitmaps and
 * hands everything to ShaderEffectBuilder. A missing name or category throws JSONException, and
 * errors from readEntry propagate out of load.
 */
package app.shaders;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import app.effect.ThumbnailHolder;
import app.effect.ZipEffectReader;

import java.io.IOException;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShaderLoader {
    private static ShaderParam[] parseParams(JSONArray array) {
        // A missing fields key yields an empty array, not null.
        if (array == null) return new ShaderParam[0];

        ShaderParam[] ret = new ShaderParam[array.length()];

        for (int i = 0; i < array.length(); i++) {
            try {
                // An entry with an unsupported type such as int, or with a missing key, throws
                // from ShaderParam and the exception is swallowed here.
                ret[i] = new ShaderParam(array.getJSONObject(i));
            } catch (Exception ex) {
                // invalid entries stay null
            }
        }

        return ret;
    }

    private static HashMap<String, ThumbnailHolder> loadTextures(
            ZipEffectReader reader,
            JSONArray textures
    ) throws IOException, JSONException {
        // Missing and empty arrays both give an empty map, so the descriptor receives a non-null
        // textures map.
        if (textures == null) return new HashMap<>();
        if (textures.length() == 0) return new HashMap<>();

        HashMap<String, ThumbnailHolder> set = new HashMap<>();

        for (int i = 0; i < textures.length(); i++) {
            JSONObject entry = textures.getJSONObject(i);

            // Both keys are required; a missing one throws JSONException and aborts the whole
            // load.
            String file_name = entry.getString("file");
            String param_name = entry.getString("name");

            byte[] data = reader.readEntry(file_name);

            // An undecodable file gives a holder with a null bitmap rather than an error.
            ThumbnailHolder h = new ThumbnailHolder(
                    BitmapFactory.decodeByteArray(data, 0, data.length),
                    param_name
            );

            // Keyed by parameter name, so a repeated name keeps the last entry.
            set.put(param_name, h);
        }

        return set;
    }

    private static Bitmap loadBitmap(ZipEffectReader reader, String filePath) throws IOException {
        byte[] data = reader.readEntry(filePath);
        return BitmapFactory.decodeByteArray(data, 0, data.length);
    }

    public boolean isShaderType(String typeString) {
        // The comparison ignores case, so Shader and SHADER also match, and null gives false.
        return "shader".equalsIgnoreCase(typeString);
    }

    public ShaderEffectDescriptor load(ZipEffectReader reader) throws IOException, JSONException {
        String source;

        byte[] data = reader.readEntry("info.json");
        // Bytes are decoded with the platform default charset.
        JSONObject root = new JSONObject(new String(data));

        String name = root.getString("name");
        String category = root.getString("category");
        // The type defaults to shader when the key is absent.
        String stringType = root.optString("type", "shader");
        // The disabled flag is inverted, so a missing flag leaves the effect enabled.
        boolean enabled = !root.optBoolean("disabled", false);

        source = new String(reader.readEntry("src.code"));

        ShaderParam[] params = parseParams(root.optJSONArray("fields"));

        HashMap<String, ThumbnailHolder> textures = loadTextures(reader, root.optJSONArray("textures"));
        Bitmap preview = loadBitmap(reader, "preview.png");


        return new ShaderEffectBuilder()
                .setName(name)
                .setCategory(category)
                .setType(stringType)

                .setParams(params)
                .setPreview(preview)
                .setSource(source)
                .setTextures(textures)
                .setEnabled(enabled)

                .build();
    }
}
