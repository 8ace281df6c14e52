/*
 * Collects shader effect properties through chained setters, each returning this builder, and
 * build passes the current values to a new ShaderEffectDescriptor. Every field starts null or
 * false, so a property that is never set reaches the descriptor as null, or as disabled for the
 * enabled flag. The setters store the given references, so the params array, preview and textures
 * map handed in are the same objects every built descriptor receives.
 */
package app.shaders;

import android.graphics.Bitmap;

import app.effect.ThumbnailHolder;

import java.util.HashMap;

public class ShaderEffectBuilder {
    private boolean enabled = false;
    private String name;
    private String type;
    private String category;
    private String source;
    private ShaderParam[] params;
    private Bitmap preview;
    private HashMap<String, ThumbnailHolder> textures;

    /**
     * Resets each field to the same defaults the declarations already give.
     */
    public ShaderEffectBuilder() {
        this.name = null;
        this.type = null;
        this.category = null;
        this.source = null;
        this.textures = null;
        this.preview = null;
        this.params = null;
        this.enabled = false;
    }

    /**
     * Can be called repeatedly; each call makes a new descriptor from the values current at that
     * moment.
     */
    public ShaderEffectDescriptor build() {
        return new ShaderEffectDescriptor(
                this.name,
                this.category,
                this.type,
                this.source,
                this.params,
                this.preview,
                this.textures,
                this.enabled
        );
    }

    public ShaderEffectBuilder setCategory(String category) {
        this.category = category;
        return this;
    }

    public ShaderEffectBuilder setEnabled(boolean enabled) {
        this.enabled = enabled;

        return this;
    }

    public ShaderEffectBuilder setParams(ShaderParam[] params) {
        this.params = params;
        return this;
    }

    public ShaderEffectBuilder setName(String name) {
        this.name = name;
        return this;
    }

    public ShaderEffectBuilder setPreview(Bitmap preview) {
        this.preview = preview;
        return this;
    }

    public ShaderEffectBuilder setSource(String source) {
        this.source = source;
        return this;
    }

    public ShaderEffectBuilder setTextures(HashMap<String, ThumbnailHolder> textures) {
        this.textures = textures;
        return this;
    }

    /**
     * The type goes to the descriptor constructor, which does not store it.
     */
    public ShaderEffectBuilder setType(String type) {
        this.type = type;
        return this;
    }
}
