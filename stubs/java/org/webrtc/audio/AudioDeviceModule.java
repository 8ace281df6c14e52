// Stand-in for WebRTC's org.webrtc.audio.AudioDeviceModule (libwebrtc media engine, not rebuilt;
// see maps/libraries.md §2.1). A plain stand-in.
package org.webrtc.audio;

public interface AudioDeviceModule {
    long getNativeAudioDeviceModulePointer();

    void release();

    void setSpeakerMute(boolean mute);

    void setMicrophoneMute(boolean mute);
}
