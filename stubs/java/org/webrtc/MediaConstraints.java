// Stand-in for WebRTC's media engine (not rebuilt here): it negotiates nothing and moves no media.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class MediaConstraints {
    public static class KeyValuePair {
        /**
         * Key and value are dropped here; WebRTC's pair keeps them for getKey and getValue.
         */
        public KeyValuePair(String key, String value) {
        }
    }

    public final List<KeyValuePair> mandatory = new ArrayList<>();
}
