/*
 * Callbacks for call progress: dialing, ringing, connected, hang-up and errors.
 */
package app.call;

public interface CallListener {

    void onDialing();

    void onRinging();

    void onHangUp();

    void onConnected();

    void onError(String error);

}
