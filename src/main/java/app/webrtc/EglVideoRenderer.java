/*
 * Draws the first video track of a remote stream into the provider's surface with an EGL renderer
 * and tells the sink the incoming frame size. It also turns raw audio bytes from the frame source
 * into AudioFrame objects for the same sink. The audio callback is registered in the constructor,
 * so audio can flow before any stream is rendered. release frees the renderer only if one was
 * created.
 */
package app.webrtc;

import app.audio.AudioFrame;
import app.gl.EglContextProvider;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

import org.webrtc.EglBase;
import org.webrtc.EglRenderer;
import org.webrtc.GlRectDrawerWithCallbacks;
import org.webrtc.GlShader;
import org.webrtc.MediaStream;
import org.webrtc.VideoTrack;

class EglVideoRenderer extends VideoRenderer {

    private final FrameObserver audioSink;
    private final SessionLogger surfaceProvider;
    private EglRenderer renderer;

    protected EglVideoRenderer(FrameSource audioInput, RendererHost host, FrameObserver audioSink,
                               SessionLogger surfaceProvider) {
        super(host);

        this.audioSink = audioSink;
        this.surfaceProvider = surfaceProvider;

        audioInput.setFrameCallback(this::onAudioData);
    }

    /**
     * Bytes are read as 16-bit little-endian mono samples at 44100 Hz. A 4-byte buffer gives 2
     * samples, and an odd trailing byte is dropped because the sample count is length / 2.
     */
    private void onAudioData(byte[] data) {
        ByteBuffer byteBuffer = ByteBuffer.wrap(data);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        ShortBuffer shortBuffer = byteBuffer.asShortBuffer();
        AudioFrame audioFrame = new AudioFrame(new short[data.length / 2],
                44100, 1, System.nanoTime());
        shortBuffer.get(audioFrame.getSamples(), 0, shortBuffer.capacity());
        audioSink.onFrame(audioFrame);
    }

    @Override
    void renderStream(MediaStream stream) {
        if (!stream.videoTracks.isEmpty()) {
            VideoTrack videoTrack = stream.videoTracks.get(0);

            renderer = new EglRenderer("WebRtc Input");
            renderer.init(EglContextProvider.getSharedContext(), EglBase.CONFIG_RECORDABLE, new GlRectDrawerWithCallbacks(new GlRectDrawerWithCallbacks.ShaderCallbacks() {
                @Override
                public void onPrepareShader(GlShader shader, float[] texMatrix, int frameWidth, int frameHeight, int viewportWidth, int viewportHeight) {
                    audioSink.onResize(frameWidth, frameHeight);
                }
            }), false);
            // Render output goes to the surface supplied by the surface provider.
            renderer.createEglSurface(surfaceProvider.getSurface());
            videoTrack.addSink(renderer);
        }
    }

    @Override
    void release() {
        super.release();
        if (renderer != null) {
            renderer.release();
        }
    }
}
