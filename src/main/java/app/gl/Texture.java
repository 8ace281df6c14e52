/*
 * Owns one GL texture name, generated in the constructor, with a pixel format fixed at
 * construction. upload acts on whichever texture is currently bound to its target, so bind must be
 * called first. upload sends the pixel data, sets the filtering and wrap parameters and records
 * the new width and height. delete frees the name once and marks it with -1.
 */
package app.gl;

import android.opengl.GLES20;

import app.media.Size2;

import java.nio.Buffer;

public class Texture {
    private int handle;
    private final int internalFormat;
    private final String name;
    private Size2 size = new Size2();

    public Texture(String name, int format) {
        this.internalFormat = format;
        this.name = name;
        int[] textures = {-1};
        GLES20.glGenTextures(1, textures, 0);
        this.handle = textures[0];
        if (this.handle < 0) {
            throw new RuntimeException("Error create texture");
        }
    }

    public void bind() {
        GLES20.glBindTexture(3553, this.handle);
    }


    public void delete() {
        if (this.handle != -1) {
            GLES20.glDeleteTextures(1, new int[]{this.handle}, 0);
            this.handle = -1;
        }
    }

    public int getHeight() {
        return this.size.getHeight();
    }

    public final void upload(int width, int height, Buffer data) {
        this.size = this.size.withSize(width, height);
        // The same internalFormat is passed as both the internal and the source format, so data
        // must already be in that layout.
        GLES20.glTexImage2D(3553, 0, this.internalFormat, width, height, 0, this.internalFormat, 5121, data);
        GLES20.glTexParameterf(3553, 10241, 9729.0f);
        GLES20.glTexParameterf(3553, 10240, 9729.0f);
        GLES20.glTexParameterf(3553, 10242, 33071.0f);
        GLES20.glTexParameterf(3553, 10243, 33071.0f);
    }

    public final int getHandle() {
        return this.handle;
    }

    public final Size2 getSize() {
        return this.size;
    }

    public int getWidth() {
        return this.size.getWidth();
    }

    @Override
    public String toString() {
        return name + ", ptr: " + this.handle;
    }
}
