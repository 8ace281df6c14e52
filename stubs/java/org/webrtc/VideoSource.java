// Stand-in for WebRTC's org.webrtc.VideoSource (libwebrtc media engine, not rebuilt; see maps/libraries.md §2.1).
// A plain stand-in: it keeps what it is given and starts no media engine, network or native code.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class VideoSource extends MediaSource {
    private final boolean isScreencast;
    private final List<VideoSink> sinks = new ArrayList<>();

    // Hands each captured frame to the sinks of the tracks made from this source.
    private final CapturerObserver capturerObserver = new CapturerObserver() {
        @Override
        public void onCapturerStarted(boolean success) {
        }

        @Override
        public void onCapturerStopped() {
        }

        @Override
        public void onFrameCaptured(VideoFrame frame) {
            List<VideoSink> targets;
            synchronized (sinks) {
                targets = new ArrayList<>(sinks);
            }
            for (VideoSink sink : targets) {
                sink.onFrame(frame);
            }
        }
    };

    VideoSource(boolean isScreencast) {
        this.isScreencast = isScreencast;
    }

    public CapturerObserver getCapturerObserver() {
        return capturerObserver;
    }

    void addSink(VideoSink sink) {
        synchronized (sinks) {
            sinks.add(sink);
        }
    }

    void removeSink(VideoSink sink) {
        synchronized (sinks) {
            sinks.remove(sink);
        }
    }
}
