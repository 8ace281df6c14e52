/*
 * Static setters that assign NdiOutput's audio source, device and video source fields, so the
 * injector can call them from this package.
 */
package app.output;

import app.contacts.DeviceInfo;
import audio.AudioControl;
import preview.PreviewRenderer;

public final class VideoCallBinder {
    public static void setInput(NdiOutput instance, AudioControl value) {
        instance.mAudioDataSource = value;
    }

    public static void setSettings(NdiOutput instance, DeviceInfo value) {
        instance.mTheDevice = value;
    }

    public static void setProducer(NdiOutput instance, PreviewRenderer value) {
        instance.mVideoDataSource = value;
    }
}
