/*
 * Draws a GL_TEXTURE_EXTERNAL_OES texture onto a four-vertex quad held in its own interleaved
 * buffer instead of a Mesh. The constructor builds the program eagerly and caches the attribute
 * and uniform locations, so the lookups depend on that build succeeding. drawTexture clears the
 * target, binds the texture and draws a triangle strip, using flipMatrix as the MVP. setFlipped
 * mirrors the quad horizontally, setTransform moves its corners, and subclasses add drawOverlay.
 */
package app.render;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.Matrix;

import com.bravaren.manycam.R;

import app.gl.Matrix2;
import app.gl.Shader;
import app.preview.Overlay;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public abstract class OemRenderer extends ShaderProgramBase {

    /**
     * Each vertex takes five floats. The corners go bottom-left, bottom-right, top-left,
     * top-right, which is the order a four-vertex GL_TRIANGLE_STRIP needs to form two triangles.
     */
    private final float[] quadVertices = {
            // X, Y, Z, U, V
            -1.0f, -1.0f, 0, 0.0f, 0.f,
            1.0f, -1.0f, 0, 1.f, 0.f,
            -1.0f,  1.0f, 0, 0.f, 1.f,
            1.0f,  1.0f, 0, 1.f, 1.f,
    };

    private final FloatBuffer vertexBuffer;

    private final int mvpMatrixLocation;
    private final int stMatrixLocation;
    private final int positionLocation;
    private final int texCoordLocation;

    private final float[] stMatrix = new Matrix2().values;
    protected final float[] flipMatrix = new float[16];

    public OemRenderer() {
        super("OEM Renderer");
        ensureProgram();
        // The buffer is direct and in native byte order, 4 bytes per float, so the 20 floats take
        // 80 bytes for glVertexAttribPointer.
        vertexBuffer = ByteBuffer.allocateDirect(quadVertices.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        vertexBuffer.put(quadVertices).position(0);
        positionLocation = getProgram().getAttribLocation("aPosition");
        texCoordLocation = getProgram().getAttribLocation("aTextureCoord");
        mvpMatrixLocation = getProgram().getUniformLocation("uMVPMatrix");
        stMatrixLocation = getProgram().getUniformLocation("uSTMatrix");
        Matrix.setIdentityM(flipMatrix, 0);
    }

    @Override
    protected Shader createFragmentShader() {
        try {
            return new Shader(GLES20.GL_FRAGMENT_SHADER, R.raw.oem_texture_fragment_shader);
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    protected Shader createVertexShader() {
        try {
            return new Shader(GLES20.GL_VERTEX_SHADER, R.raw.oem_texture_vertex_shader);
        } catch (Exception e) {
            return null;
        }
    }

    public void drawTexture(int textureId) {
        GLES20.glClearColor(0.5f, 0.7f, 0.3f, 1.0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        getProgram().use();

        // Bind the external texture.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);

        // The stride is 20 bytes. The pointer starts at the buffer's current position, so position
        // 0 feeds XYZ and position 3 feeds the UV of the first vertex.
        vertexBuffer.position(0);
        GLES20.glVertexAttribPointer(positionLocation, 3, GLES20.GL_FLOAT, false, 5 * 4, vertexBuffer);
        GLES20.glEnableVertexAttribArray(positionLocation);
        vertexBuffer.position(3);
        GLES20.glVertexAttribPointer(texCoordLocation, 2, GLES20.GL_FLOAT, false, 5 * 4, vertexBuffer);
        GLES20.glEnableVertexAttribArray(texCoordLocation);

        // flipMatrix is the identity except element 0, which setFlipped may set to -1.
        GLES20.glUniformMatrix4fv(mvpMatrixLocation, 1, false, flipMatrix, 0);
        GLES20.glUniformMatrix4fv(stMatrixLocation, 1, false, stMatrix, 0);

        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

        // Only the texture is unbound. The program stays in use and the attribute arrays stay
        // enabled.
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);

        Overlay.checkGlError("OEM Render completed");
    }

    /**
     * With true, element 0 becomes -1, so x=0.5 maps to -0.5. With false it is restored to 1.
     */
    public void setFlipped(boolean flipH) {
        // Just flip on the x axis
        flipMatrix[0] = flipH ? -1f : 1f;
    }

    public abstract void drawOverlay(int textureId);

    /**
     * positions holds four XY pairs in vertex order, so it needs at least 8 values. They overwrite
     * offsets 0/1, 5/6, 10/11 and 15/16 and leave Z and UV untouched. The whole array is then
     * copied again into the direct buffer and rewound.
     */
    protected void setTransform(float[] positions) {
        quadVertices[0] = positions[0];
        quadVertices[1] = positions[1];
        quadVertices[5] = positions[2];
        quadVertices[6] = positions[3];
        quadVertices[10] = positions[4];
        quadVertices[11] = positions[5];
        quadVertices[15] = positions[6];
        quadVertices[16] = positions[7];

        vertexBuffer.position(0);
        vertexBuffer.put(quadVertices).position(0);
    }

}
