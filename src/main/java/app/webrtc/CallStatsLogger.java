/*
 * Tracks, in one static timestamp, whether a call is connected, and reports the first stop reason
 * for each connection to AnalyticsEvents. All public methods are synchronized on the class.
 */
package app.webrtc;

import app.session.AnalyticsEvents;

public class CallStatsLogger {
    /**
     * -1 means not connected; markConnected stores the wall-clock time only if not already
     * connected, and any stop report resets it, so repeated stop calls after the first report
     * nothing.
     */
    private static long connectTime = -1;

    private static void reset() {
        connectTime = -1;
    }

    private static boolean isConnected() {
        return connectTime > 0;
    }

    public static synchronized void markConnected() {
        if (!isConnected()) {
            connectTime = System.currentTimeMillis();
        }
    }

    public static synchronized void logConnectionLost(int code) {
        if (isConnected()) {
            AnalyticsEvents.reportConnStopped("conn_lost, code: " + code);
            reset();
        }
    }

    public static synchronized void logRemoteHangup(String str) {
        if (isConnected()) {
            AnalyticsEvents.reportConnStopped("by_the_other_party: " + str);
            reset();
        }
    }

    public static synchronized void logUserHangup() {
        if (isConnected()) {
            AnalyticsEvents.reportConnStopped("by_the_user");
            reset();
        }
    }
}
