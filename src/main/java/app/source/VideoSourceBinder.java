/*
 * Static setter that assigns the injected AudioSourceObserver of a VideoSource2.
 */
package app.source;

import audiosource.AudioSourceObserver;

public final class VideoSourceBinder {

    public static void setListener(VideoSource2 o, AudioSourceObserver v) {
        o.listener = v;
    }

}
