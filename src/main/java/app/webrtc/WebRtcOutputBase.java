/*
 * Base for WebRTC outputs. It takes audio byte/timestamp pairs and preview video frames from
 * injected Rx sources and passes them to the subclass's writeFrame and writeVideoFrame. It counts
 * received and sent video frames in SessionStats. Subclasses call subscribe once their own fields
 * are ready, and stream errors reach the error listener. release marks the stats end and disposes
 * the subscriptions.
 */
package app.webrtc;

import android.content.Context;
import android.util.Pair;

import com.bravaren.manycam.data.audio.AudioOutputProducer;

import app.di2.Injector;
import app.output.SessionStats;

import preview.PreviewRenderer;

import app.render2.CapturedFrame;

import io.reactivex.disposables.CompositeDisposable;

import javax.inject.Inject;

import org.webrtc.DataChannel;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;

public abstract class WebRtcOutputBase {

    private final CompositeDisposable disposables = new CompositeDisposable();
    protected final SessionStats stats;

    protected final OutputErrorListener errorListener;
    @Inject PreviewRenderer previewRenderer;
    @Inject AudioOutputProducer audioProducer;

    /**
     * previewRenderer and audioProducer are set by injection here; subscribe dereferences both.
     */
    protected WebRtcOutputBase(OutputErrorListener errorListener) {
        Injector.injectOutput(this);

        this.stats = new SessionStats("WebRTC Output Stats");
        this.errorListener = errorListener;
    }

    static WebRtcOutputBase create(Context context, PeerConnectionFactory factory,
                                   PeerConnection peerConnection, ByteSink frameWriter,
                                   OutputErrorListener errorListener) {
        if (frameWriter == null) {
            throw new IllegalArgumentException("Audio writer must not be null if webrtc api is 3+");
        }
        return new WebRtcMediaOutput(context, factory, peerConnection, frameWriter, errorListener);
    }

    abstract void onDataChannel(DataChannel dataChannel);

    private void onAudioPair(Pair pair) {
        // The pair's first value must be the byte array and its second a Long timestamp; other
        // types fail the cast.
        writeAudio((byte[]) pair.first, (Long) pair.second);
    }

    private void onAudioError(Throwable e) {
        // In RxJava an error ends the subscription, so audio stops after this is reported; video
        // errors behave the same way.
        notifyError(e.getMessage());
    }

    private void onVideoError(Throwable e) {
        notifyError(e.getMessage());
    }

    void release() {
        stats.markEnd();
        disposables.dispose();
    }

    protected void notifyError(String error) {
        errorListener.onError(error);
    }

    void writeAudio(byte[] data, long time) {
        writeFrame(data, data.length, time);
    }

    void onVideoFrame(CapturedFrame capturedFrame) {
        try {
            // Every frame is counted as received but as sent only when the subclass reports it
            // written, so 10 received and 8 sent means 2 were refused.
            stats.markStart();
            stats.countReceivedFrame();

            if (writeVideoFrame(capturedFrame)) {
                stats.countSentFrame();
            }

        } catch (Exception e) {
            // A failing frame is reported here instead of escaping, so the video subscription
            // stays alive for later frames.
            notifyError(e.getMessage());
        }
    }

    protected void subscribe() {
        disposables.add(audioProducer.getAudioOutput().subscribe(this::onAudioPair,
                this::onAudioError));
        disposables.add(previewRenderer.getOutput().subscribe(this::onVideoFrame, this::onVideoError));
    }

    protected abstract void writeFrame(byte[] data, int size, long time);

    protected abstract boolean writeVideoFrame(CapturedFrame capturedFrame);

    interface OutputErrorListener {
        void onError(String message);
    }
}
