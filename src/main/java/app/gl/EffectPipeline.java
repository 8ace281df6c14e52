/*
 * Holds one shared transform matrix and routes mesh draws to a colour, noise or RGBA texture
 * renderer, each of which draws with the current transform. Callers set or reset the transform
 * before drawing, and it stays in effect for every later draw until it is changed again.
 */
package app.gl;

import app.shaders.ShaderEffect;
import app.logging.LoggerFacade;
import app.render.ColorRenderer;
import app.render.NoiseRenderer;
import app.render.RgbaRenderer;
import app.render.TextureRenderer;
import app.texture.RgbaTexture;

public final class EffectPipeline {
    private static final String TAG = "a";
    private final Matrix2 transform = new Matrix2();
    private final ColorRenderer simpleRenderer = new ColorRenderer();
    private final NoiseRenderer blurRenderer = new NoiseRenderer();
    private final TextureRenderer effectRenderer = new RgbaRenderer();

    public void resetTransform() {
        transform.setIdentity();
    }

    public final void drawSimple(Mesh mesh) {
        simpleRenderer.drawColor(mesh, this.transform);
    }

    public final void draw(Mesh mesh) {
        // Same as drawWithAlpha with a fixed alpha of 0.5.
        drawWithAlpha(mesh, 0.5f);
    }

    public final void drawWithAlpha(Mesh mesh, float alpha) {
        blurRenderer.drawNoise(mesh, this.transform, alpha);
    }

    public final void drawWithEffect(Mesh mesh, RgbaTexture texture) {
        effectRenderer.drawImage(mesh, this.transform, texture);
    }

    /**
     * A null effectConfig falls back to the default RGBA renderer. An effect that yields no
     * renderer draws nothing and only logs an error.
     */
    public void drawWithOptionalEffect(Mesh mesh, RgbaTexture texture, ShaderEffect effectConfig) {
        if (effectConfig == null) {
            drawWithEffect(mesh, texture);
            return;
        }
        TextureRenderer renderer = effectConfig.getRenderer();
        if (renderer != null) {
            renderer.drawImage(mesh, this.transform, texture);
        } else {
            LoggerFacade.error(TAG, "Can't create effect renderer for RGBA");
        }
    }

    /**
     * Copies the values, so later changes to other do not reach the pipeline; a null argument
     * leaves the transform unchanged.
     */
    public void setTransform(Matrix2 other) {
        transform.set(other);
    }
}
