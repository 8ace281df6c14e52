package app.render;

import com.bravaren.manycam.R;

/**
 * Renders an RGBA texture using a fragment shader.
 */
public class RgbaRenderer extends TextureRenderer {
    
    /**
     * Standard RGBA texture renderer. The named constructor lets subclasses set their own label.
     */
    public RgbaRenderer() {
        super("RGBA renderer");
    }

    @Override
    protected int getFragmentShaderResId() {
        return R.raw.fs_rgba_texture_render;
    }

    public RgbaRenderer(String name) {
        super(name);
    }

}
