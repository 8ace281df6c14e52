/*
 * Static setters through which injection assigns RtmpOutput's video and audio producer fields,
 * which are reachable here because both classes share a package.
 */
package app.output;

import com.bravaren.manycam.data.audio.AudioOutputProducer;

import preview.PreviewRenderer;

public final class RtmpOutputBinder {
    public static void setVideoProducer(
        RtmpOutput instance,
        PreviewRenderer value
                                       ) {
        instance.videoProducer = value;
    }

    public static void setAudioProducer(
        RtmpOutput instance,
        AudioOutputProducer value
                                       ) {
        instance.audioProducer = value;
    }
}
