/*
 * Sends chat-channel commands to the messages URL, fetching new messages, fetching history,
 * marking one read or sending text, and returns the parsed JSON reply. Each blocking private
 * method checks connectivity, fills a data object that always carries the channel, wraps it with
 * buildRequest and posts it with postJson. Each public Async method runs one of them on the RxJava
 * IO scheduler only when subscribed.
 */
package app.webapi;

import com.bravaren.manycam.R;

import io.reactivex.Single;

import java.io.IOException;

import app.functional.Optional;
import app.functional.OptionalInt;

import org.json.JSONException;
import org.json.JSONObject;

import io.reactivex.schedulers.Schedulers;

public class MessagesWebApi extends WebApiClient {
    /**
     * Resolved during construction, after the superclass constructor has injected context.
     */
    private final String messagesUrl = context.getString(R.string.url_messages_web_api);

    /**
     * message_id is optional here: when absent only channel is sent, and when present, for example
     * 17, data holds channel and message_id 17.
     */
    private JSONObject getNewMessages(Optional<String> channel, OptionalInt messageId, Optional<String> accessToken) throws IOException, JSONException {
        requireConnected();
        JSONObject operationData = new JSONObject();
        operationData.put("channel", channel.get());

        if (messageId.isPresent()) {
            operationData.put("message_id", messageId.getAsInt());
        }

        JSONObject request = buildRequest(accessToken.get(), "get_new_messages", operationData);
        JSONObject response = postJson(messagesUrl, request);

        return response;
    }

    /**
     * Unlike getNewMessages, the message id is always sent, read without a presence check.
     */
    private JSONObject getMessagesHistory(Optional<String> channel, OptionalInt messageId, Optional<String> accessToken) throws IOException, JSONException {
        requireConnected();
        JSONObject operationData = new JSONObject();
        operationData.put("channel", channel.get());
        operationData.put("message_id", messageId.getAsInt());

        JSONObject request = buildRequest(accessToken.get(), "get_messages_history", operationData);
        JSONObject response = postJson(messagesUrl, request);

        return response;
    }

    /**
     * Uses the key id rather than message_id and adds action mark_read, under command type
     * update_message.
     */
    private JSONObject markMessageRead(Optional<String> channel, OptionalInt messageId, Optional<String> accessToken) throws IOException, JSONException {
        requireConnected();
        JSONObject operationData = new JSONObject();
        operationData.put("channel", channel.get());
        operationData.put("id", messageId.getAsInt());
        operationData.put("action", "mark_read");

        JSONObject request = buildRequest(accessToken.get(), "update_message", operationData);
        JSONObject response = postJson(messagesUrl, request);

        return response;
    }

    /**
     * Both channel and text are read without presence checks, and the text is sent as given.
     */
    private JSONObject sendMessage(Optional<String> channel, Optional<String> text, Optional<String> accessToken) throws IOException, JSONException {
        requireConnected();
        JSONObject operationData = new JSONObject();
        operationData.put("channel", channel.get());
        operationData.put("text", text.get());

        JSONObject request = buildRequest(accessToken.get(), "send_message_to_channel", operationData);
        JSONObject response = postJson(messagesUrl, request);

        return response;
    }


    // Asynchronous wrappers around the blocking requests above.

    public Single<JSONObject> getNewMessagesAsync(Optional<String> accessToken, Optional<String> channel, OptionalInt startMessageId) {
        // startMessageId becomes the messageId of the private method, and the token moves from
        // first to last.
        return Single
                .fromCallable(() -> getNewMessages(channel, startMessageId, accessToken))
                .subscribeOn(Schedulers.io());
    }

    public Single<JSONObject> getMessagesHistoryAsync(Optional<String> accessToken, Optional<String> channel, OptionalInt startMessageId) {
        return Single
                .fromCallable(() -> getMessagesHistory(channel, startMessageId, accessToken))
                .subscribeOn(Schedulers.io());
    }

    public Single<JSONObject> markMessageReadAsync(Optional<String> accessToken, Optional<String> channel, OptionalInt messageId) {
        return Single
                .fromCallable(() -> markMessageRead(channel, messageId, accessToken))
                .subscribeOn(Schedulers.io());
    }

    /**
     * Each subscription sends the message again, because fromCallable re-runs the call for every
     * subscriber.
     */
    public Single<JSONObject> sendMessageAsync(Optional<String> accessToken, Optional<String> channel, Optional<String> text) {
        return Single
                .fromCallable(() -> sendMessage(channel, text, accessToken))
                .subscribeOn(Schedulers.io());
    }

}
