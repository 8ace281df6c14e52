/*
 * Declares start, pause and stop controls plus a status text.
 */
package app.webrtc;

public interface MediaControl {
    void start();
    void pause();
    void stop();

    String getStatus();
}
