/*
 * Adds stop, volume and camera-switch commands to SourceControl2.
 */
package app.source;

public interface SourceControl extends SourceControl2 {

    void stopPlayback();

    void setVolume(float vol);

    void switchCamera();
}
