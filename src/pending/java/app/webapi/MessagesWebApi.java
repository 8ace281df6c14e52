package app.webapi;

import com.bravaren.manycam.R;

import g7.k_2;

import java.io.IOException;

import o1.b_2;
import o1.d_2;

import org.json.JSONException;
import org.json.JSONObject;

import x7.a_2;

public class MessagesWebApi extends WebApiClient {
    /**
     * Reads context during field initialization, which relies on the superclass constructor having
     * already injected it.
     */
    private final String messagesUrl = context.getString(R.string.url_messages_web_api);

    /**
     * message_id is sent only when c() is true. Without it, the request carries only the channel.
     */
    private JSONObject getNewMessages(b_2<String> channel, d_2 messageId, b_2<String> accessToken) throws IOException, JSONException {
        requireConnected();
        JSONObject operationData = new JSONObject();
        operationData.put("channel", channel.h());

        if (messageId.c()) {
            operationData.put("message_id", messageId.f());
        }

        JSONObject request = buildRequest(accessToken.h(), "get_new_messages", operationData);
        JSONObject response = postJson(messagesUrl, request);

        return response;
    }

    /**
     * Unlike getNewMessages, message_id is always sent here.
     */
    private JSONObject getMessagesHistory(b_2<String> channel, d_2 messageId, b_2<String> accessToken) throws IOException, JSONException {
        requireConnected();
        JSONObject operationData = new JSONObject();
        operationData.put("channel", channel.h());
        operationData.put("message_id", messageId.f());

        JSONObject request = buildRequest(accessToken.h(), "get_messages_history", operationData);
        JSONObject response = postJson(messagesUrl, request);

        return response;
    }

    /**
     * The server key is "id", not "message_id". The action is fixed to "mark_read" under
     * "update_message".
     */
    private JSONObject markMessageRead(b_2<String> channel, d_2 messageId, b_2<String> accessToken) throws IOException, JSONException {
        requireConnected();
        JSONObject operationData = new JSONObject();
        operationData.put("channel", channel.h());
        operationData.put("id", messageId.f());
        operationData.put("action", "mark_read");

        JSONObject request = buildRequest(accessToken.h(), "update_message", operationData);
        JSONObject response = postJson(messagesUrl, request);

        return response;
    }

    private JSONObject sendMessage(b_2<String> channel, b_2<String> text, b_2<String> accessToken) throws IOException, JSONException {
        requireConnected();
        JSONObject operationData = new JSONObject();
        operationData.put("channel", channel.h());
        operationData.put("text", text.h());

        JSONObject request = buildRequest(accessToken.h(), "send_message_to_channel", operationData);
        JSONObject response = postJson(messagesUrl, request);

        return response;
    }


    // Asynchronous wrappers around the blocking requests above.

    public k_2<JSONObject> getNewMessagesAsync(b_2<String> accessToken, b_2<String> channel, d_2 startMessageId) {
        // Deferred via g and scheduled with m(a_2.b()). It blocks on the shared requestLock like
        // every other call.
        return k_2
                .g(() -> getNewMessages(channel, startMessageId, accessToken))
                .m(a_2.b());
    }

    public k_2<JSONObject> getMessagesHistoryAsync(b_2<String> accessToken, b_2<String> channel, d_2 startMessageId) {
        return k_2
                .g(() -> getMessagesHistory(channel, startMessageId, accessToken))
                .m(a_2.b());
    }

    public k_2<JSONObject> markMessageReadAsync(b_2<String> accessToken, b_2<String> channel, d_2 messageId) {
        return k_2
                .g(() -> markMessageRead(channel, messageId, accessToken))
                .m(a_2.b());
    }

    public k_2<JSONObject> sendMessageAsync(b_2<String> accessToken, b_2<String> channel, b_2<String> text) {
        return k_2
                .g(() -> sendMessage(channel, text, accessToken))
                .m(a_2.b());
    }

}
