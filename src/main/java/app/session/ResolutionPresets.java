/*
 * A fixed list of capture sizes from 640×360 to 1920×1080, with 1280×720 as the default.
 * Arrays.asList gives a fixed-size list, so add or remove throws.
 */
package app.session;

import java.util.Arrays;
import java.util.List;

import app.media.Size2;

public interface ResolutionPresets {
    
    List<Size2> PRESETS = Arrays.asList(
            new Size2(640, 360),
            new Size2(640, 480),
            new Size2(1024, 576),
            new Size2(1280, 720),
            new Size2(1920, 1080)
    );
    
    Size2 DEFAULT_SIZE = new Size2(1280, 720);
}
