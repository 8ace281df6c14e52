/*
 * Renders RGBA textures with a ShaderEffect applied. The fragment shader is built by splicing the
 * effect's body into a template, so the injected Context must be set before the program is first
 * created. After linking, each of the effect's bitmaps is uploaded into an RgbaTexture keyed by
 * its name. On each bind those textures go to units 1, 2, … and to uniforms of the same names, and
 * then the effect sets its own uniforms. release deletes the textures as well as the program.
 */
package app.render;

import javax.inject.Inject;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.opengl.GLES20;

import com.bravaren.manycam.R;

import app.di2.Injector;
import app.gl.Shader;
import app.gl.ShaderProgram;
import app.logging.LoggerFacade;
import app.shaders.ShaderEffect;
import app.texture.RgbaTexture;
import render.geometry.ResourceReader;

import java.nio.ByteBuffer;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * RGBA renderer that applies a shader effect together with its textures.
*/
public class ShaderEffectRenderer extends RgbaRenderer {

    private final ShaderEffect shaderEffect;
    /**
     * Keeps insertion order, so texture units follow the order in which the effect returned its
     * bitmaps.
     */
    private final Map<String, RgbaTexture> textures = new LinkedHashMap<>();

    private Context context;

    public ShaderEffectRenderer(ShaderEffect shaderEffect) {
        super("RGBA ShaderEffect Renderer");
        Injector.inject(this);
        this.shaderEffect = shaderEffect;
    }
    
    private String loadEffectShaderSource() {
        // context is null until setContext runs, so this must not be called before injection.
        final Resources res = context.getResources();
        String shaderBase = ResourceReader.readRawResource(res, R.raw.fs_rgba_texture_effect_renderer);
        String entryPointReplacer = "//[effect_main_body]";
        // replace is literal, so every occurrence of "main" in the effect body becomes
        // "effect_main". The result is put where the template has the marker comment.
        return shaderBase.replace(entryPointReplacer, shaderEffect.getShaderBody().replace("main", "effect_main"));
    }

    @Override
    protected Shader createFragmentShader() {
        try {

            final String fragmentShaderSrc = loadEffectShaderSource();

            return new Shader(GLES20.GL_FRAGMENT_SHADER, fragmentShaderSrc);

        } catch (Exception e) {
            // Any failure here, including a missing context or resource, yields null, which
            // createProgram logs as a failed program.
            return null;
        }
    }

    @Override
    public void release() {

        super.release();

        for (Map.Entry<String, RgbaTexture> e : textures.entrySet()) {
            e.getValue().delete();
        }
    }

    @Override
    protected void onProgramLinked(ShaderProgram program) {
        super.onProgramLinked(program);

        try {

            for (Map.Entry<String, Bitmap> e : shaderEffect.getTextures().entrySet()) {

                final String effectTextureResName = e.getKey();
                final Bitmap bmp = e.getValue();

                final RgbaTexture texture = new RgbaTexture(effectTextureResName);

                //! Create an RGBA texture and upload the bitmap pixels.

                final int width = bmp.getWidth();
                final int height = bmp.getHeight();

                // Uses four bytes per pixel, so a 256×256 bitmap needs 262,144 bytes. The rewind
                // lets upload read from the start.
                final java.nio.Buffer data = ByteBuffer.allocate(width * height * 4);
                bmp.copyPixelsToBuffer(data);
                data.position(0);

                // The texture is bound first so that upload targets this texture.
                texture.bind();
                texture.upload(width, height, data);

                textures.put(effectTextureResName, texture);
            }

        } catch (Exception e) {
            // One failing bitmap ends the loop. Textures uploaded before it stay in the map and
            // are still bound in onBind.
            LoggerFacade.error("RGBAEffectRenderer", "Failed to load textures");
        }
    }

    @Override
    protected void onBind(ShaderProgram program) {
        super.onBind(program);

        int i = 0;
        for (Map.Entry<String, RgbaTexture> e : textures.entrySet()) {

            final int location = program.getUniformLocation(e.getKey());
            // i is incremented before use, so unit 0 stays free for u_texture_rgba, which
            // TextureRenderer sets to 0. Effect textures take units 1, 2, and so on.
            i += 1;

            GLES20.glUniform1i(location, i);

            GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + i);
            RgbaTexture rgbaTexture = e.getValue();
            rgbaTexture.bind();
        }

        // This runs after the textures are bound, on the program prepareDraw made current.
        shaderEffect.applyUniforms(program);
    }

    @Inject
    void setContext(Context context) {
        this.context = context;
    }
}
