/*
 * Draws an RgbaTexture onto a mesh, and subclasses only supply the fragment shader resource id.
 * After linking, u_texture_rgba is fixed to texture unit 0. drawImage sets the image-size uniforms
 * when the shader declares them, binds the texture to unit 0 as GL_TEXTURE_2D, draws, and then
 * unbinds the program.
 */
package app.render;

import android.opengl.GLES20;

import app.gl.Matrix2;
import app.gl.Mesh;
import app.gl.Shader;
import app.gl.ShaderProgram;
import app.texture.RgbaTexture;

/**
 * Renders a texture with a fragment shader chosen by the subclass.
 */
public abstract class TextureRenderer extends TextureMatrixRenderer {

    public TextureRenderer(String name) {
        super(name);
    }

    @Override
    protected Shader createFragmentShader() {
        try {
            return new Shader(GLES20.GL_FRAGMENT_SHADER, getFragmentShaderResId());
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    protected void onProgramLinked(ShaderProgram program) {
        super.onProgramLinked(program);
        // The program is current at this point because createProgram called use before
        // onProgramLinked.
        GLES20.glUniform1i(program.getUniformLocation("u_texture_rgba"), 0);
    }

    public void drawImage(final Mesh mesh, final Matrix2 matrix, final RgbaTexture texture) {

        final ShaderProgram program = super.prepareDraw(mesh, matrix);
        if (program == null) return;

        final int uWidth = program.getUniformLocation("uImageWidth");
        // A negative location means the shader lacks this uniform, so it is skipped.
        if (uWidth >= 0) {
            GLES20.glUniform1f(uWidth, texture.getHeight());
        }

        final int uHeight = program.getUniformLocation("uImageHeight");
        if (uHeight >= 0) {
            GLES20.glUniform1f(uHeight, texture.getWidth());
        }

        // Unit 0 is selected again because onBind, which already ran inside prepareDraw, may have
        // left a higher unit active, as ShaderEffectRenderer does.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture.getHandle());

        finishDraw();
        GLES20.glUseProgram(0);
    }

    protected abstract int getFragmentShaderResId();
}
