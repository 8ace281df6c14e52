/*
 * Creates framebuffers, external textures and RGBA textures and keeps each in a sparse array keyed
 * by its GL name. Each release method removes the entry and then deletes the object. An EGL
 * context observer is subscribed at construction. Whenever it delivers a non-empty context, it
 * empties all three arrays without issuing any GL delete calls.
 */
package app.gl

import android.annotation.SuppressLint
import android.util.SparseArray
import app.texture.RgbaTexture
import app.functional.Optional
import javax.inject.Inject

/**
 * Silences the lint warning for the subscription result that init ignores.
 */
@SuppressLint("CheckResult")
class GlResourcePool @Inject constructor(eglContextHolder: EglContextProvider) {

    private val textures = SparseArray<Texture>()
    private val textureHandles = SparseArray<TextureHandle>()
    private val framebuffers = SparseArray<FrameBuffer>()

    init {
        eglContextHolder.observe().subscribe(this::onContextChanged)
    }

    private fun onContextChanged(optEglContext: Optional<*>) {
        if (!optEglContext.isEmpty()) {
            clearAll()
        }
    }

    private fun clearAll() {
        textures.clear()
        textureHandles.clear()
        framebuffers.clear()
    }

    fun releaseFramebuffer(framebuffer: FrameBuffer?) {
        if (framebuffer != null) {
            // The id must be read before delete(), which resets it to -1; the other way round, the
            // lookup would miss the entry.
            framebuffers.remove(framebuffer.getFramebufferId())
            framebuffer.delete()
        }
    }

    fun releaseTextureHandle(handle: TextureHandle?) {
        if (handle != null) {
            // Same order as for framebuffers: remove by the live id, then delete, which sets the
            // id to -1.
            textureHandles.remove(handle.getTextureId())
            handle.delete()
        }
    }

    fun releaseTexture(texture: Texture?) {
        if (texture != null) {
            textures.remove(texture.handle)
            texture.delete()
        }
    }

    fun createFramebuffer(): FrameBuffer {
        val fb = FrameBuffer()
        // append also works for keys lower than the largest one, and a key already present is
        // overwritten.
        framebuffers.append(fb.getFramebufferId(), fb)
        return fb
    }

    fun createTextureHandle(): TextureHandle {
        val th = TextureHandle()
        textureHandles.append(th.getTextureId(), th)
        return th
    }

    fun createTexture(textureName: String, width: Int, height: Int): RgbaTexture {
        val texture = RgbaTexture(textureName, width, height)
        textures.append(texture.handle, texture)
        return texture
    }
}
