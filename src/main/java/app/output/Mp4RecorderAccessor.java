/*
 * Static setters that overwrite an Mp4Recorder's injected context, preview renderer and audio
 * producer from outside the injector. setContext goes through setContext2 and assignContext writes
 * the field directly; both set the same field.
 */
package app.output;

import android.content.Context;

import com.bravaren.manycam.data.audio.AudioOutputProducer;

import preview.PreviewRenderer;

public final class Mp4RecorderAccessor {

    public static void setContext(Mp4Recorder writer, Context ctx) {
        writer.setContext2(ctx);
    }

    public static void setVideoProducer(Mp4Recorder writer, PreviewRenderer producer) {
        writer.videoProducer = producer;
    }

    public static void setAudioProducer(Mp4Recorder writer, AudioOutputProducer producer) {
        writer.audioProducer = producer;
    }

    public static void assignContext(Mp4Recorder recorder, Context ctx) {
        recorder.context = ctx;
    }

}
