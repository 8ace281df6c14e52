// Stand-in for the app's WebRTC fork of org.webrtc.audio.JavaAudioDeviceModule (libwebrtc media
// engine, not rebuilt; see maps/libraries.md §2.1). The fork adds setAudioOutputReader and
// setAudioInputWriter, through which the engine reads the call's outgoing audio from an
// app.webrtc.AudioRecorder and writes the incoming audio to an app.webrtc.AudioPlayer.
// A plain stand-in: no audio thread runs; release() releases the reader and writer it was given.
package org.webrtc.audio;

import android.content.Context;
import android.media.MediaRecorder;

import app.webrtc.AudioPlayer;
import app.webrtc.AudioRecorder;

public class JavaAudioDeviceModule implements AudioDeviceModule {
    public static Builder builder(Context context) {
        return new Builder(context);
    }

    public static class Builder {
        private final Context context;
        private int inputSampleRate = 48000;
        private int outputSampleRate = 48000;
        private int audioSource = MediaRecorder.AudioSource.VOICE_COMMUNICATION;
        private boolean useHardwareAcousticEchoCanceler = true;
        private boolean useStereoInput;
        private boolean useStereoOutput;
        private AudioRecorder audioOutputReader;
        private AudioPlayer audioInputWriter;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setSampleRate(int sampleRate) {
            this.inputSampleRate = sampleRate;
            this.outputSampleRate = sampleRate;
            return this;
        }

        public Builder setAudioSource(int audioSource) {
            this.audioSource = audioSource;
            return this;
        }

        public Builder setUseHardwareAcousticEchoCanceler(boolean useHardwareAcousticEchoCanceler) {
            this.useHardwareAcousticEchoCanceler = useHardwareAcousticEchoCanceler;
            return this;
        }

        public Builder setUseStereoInput(boolean useStereoInput) {
            this.useStereoInput = useStereoInput;
            return this;
        }

        public Builder setUseStereoOutput(boolean useStereoOutput) {
            this.useStereoOutput = useStereoOutput;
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
    private boolean speakerMute;
    private boolean microphoneMute;

    private JavaAudioDeviceModule(Builder settings) {
        this.settings = settings;
    }

    @Override
    public long getNativeAudioDeviceModulePointer() {
        return 0;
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

    @Override
    public void setSpeakerMute(boolean mute) {
        speakerMute = mute;
    }

    @Override
    public void setMicrophoneMute(boolean mute) {
        microphoneMute = mute;
    }
}
