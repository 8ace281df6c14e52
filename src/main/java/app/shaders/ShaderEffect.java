/*
 * Holds one runnable shader effect: its name, source text, parameter list, optional texture
 * bitmaps and a lazily created renderer. The constructor turns each ThumbnailHolder into its
 * Bitmap and stores them in a LinkedHashMap in the source map's iteration order. applyUniforms
 * writes an elapsed-time uniform and then each float parameter into the given shader program. The
 * renderer is built from this object on the first getRenderer call and shared after that; release
 * frees it only if one was made.
 */
package app.shaders;

import android.graphics.Bitmap;
import android.opengl.GLES20;

import app.effect.ThumbnailHolder;
import app.gl.ShaderProgram;
import app.logging.LoggerFacade;
import app.render.ShaderEffectRenderer;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public final class ShaderEffect {
    /**
     * Captured at construction so the _u_time value counts from zero for each new effect.
     */
    private final long startTimeMillis = System.currentTimeMillis();
    private final ShaderParam[] fields;
    private final String name;
    private final String source;
    /**
     * Stays null when the constructor receives no textures map.
     */
    private Map<String, Bitmap> textures = null;
    private ShaderEffectRenderer renderer = null;

    public ShaderEffect(String name, ShaderParam[] fields, String source, HashMap<String, ThumbnailHolder> textures) {
        this.name = name;
        this.fields = fields;
        this.source = source;

        if (textures != null) {

            this.textures = new LinkedHashMap<>();
            try {
                for (Map.Entry<String, ThumbnailHolder> e : textures.entrySet()) {
                    // If any getBitmap call throws, the loop stops and the map keeps only the
                    // entries added before it; the error is logged, not rethrown.
                    this.textures.put(e.getKey(), e.getValue().getBitmap());
                }
            } catch (Exception err) {
                LoggerFacade.error("ShaderEffect", "Error during bitmaps processing");
            }
        }
    }

    public ShaderEffectRenderer getRenderer() {
        // Created on the first call and returned unchanged by later calls.
        if (renderer == null) {
            renderer = new ShaderEffectRenderer(this);
        }

        return renderer;
    }

    public final void release() {
        if (this.renderer != null) {
            this.renderer.release();
        }
    }

    public Map<String, Bitmap> getTextures() {
        return textures;
    }

    private void setTimeUniform(ShaderProgram shaderProgram) {
        try {
            int loc = shaderProgram.getUniformLocation("_u_time");
            if (loc >= 0) {
                // Seconds since construction as a float; for example, 2500 ms elapsed gives 2.5.
                GLES20.glUniform1f(loc, (System.currentTimeMillis() - startTimeMillis) / 1000.0f);
            }
        } catch (Exception ex) {
        }
    }

    public String getName() {
        return this.name;
    }

    public String getShaderBody() {
        return this.source;
    }

    public final void applyUniforms(ShaderProgram pipeline) {
        setTimeUniform(pipeline);

        try {
            for (ShaderParam p : fields) {
                int loc = pipeline.getUniformLocation(p.name);

                // Parameters whose uniform location is negative are skipped.
                if (loc < 0) continue;

                // Only float parameters are uploaded; an exception from any parameter ends the
                // loop with no report, leaving the later ones unset.
                if (p.type == ShaderParam.ParamType.Float) {
                    GLES20.glUniform1f(loc, p.getFloatValue());
                }

            }
        } catch (Exception ex) {
        }
    }
}
