// Stand-in for the forked WebRTC's org.webrtc.GlRectDrawerWithCallbacks (the media engine is not rebuilt
// here): draws a frame texture as a full-viewport quad and lets the caller prepare the shader per draw.
package org.webrtc;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class GlRectDrawerWithCallbacks implements RendererCommon.GlDrawer {
    /** Called before each draw with the shader in use, the texture matrix and the sizes. */
    public interface ShaderCallbacks {
        void onPrepareShader(GlShader shader, float[] texMatrix, int frameWidth, int frameHeight,
                             int viewportWidth, int viewportHeight);
    }

    private static final String VERTEX_SHADER =
            "uniform mat4 tex_mat;\n"
            + "attribute vec4 in_pos;\n"
            + "attribute vec4 in_tc;\n"
            + "varying vec2 tc;\n"
            + "void main() {\n"
            + "  gl_Position = in_pos;\n"
            + "  tc = (tex_mat * in_tc).xy;\n"
            + "}\n";
    private static final String RGB_FRAGMENT_SHADER =
            "precision mediump float;\n"
            + "varying vec2 tc;\n"
            + "uniform sampler2D tex;\n"
            + "void main() {\n"
            + "  gl_FragColor = texture2D(tex, tc);\n"
            + "}\n";
    private static final String OES_FRAGMENT_SHADER =
            "#extension GL_OES_EGL_image_external : require\n"
            + "precision mediump float;\n"
            + "varying vec2 tc;\n"
            + "uniform samplerExternalOES tex;\n"
            + "void main() {\n"
            + "  gl_FragColor = texture2D(tex, tc);\n"
            + "}\n";

    private static final FloatBuffer FULL_RECTANGLE_BUFFER = createFloatBuffer(new float[] {
            -1.0f, -1.0f, 1.0f, -1.0f, -1.0f, 1.0f, 1.0f, 1.0f});
    private static final FloatBuffer FULL_RECTANGLE_TEXTURE_BUFFER = createFloatBuffer(new float[] {
            0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 1.0f, 1.0f, 1.0f});

    private final ShaderCallbacks shaderCallbacks;
    private GlShader rgbShader;
    private GlShader oesShader;

    public GlRectDrawerWithCallbacks(ShaderCallbacks shaderCallbacks) {
        this.shaderCallbacks = shaderCallbacks;
    }

    private static FloatBuffer createFloatBuffer(float[] coords) {
        ByteBuffer bb = ByteBuffer.allocateDirect(coords.length * 4);
        bb.order(ByteOrder.nativeOrder());
        FloatBuffer fb = bb.asFloatBuffer();
        fb.put(coords);
        fb.position(0);
        return fb;
    }

    @Override
    public void drawOes(int oesTextureId, float[] texMatrix, int frameWidth, int frameHeight,
                        int viewportX, int viewportY, int viewportWidth, int viewportHeight) {
        if (oesShader == null) {
            oesShader = new GlShader(VERTEX_SHADER, OES_FRAGMENT_SHADER);
        }
        draw(oesShader, GLES11Ext.GL_TEXTURE_EXTERNAL_OES, oesTextureId, texMatrix, frameWidth, frameHeight,
                viewportX, viewportY, viewportWidth, viewportHeight);
    }

    @Override
    public void drawRgb(int textureId, float[] texMatrix, int frameWidth, int frameHeight,
                        int viewportX, int viewportY, int viewportWidth, int viewportHeight) {
        if (rgbShader == null) {
            rgbShader = new GlShader(VERTEX_SHADER, RGB_FRAGMENT_SHADER);
        }
        draw(rgbShader, GLES20.GL_TEXTURE_2D, textureId, texMatrix, frameWidth, frameHeight,
                viewportX, viewportY, viewportWidth, viewportHeight);
    }

    private void draw(GlShader shader, int target, int textureId, float[] texMatrix, int frameWidth,
                      int frameHeight, int viewportX, int viewportY, int viewportWidth, int viewportHeight) {
        shader.useProgram();
        GLES20.glUniform1i(shader.getUniformLocation("tex"), 0);
        shader.setVertexAttribArray("in_pos", 2, FULL_RECTANGLE_BUFFER);
        shader.setVertexAttribArray("in_tc", 2, FULL_RECTANGLE_TEXTURE_BUFFER);
        GLES20.glUniformMatrix4fv(shader.getUniformLocation("tex_mat"), 1, false, texMatrix, 0);
        shaderCallbacks.onPrepareShader(shader, texMatrix, frameWidth, frameHeight, viewportWidth, viewportHeight);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(target, textureId);
        GLES20.glViewport(viewportX, viewportY, viewportWidth, viewportHeight);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glBindTexture(target, 0);
    }

    @Override
    public void release() {
        if (rgbShader != null) {
            rgbShader.release();
            rgbShader = null;
        }
        if (oesShader != null) {
            oesShader.release();
            oesShader = null;
        }
    }
}
