/*
 * Draws a mesh in per-vertex colors. QuadRenderer binds the vertices and the matrix, and this
 * class adds the mesh's color buffer as a four-float attribute before the draw is issued.
 */
package app.render;

import android.opengl.GLES20;

import com.bravaren.manycam.R;

import app.gl.Matrix2;
import app.gl.Mesh;
import app.gl.Shader;
import app.gl.ShaderProgram;

/**
 * Renders solid color mesh.
 */
public class ColorRenderer extends QuadRenderer {

    public ColorRenderer() {
        super("ColorRenderer");
    }

    @Override
    protected Shader createFragmentShader() {
        // A shader that fails to load becomes null, and createProgram then reports the program as
        // failed.
        try {
            return new Shader(GLES20.GL_FRAGMENT_SHADER, R.raw.fs_color);
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    protected Shader createVertexShader() {
        try {
            return new Shader(GLES20.GL_VERTEX_SHADER, R.raw.vs_color);
        } catch (Exception e) {
            return null;
        }
    }

    public final void drawColor(final Mesh mesh, final Matrix2 matrix) {

        final ShaderProgram program = prepareDraw(mesh, matrix);
        // A null program means it could not be built or made current, so nothing is drawn.
        if (program == null) return;

        final int aColorLoc = program.getAttribLocation("a_color");
        GLES20.glVertexAttribPointer(aColorLoc, 4, GLES20.GL_FLOAT, false, 0, mesh.getColors());
        GLES20.glEnableVertexAttribArray(aColorLoc);

        finishDraw();

        // This is disabled only after finishDraw, because the draw reads it. finishDraw itself
        // disables a_vertex only.
        GLES20.glDisableVertexAttribArray(aColorLoc);
        GLES20.glUseProgram(0);
    }
}
