/*
 * Immutable value that ChannelParser fills from a create_channel reply. SignalingClient opens its
 * URL, authorizes with its cookie, and joins and filters by its channel.
 */
package app.webrtc;

/**
 * The signaling channel the web API created for a peer session: the socket server to reach (its
 * URL and one-time cookie), the channel both ends join there, and the mode that says which end
 * offers (1, the other end answers) or answers (2).
 */
public final class AudioControl {
    /**
     * Kept as the int from the reply; nothing here checks that it is 1 or 2.
     */
    private final int mode;
    private final String url;
    private final String cookie;
    private final String channel;

    public AudioControl(int mode, String url, String cookie, String channel) {
        this.mode = mode;
        this.url = url;
        this.cookie = cookie;
        this.channel = channel;
    }

    public int getMode() {
        return mode;
    }

    public String getUrl() {
        return url;
    }

    public String getCookie() {
        return cookie;
    }

    public String getChannel() {
        return channel;
    }
}
