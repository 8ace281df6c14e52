package app.source;

import audiosource.AudioSourceObserver;

/**
 * Attaches an audio observer to an ip camera source.
 */
public final class SinkBinder {

    /**
     * Sets the AudioSourceObserver to supplied ip camera
     */
    public static void setSink(IpCameraSource camera, AudioSourceObserver observer) {
        // Overwrites any observer set before; a null observer stores null.
        camera.sourceRegistry = observer;
    }
}
