/*
 * Defines what a camera input must provide: its frame size, start and stop, intake of raw video
 * and audio packets with timestamps, per-tick rendering and an audio block supply. The nested
 * CameraHost gives it frame targets, a handler, GL resources and size and frame-done notices.
 */
package app.ipcam;

import android.os.Handler;

import app.gl.GlResourcePool;
import app.render2.CapturedFrame;
import app.audio.AudioFrame;

import java.io.IOException;

public interface CameraSource {
    int getWidth();

    int getHeight();

    void start();

    void stop();

    interface CameraHost {
        CapturedFrame acquireFrame();

        void onSizeChanged(int _width, int _height);

        Handler getHandler();

        GlResourcePool getGlRenderer();

        void onFrameDone();
    }

    void onVideoFrame(byte[] frame, int _length, long _epochNanoseconds) throws IOException;

    void onAudioFrame(byte[] data, int _length, long _epochNanos);

    void flushAudio();
    AudioFrame getAudioTrack();

    void render(long _epochNanos);
}
