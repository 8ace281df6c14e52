/*
 * Adds texture coordinates to quad drawing. Every subclass uses the vs_texture_matrix vertex
 * shader. prepareDraw also points a_texture_coordinate at the mesh's two-float coordinates, and
 * finishDraw disables that attribute after the draw. Both overrides are final, so subclasses add
 * behaviour through onBind and onFinish.
 */
package app.render;

import android.opengl.GLES20;

import com.bravaren.manycam.R;

import app.gl.Matrix2;
import app.gl.Mesh;
import app.gl.Shader;
import app.gl.ShaderProgram;

/**
 * Quad renderer that also feeds texture coordinates to the shader.
 */
public abstract class TextureMatrixRenderer extends QuadRenderer {

    public TextureMatrixRenderer(String name) {
        super(name);
    }

    @Override
    protected final Shader createVertexShader() {
        try {
            return new Shader(GLES20.GL_VERTEX_SHADER, R.raw.vs_texture_matrix);
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    protected final ShaderProgram prepareDraw(Mesh mesh, final Matrix2 matrix) {

        final ShaderProgram program = super.prepareDraw(mesh, matrix);
        if (program == null) return null;

        //! Texture coords
        final int maTexCoordLoc = this.texCoordAttribute = program.getAttribLocation("a_texture_coordinate");
        // The location is saved in a field so finishDraw can disable the same attribute.
        GLES20.glVertexAttribPointer(maTexCoordLoc, 2, GLES20.GL_FLOAT, false, 0, mesh.getTexCoords());
        GLES20.glEnableVertexAttribArray(maTexCoordLoc);

        return program;
    }

    @Override
    protected final void finishDraw() {
        super.finishDraw();

        // The attribute is disabled after drawing so that later draws with other programs do not
        // keep reading this mesh's coordinates.
        GLES20.glDisableVertexAttribArray(texCoordAttribute);
    }

    private int texCoordAttribute;
}
