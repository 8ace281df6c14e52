// Stand-in for WebRTC's media engine (not rebuilt here): it negotiates nothing and moves no media.
package org.webrtc;

/** Only named as a parameter type of the drawer's callback. */
public class GlShader {
}
