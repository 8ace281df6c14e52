/*
 * Builds a create_channel request from the device id, an optional channel id and the secure flag.
 * It posts the request lazily on the io scheduler, and each subscription posts again.
 */
package app.webapi;

import com.annimon.stream.OptionalBoolean;
import com.bravaren.manycam.R;

import io.reactivex.Single;

import javax.inject.Inject;

import app.functional.Optional;

import org.json.JSONObject;

import io.reactivex.schedulers.Schedulers;

/**
 * Creates the signaling channel to another device of the account.
 */
public class ChannelService extends WebApiClient {
    /**
     * Field initializers run after the base constructor, so context is already set when this
     * resource string is read.
     */
    private final String channelsUrl = context.getString(R.string.url_channels_web_api);

    @Inject
    public ChannelService() {
    }

    public Single<JSONObject> createChannel(Optional<String> accessToken, Optional<String> deviceId, Optional<String> channelId, OptionalBoolean secure) {
        return Single.fromCallable(() -> {
            // Checked inside the callable, so connectivity is tested at subscription time and a
            // failure arrives as the Single's error.
            requireConnected();
            JSONObject data = new JSONObject();
            // device_id is read with get, so it must be present; channel_id is sent only when
            // present.
            data.put("device_id", deviceId.get());
            if (channelId.isPresent()) data.put("channel_id", channelId.get());
            // secure is sent as false when it is unset.
            data.put("secure", secure.orElse(false));
            // An absent token is passed to buildRequest as null.
            JSONObject request = buildRequest(accessToken.orElse(null), "create_channel", data);
            return postJson(channelsUrl, request);
        }).subscribeOn(Schedulers.io());
    }
}
