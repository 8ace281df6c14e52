/*
 * Wraps each web API command in a lazy Single: the JSON data is built and posted only on
 * subscription, on the io scheduler, and every subscription posts again. All calls go through
 * post, which checks connectivity, wraps the data with the command type and optional access token,
 * and posts to one of three endpoints read from resources. Calls that carry credentials or tokens
 * in their data send no access token. Failures of the check, of JSON building or of the post
 * arrive as the Single's error.
 */
package app.webapi;

import com.annimon.stream.OptionalBoolean;
import com.bravaren.manycam.R;

import io.reactivex.Single;

import java.io.IOException;

import javax.inject.Inject;

import app.functional.Optional;
import app.functional.OptionalInt;

import org.json.JSONException;
import org.json.JSONObject;

import io.reactivex.schedulers.Schedulers;

/**
 * Account, device, STUN, push and contact-profile calls of the web API. Each call posts one
 * command and gives the parsed reply; the status in "result" is left to the caller.
 */
public class WebApi extends WebApiClient {
    /**
     * Field initializers run after the base constructor, so context is already set when these
     * resource strings are read.
     */
    private final String accountsUrl = context.getString(R.string.url_accounts_web_api);
    private final String contactsUrl = context.getString(R.string.url_contacts_web_api);
    private final String devicesUrl = context.getString(R.string.url_devices_web_api);

    @Inject
    public WebApi() {
    }

    private JSONObject post(String url, Optional<String> accessToken, String type, JSONObject data) throws IOException, JSONException {
        // Runs inside the callable, so connectivity is tested at subscription time, not when the
        // Single is built.
        requireConnected();
        JSONObject request = buildRequest(accessToken.orElse(null), type, data);
        return postJson(url, request);
    }

    private static Single<JSONObject> async(java.util.concurrent.Callable<JSONObject> call) {
        // fromCallable defers the call until subscription, and subscribeOn moves it off the
        // caller's thread. A thrown IOException or JSONException becomes onError.
        return Single.fromCallable(call).subscribeOn(Schedulers.io());
    }

    public Single<JSONObject> register(String email, String password, boolean autoLogin) {
        return async(() -> {
            JSONObject data = new JSONObject();
            data.put("email", email);
            data.put("password", password);
            data.put("auto_login", autoLogin);
            // Sent without an access token, like the other account calls whose data carries
            // credentials or tokens.
            return post(accountsUrl, Optional.empty(), "register", data);
        });
    }

    public Single<JSONObject> signIn(String email, String password) {
        return async(() -> {
            JSONObject data = new JSONObject();
            data.put("email", email);
            data.put("password", password);
            return post(accountsUrl, Optional.empty(), "sign_in", data);
        });
    }

    public Single<JSONObject> sendVerification(String email, long userId, String pushToken) {
        return async(() -> {
            JSONObject data = new JSONObject();
            data.put("email", email);
            // The long user id is put as a JSON number next to the email and the push token.
            data.put("user_id", userId);
            data.put("push_token", pushToken);
            return post(accountsUrl, Optional.empty(), "send_verification", data);
        });
    }

    public Single<JSONObject> linkNetworkToken(String network, String pushToken) {
        return async(() -> {
            JSONObject data = new JSONObject();
            data.put("network", network);
            data.put("push_token", pushToken);
            // Also sent without an access token; the network name and push token travel in the
            // data.
            return post(accountsUrl, Optional.empty(), "link_network_token", data);
        });
    }

    /**
     * Fetches the account reply (access_token, email, nickname) behind a token handed out by
     * linkNetworkToken.
     */
    public Single<JSONObject> requestJson(String path) {
        return async(() -> {
            JSONObject data = new JSONObject();
            // path is sent under the key token.
            data.put("token", path);
            return post(accountsUrl, Optional.empty(), "request_json", data);
        });
    }

    public Single<JSONObject> logout(Optional<String> accessToken) {
        // Posts an empty data object, so only the access token identifies the session.
        return async(() -> post(accountsUrl, accessToken, "logout", new JSONObject()));
    }

    public Single<JSONObject> getStunHosts(Optional<String> accessToken) {
        // STUN hosts come from the accounts endpoint, not from the devices one.
        return async(() -> post(accountsUrl, accessToken, "get_stun_hosts", new JSONObject()));
    }

    public Single<JSONObject> sendPushToken(Optional<String> accessToken, Optional<String> pushToken, Optional<String> deviceToken, OptionalBoolean receiveCallsInBackground) {
        return async(() -> {
            JSONObject data = new JSONObject();
            // push_token and device_token are read with get, so both must be present. Only
            // receive_calls_in_background has a default, false.
            data.put("push_token", pushToken.get());
            data.put("device_token", deviceToken.get());
            data.put("receive_calls_in_background", receiveCallsInBackground.orElse(false));
            return post(accountsUrl, accessToken, "send_push_token", data);
        });
    }

    public Single<JSONObject> requestDeviceList(Optional<String> accessToken) {
        // The only call that goes to the devices endpoint.
        return async(() -> post(devicesUrl, accessToken, "get_device_list", new JSONObject()));
    }

    public Single<JSONObject> postContactAction(Optional<String> accessToken, Optional<String> channelSecret, OptionalInt contactId, Optional<String> action) {
        return async(() -> {
            JSONObject data = new JSONObject();
            // All three values are read without a presence check, and contactId is sent as an int.
            data.put("channel_secret", channelSecret.get());
            data.put("contact_id", contactId.getAsInt());
            data.put("action", action.get());
            return post(contactsUrl, accessToken, "post_contact_action", data);
        });
    }

    public Single<JSONObject> syncContactList(Optional<String> accessToken) {
        return async(() -> post(contactsUrl, accessToken, "sync_contact_list", new JSONObject()));
    }

    public Single<JSONObject> resendLink(Optional<String> accessToken) {
        return async(() -> post(accountsUrl, accessToken, "resend_link", new JSONObject()));
    }

    /**
     * The profile's fields in the order ContactsViewModel hands them on; only those present are sent.
     */
    public Single<JSONObject> updateContactProfileAsync(Optional<String> accessToken, Optional<String> email, Optional<String> firstName, Optional<String> lastName, Optional<String> userName) {
        return async(() -> {
            JSONObject data = new JSONObject();
            // Absent fields are left out rather than sent as null, so a call with every field
            // absent posts an empty data object.
            if (email.isPresent()) data.put("email", email.get());
            if (firstName.isPresent()) data.put("first_name", firstName.get());
            if (lastName.isPresent()) data.put("last_name", lastName.get());
            if (userName.isPresent()) data.put("username", userName.get());
            return post(contactsUrl, accessToken, "update_contact_profile", data);
        });
    }

    public Single<JSONObject> getChannel(Optional<String> accessToken, Optional<String> url) {
        return async(() -> {
            JSONObject data = new JSONObject();
            // url is read with get, so it must be present. The raw reply is returned without
            // checking its result.
            data.put("url", url.get());
            return post(contactsUrl, accessToken, "get_channel", data);
        });
    }
}
