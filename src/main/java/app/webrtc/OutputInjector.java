/*
 * Sets the audio producer and preview renderer fields of a WebRtcOutputBase directly, replacing
 * whatever the injector stored there.
 */
package app.webrtc;

import com.bravaren.manycam.data.audio.AudioOutputProducer;

import preview.PreviewRenderer;

public final class OutputInjector {
    public static void setAudioProducer(WebRtcOutputBase base, AudioOutputProducer producer) {
        base.audioProducer = producer;
    }

    public static void setPreviewRenderer(WebRtcOutputBase base, PreviewRenderer renderer) {
        base.previewRenderer = renderer;
    }
}
