package app.render;

import com.bravaren.manycam.R;

/**
 * Renders an ARGB video frame using an fragment shader.
 */
public class ArgbRenderer extends TextureRenderer {
    
    /**
     * Fragment shader comes from getFragmentShaderResId. The vertex shader is fixed by
     * TextureMatrixRenderer.
     */
    public ArgbRenderer() {
        super("ARGB Renderer");
    }

    @Override
    protected int getFragmentShaderResId() {
        return R.raw.fs_argb_texture_render;
    }
}
