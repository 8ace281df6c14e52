/*
 * Generates one GL texture for the external OES target, gives it linear filtering and
 * clamp-to-edge wrapping, and exposes its name until delete releases it. The constructor leaves
 * that texture bound to GL_TEXTURE_EXTERNAL_OES.
 */
package app.gl

import android.opengl.GLES11Ext
import android.opengl.GLES20

class TextureHandle {
    private var textureId: Int = -1

    init {
        val textureHandle = IntArray(1)
        GLES20.glGenTextures(1, textureHandle, 0)
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureHandle[0])
        GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR.toFloat())
        GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR.toFloat())
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE)
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE)
        textureId = textureHandle[0]
    }

    fun delete() {
        if (textureId != -1) {
            GLES20.glDeleteTextures(1, intArrayOf(textureId), 0)
            // Resetting to -1 makes a second delete do nothing, and getTextureId then returns -1.
            textureId = -1
        }
    }

    fun getTextureId(): Int {
        return textureId;
    }
}
