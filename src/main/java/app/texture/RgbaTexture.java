/*
 * A texture fixed to the GL_RGBA format; the sized constructor binds it and allocates width by
 * height storage with no initial pixel data.
 */
package app.texture;

import android.opengl.GLES20;

import app.gl.Texture;

public final class RgbaTexture extends Texture {
    public RgbaTexture(String name) {
        super(name, GLES20.GL_RGBA);
    }

    public RgbaTexture(String name, int width, int height) {
        super(name, GLES20.GL_RGBA);
        bind();
        upload(width, height, null);
    }
}
