/*
 * Describes a loaded shader effect and creates ShaderEffect instances from it on demand. build
 * gives each instance its own ShaderParam copies, while the textures map is passed along as is.
 * Equality compares names without regard to case.
 */
package app.shaders;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import app.effect.ThumbnailHolder;

import java.util.HashMap;

public class ShaderEffectDescriptor {
    private boolean enabled = false;
    private String name;
    private String category;
    private String source;

    private ShaderParam[] params;
    private Bitmap preview;

    private HashMap<String, ThumbnailHolder> textures;
    // never assigned here
    private String filePath;

    public ShaderEffectDescriptor(
            String name,
            String category,
            String type,
            String source,
            ShaderParam[] params,
            Bitmap preview,
            HashMap<String, ThumbnailHolder> textures,
            boolean enabled
    ) {
        this.name = name;
        this.category = category;
        this.source = source;

        this.params = params;
        this.preview = preview;
        this.textures = textures;

        this.enabled = enabled;
    }

    /**
     * Returns the category value, because the type argument given to the constructor is not kept.
     */
    public final String getType() {
        return this.category;
    }

    public final ShaderEffect build() {
        // Throws NullPointerException if params was never set, as with a builder that had no
        // setParams call.
        ShaderParam[] params_c = new ShaderParam[this.params.length];

        for (int i = 0; i < this.params.length; i++) {
            params_c[i] = this.params[i].copy();
        }

        return new ShaderEffect(this.name, params_c, this.source, this.textures);
    }

    public final String getName() {
        return this.name;
    }


    public final Bitmap getPreview() {
        // With no stored preview, tries to decode the image from the third section of a ShaderFile
        // at filePath. Any exception, including the one for a null path, is caught, and the null
        // preview is returned.
        if (this.preview == null) {
            byte[] data = null;

            try {
                ShaderFile f = new ShaderFile(filePath);
                data = f.extraData;

                // An empty third section also leads to the null preview being returned.
                if (data.length > 0) {
                    // The decoded bitmap is returned but not stored, so each call reads the file
                    // again.
                    return BitmapFactory.decodeByteArray(data, 0, data.length);
                }
            } catch (Exception ex) {

            }
        }

        return this.preview;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ShaderEffectDescriptor)) {
            // Objects that are not descriptors fall back to identity comparison.
            return super.equals(obj);
        }

        ShaderEffectDescriptor o = (ShaderEffectDescriptor) obj;

        // Names match ignoring case, so Blur equals BLUR; a null name on the other object never
        // matches.
        return o.name != null && o.name.equalsIgnoreCase(this.name);
    }
}
