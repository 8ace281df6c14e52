// Stand-in for WebRTC's media engine (not rebuilt here): it negotiates nothing and moves no media.
// The app's WebRTC fork adds setAudioOutputReader and setAudioInputWriter, through which the engine
// reads the call's outgoing audio from an app.webrtc.AudioRecorder and writes the incoming audio to
// an app.webrtc.AudioPlayer. No audio thread runs here; release() releases the reader and writer.
package org.webrtc.audio;

import android.content.Context;

import app.webrtc.AudioPlayer;
import app.webrtc.AudioRecorder;

public class JavaAudioDeviceModule implements AudioDeviceModule {
    /**
     * The context is ignored here; WebRTC's builder keeps it for its audio manager.
     */
    public static Builder builder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private AudioRecorder audioOutputReader;
        private AudioPlayer audioInputWriter;

        /**
         * This setter and the next three drop their values; WebRTC's builder keeps them to set up
         * its audio threads.
         */
        public Builder setSampleRate(int sampleRate) {
            return this;
        }

        public Builder setAudioSource(int audioSource) {
            return this;
        }

        public Builder setUseHardwareAcousticEchoCanceler(boolean useHardwareAcousticEchoCanceler) {
            return this;
        }

        public Builder setUseStereoInput(boolean useStereoInput) {
            return this;
        }

        public Builder setUseStereoOutput(boolean useStereoOutput) {
            return this;
        }

        public Builder setAudioOutputReader(AudioRecorder audioOutputReader) {
            this.audioOutputReader = audioOutputReader;
            return this;
        }

        public Builder setAudioInputWriter(AudioPlayer audioInputWriter) {
            this.audioInputWriter = audioInputWriter;
            return this;
        }

        public AudioDeviceModule createAudioDeviceModule() {
            return new JavaAudioDeviceModule(this);
        }
    }

    private final Builder settings;

    private JavaAudioDeviceModule(Builder settings) {
        this.settings = settings;
    }

    @Override
    public void release() {
        if (settings.audioOutputReader != null) {
            settings.audioOutputReader.release();
        }
        if (settings.audioInputWriter != null) {
            settings.audioInputWriter.release();
        }
    }
}
