/*
 * Wraps one GL framebuffer object: its name is generated when it is built, attachTexture makes a
 * texture its colour target, and delete releases it once. The GL calls need a current GL context
 * on the calling thread.
 */
package app.gl

import android.opengl.GLES20

class FrameBuffer {
    private var framebufferId: Int = -1

    init {
        val textureHandle = IntArray(1)
        GLES20.glGenFramebuffers(1, textureHandle, 0)
        framebufferId = textureHandle[0]
    }

    fun delete() {
        if (framebufferId != -1) {
            GLES20.glDeleteFramebuffers(1, intArrayOf(framebufferId), 0)
            framebufferId = -1
        }
    }

    fun getFramebufferId(): Int {
        return framebufferId
    }

    fun attachTexture(texture: Texture): Boolean {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebufferId)
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                GLES20.GL_TEXTURE_2D, texture.handle, 0)

        // On an incomplete status the default framebuffer is bound again; on success this
        // framebuffer stays bound until unbind is called.
        if (GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER) != GLES20.GL_FRAMEBUFFER_COMPLETE) {
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0)
            return false
        }
        return true
    }

    fun unbind() {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0)
    }
}
