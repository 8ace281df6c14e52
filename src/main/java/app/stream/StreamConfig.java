/*
 * Immutable settings for one stream: name, URL, stream key, auth token and platform type.
 */
package app.stream;

import com.bravaren.manycam.output.rtmp.PlatformType;

import storage.RtmpHostStore.RtmpHost;

/**
 * Настройки стрима
 */

@SuppressWarnings("WeakerAccess")
public class StreamConfig {

    public final String name;
    public final String url;
    public final String streamKey;
    public final String authToken;
    public final PlatformType protocol;

    /**
     * The key and token default to empty strings.
     */
    public StreamConfig(String name, String url, PlatformType protocol)
    {
        this(name, url, "", "", protocol);
    }

    /**
     * Builds a custom-platform config from a stored host, turning a null username or password into
     * an empty string.
     */
    public StreamConfig(RtmpHost host)
    {
        this(host.getUrl(),
                host.getKey(),
                host.getUsername() != null ? host.getUsername() : "",
                host.getPassword() != null ? host.getPassword() : "",
                PlatformType.custom);
    }

    /**
     * Values are stored as given; this constructor does not check for null.
     */
    public StreamConfig(String name, String url, String key, String token, PlatformType protocol)
    {
        this.name = name;
        this.url = url;
        this.streamKey = key;
        this.authToken = token;
        this.protocol = protocol;
    }
}
