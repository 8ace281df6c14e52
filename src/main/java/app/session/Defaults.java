/*
 * Holds the default aspect ratio for code that reads or implements this interface.
 */
package app.session;

import app.media.AspectRatio;

public interface Defaults {
    
    AspectRatio DEFAULT_ASPECT_RATIO = AspectRatio.PORTRAIT_WIDE;
}
