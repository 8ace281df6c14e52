/*
 * Draws a mesh with the texture-matrix vertex shader and the fs_noise fragment shader. Each call
 * sets a new random seed and a clamped glow strength as uniforms.
 */
package app.render;

import android.opengl.GLES20;

import com.bravaren.manycam.R;

import app.gl.Matrix2;
import app.gl.Mesh;
import app.gl.Shader;
import app.gl.ShaderProgram;

import java.util.Random;

/**
 * Render noise Mesh.
 */
public final class NoiseRenderer extends TextureMatrixRenderer {

    private final Random random = new Random();

    public NoiseRenderer() {
        super("NoiseRenderer");
    }

    @Override
    protected Shader createFragmentShader() {
        try {
            return new Shader(GLES20.GL_FRAGMENT_SHADER, R.raw.fs_noise);
        } catch (Exception e) {
            return null;
        }
    }

    public final void drawNoise(final Mesh mesh, final Matrix2 matrix, float glow) {

        final ShaderProgram program = super.prepareDraw(mesh, matrix);
        if (program == null) return;

        // The value is in [0,1) and is drawn anew on every call, so u_random changes from frame to
        // frame.
        final float r = random.nextFloat();
        final int uRandom = program.getUniformLocation("u_random");
        GLES20.glUniform1f(uRandom, r);

        // Clamps glow to [0,1]. For example, 1.4 becomes 1.0 and -0.2 becomes 0.0.
        glow = Math.max(Math.min(glow, 1.0f), 0.0f);
        final int uGlow = program.getUniformLocation("u_glow");
        GLES20.glUniform1f(uGlow, glow);

        finishDraw();

        // finishDraw has already disabled both attributes, so only the program is unbound here.
        GLES20.glUseProgram(0);
    }
}
