/*
 * Loads drawable resources into RGBA textures on first request and keeps them keyed by resource
 * id, so later requests for the same id return the same texture object. releaseAll deletes every
 * cached texture and empties the map, so the next request loads again. The context is filled by
 * Injector in the constructor.
 */
package app.preview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.SparseArray;

import java.nio.ByteBuffer;

import app.texture.RgbaTexture;
import app.di2.Injector;

import javax.inject.Inject;

public class TextureCache {
    private final SparseArray<RgbaTexture> textures = new SparseArray<>();
    @Inject Context context;

    public TextureCache() {
        Injector.injectTextureCache(this);
    }

    private Bitmap decodeBitmap(int id) {
        Bitmap bitmap;
        bitmap = BitmapFactory.decodeResource(context.getResources(), id);

        return bitmap;
    }

    public void releaseAll() {
        for (int i=0;i<textures.size();i++) {
            // Each texture is deleted before the map is cleared, so no entry is left pointing at a
            // deleted texture.
            textures.valueAt(i).delete();
        }

        textures.clear();
    }

    public RgbaTexture getTexture(int id) {
        RgbaTexture texture = textures.get(id);

        if (texture == null) {
            // On a miss, the bitmap's pixels are copied into a heap buffer. The buffer is rewound
            // to 0 so upload reads from the start, and the texture is bound before upload. The
            // result is stored under the id.
            Bitmap bitmap = decodeBitmap(id);
            ByteBuffer buffer = ByteBuffer.allocate(bitmap.getByteCount());
            bitmap.copyPixelsToBuffer(buffer);
            buffer.position(0);
            texture = new RgbaTexture("Stored Texture");
            texture.bind();
            texture.upload(bitmap.getWidth(), bitmap.getHeight(), buffer);
            textures.append(id, texture);
        }

        return texture;
    }
}
