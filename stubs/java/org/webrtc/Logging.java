// Stand-in for WebRTC's media engine (not rebuilt here): it negotiates nothing and moves no media.
package org.webrtc;

public class Logging {
    /**
     * Only LS_INFO exists here; WebRTC's Severity also has LS_VERBOSE, LS_WARNING, LS_ERROR and
     * LS_NONE.
     */
    public enum Severity { LS_INFO }

    /** The engine that would log is not here. */
    public static void enableLogToDebugOutput(Severity severity) {
    }
}
