/*
 * Feeds local media into a peer connection. The constructor adds a video track backed by an RGBA
 * capturer and an audio track, then subscribes to the base class's frame streams. Video frames go
 * to the capturer and audio bytes go straight to the ByteSink. release stops capture and disposes
 * both sources before the base class disposes its subscriptions.
 */
package app.webrtc;

import android.content.Context;

import app.logging.LoggerFacade;

import app.render2.CapturedFrame;

import org.webrtc.AudioSource;
import org.webrtc.DataChannel;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStreamTrack;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

class WebRtcMediaOutput extends WebRtcOutputBase {

    private static final String TAG = "w1";
    private final VideoSource videoSource;
    private final AbstractCapturer capturer;
    private final AudioSource audioSource;
    private final ByteSink frameWriter;

    protected WebRtcMediaOutput(Context context, final PeerConnectionFactory factory,
                                PeerConnection peerConnection, ByteSink frameWriter,
                                OutputErrorListener listener) {
        super(listener);

        videoSource = factory.createVideoSource(false);
        capturer = new RgbaCapturer(this::notifyError);
        capturer.initialize(null, context, videoSource.getCapturerObserver());
        capturer.startDefaultCapture();
        VideoTrack videoTrack = factory.createVideoTrack("MANYCAM_VIDEO", videoSource);
        peerConnection.addTrack(videoTrack);

        audioSource = factory.createAudioSource(new MediaConstraints());
        MediaStreamTrack audioTrack = factory.createAudioTrack("MANYCAM_AUDIO", audioSource);
        audioTrack.setEnabled(true);
        peerConnection.addTrack(audioTrack);

        this.frameWriter = frameWriter;
        // Subscribing last means video frames arrive only after the capturer is initialized and
        // started.
        subscribe();
    }

    @Override
    protected void writeFrame(byte[] data, int size, long timestamp) {
        frameWriter.write(data, size);
    }

    @Override
    protected boolean writeVideoFrame(CapturedFrame frame) {
        // The capturer's result decides whether the base class counts the frame as sent.
        return capturer.submitFrame(frame);
    }

    @Override
    void onDataChannel(DataChannel channel) {
        LoggerFacade.warn(TAG, "Unexpected call of data channel creation");
    }

    @Override
    void release() {
        try {
            // stopCapture can be interrupted; the interruption is logged and release continues, so
            // both sources are still disposed.
            capturer.stopCapture();
        } catch (InterruptedException e) {
            LoggerFacade.error(TAG, "Unexpected InterruptedException caught");
        }
        videoSource.dispose();
        audioSource.dispose();
        super.release();
    }
}
