// Stand-in for WebRTC's media engine (not rebuilt here): it negotiates nothing and moves no media.
package org.webrtc;

/** Only named as a type: no data channel is ever opened here. */
public class DataChannel {
}
