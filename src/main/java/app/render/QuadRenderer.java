/*
 * Base for renderers that draw a Mesh. prepareDraw makes the program current, points a_vertex at
 * the mesh's two-float vertices, uploads the matrix to u_matrix and calls onBind. After subclasses
 * set their uniforms, finishDraw issues the draw, disables a_vertex and calls onFinish. The mesh
 * and attribute location are kept in fields between the two calls, so every finishDraw must follow
 * a successful prepareDraw.
 */
package app.render;

import android.opengl.GLES20;

import app.gl.Matrix2;
import app.gl.Mesh;
import app.gl.ShaderProgram;

/**
 * Base render class for vertex based rendering.
 */
public abstract class QuadRenderer extends ShaderProgramBase {

    private Mesh currentFrame = null;
    private int vertexAttribute;

    public QuadRenderer(String name) {
        super(name);
    }

    protected ShaderProgram prepareDraw(Mesh mesh, final Matrix2 matrix) {

        final ShaderProgram program = getProgram();
        if (program == null) return null;

        if (!program.use()) return null;

        // finishDraw reads this to choose the draw call.
        this.currentFrame = mesh;

        final int vertexAttrib = vertexAttribute = program.getAttribLocation("a_vertex");
        GLES20.glVertexAttribPointer(vertexAttrib, 2, GLES20.GL_FLOAT, false, 0, mesh.getVertices());
        GLES20.glEnableVertexAttribArray(vertexAttrib);

        final float[] mvp = matrix.values;

        final int uMVP = program.getUniformLocation("u_matrix");
        GLES20.glUniformMatrix4fv(uMVP, 1, false, mvp, 0);

        onBind(program);

        return program;
    }

    protected void onBind(ShaderProgram program) {}

    protected void finishDraw() {

        // If prepareDraw never succeeded, no mesh is set and nothing is drawn.
        if (currentFrame == null) return;

        // getStride holds the primitive mode. A strip draws getVertexCount vertices in order,
        // triangles use the unsigned-short index buffer, and any other value draws nothing.
        if (currentFrame.getStride() == GLES20.GL_TRIANGLE_STRIP) {
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, currentFrame.getVertexCount());
        } else if (currentFrame.getStride() == GLES20.GL_TRIANGLES) {
            GLES20.glDrawElements(GLES20.GL_TRIANGLES, currentFrame.getIndexCount(), GLES20.GL_UNSIGNED_SHORT, currentFrame.getIndices());
        }

        GLES20.glDisableVertexAttribArray(vertexAttribute);

        onFinish();
    }

    protected void onFinish() {}
}
