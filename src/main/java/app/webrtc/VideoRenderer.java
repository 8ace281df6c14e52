/*
 * Base for stream renderers. create checks that a frame source is given and builds an
 * EglVideoRenderer; the base release does nothing.
 */
package app.webrtc;

import org.webrtc.MediaStream;

abstract class VideoRenderer {


    protected VideoRenderer(RendererHost host) {
    }

    static VideoRenderer create(FrameSource source,
                                RendererHost host,
                                FrameObserver audioSink,
                                SessionLogger surfaceProvider) {

        // A null source is rejected before construction because the renderer registers its audio
        // callback on it.
        if (source == null) {
            throw new IllegalArgumentException("Audio input reader is required for webrtc api version 3 and higher");
        }

        return new EglVideoRenderer(source, host, audioSink, surfaceProvider);
    }

    abstract void renderStream(MediaStream stream);

    void release() {

    }

    interface RendererHost {

    }
}
