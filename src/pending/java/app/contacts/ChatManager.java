package app.contacts;

import android.annotation.SuppressLint;
import android.database.Cursor;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import app.di2.Injector;

import app.logging.LoggerFacade;

import app.media.TimeUtils;

import app.webapi.MessagesWebApi;

import com.bravaren.manycam.remote.webapi.ApiStatus;

import events.ChatEvents;

import network.Connectivity;

import reactive.CompletionEmitter;
import reactive.Observable;
import reactive.Promise;

import optional.DeviceLoadState;
import optional.Optional;
import optional.UnreadCount;

import database.ChatDatabase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import schedulers.Schedulers;

import subjects.BehaviorSubject;
import subjects.PublishSubject;

public class ChatManager {
    private static final String TAG = "g4";
    private final AtomicInteger pendingIdCounter = new AtomicInteger();

    SessionStore sessionStore;
    Connectivity connectivity;
    ChatDatabase chatDatabase;
    MessagesWebApi chatApi;
    RemoteClient eventSource;

    private Optional<String> currentUserId;
    private final Set<String> completedChats = new HashSet<>();
    private final PublishSubject<Optional<String>> userSubject;
    private final BehaviorSubject<UnreadCount> chatSubject;

    @SuppressLint("CheckResult")
    public ChatManager() {
        Injector.injectChatManager(this);
        userSubject = PublishSubject.create();
        chatSubject = BehaviorSubject.create();

        sessionStore.tokenStream().subscribe(this::onUserIdChanged);
        eventSource.observeMessages().subscribe(this::onChannelMessage);
        // skip(1) ignores the current state emitted on subscribe, so only later changes can
        // trigger a resend of pending messages.
        connectivity.connectionState()
                .observeOn(Schedulers.io())
                .skip(1L)
                .subscribe(this::onConnectivityChanged);
        // The pending-ID counter starts from the smallest ID already stored. Pending messages take
        // negative IDs counting down, so they never clash with server IDs.
        pendingIdCounter.set(chatDatabase.getMinMessageId());
    }

    private void requestSendMessage(String userId, String text, int pendingId, int index, CompletionEmitter callback) {
        chatApi.sendMessage(currentUserId, Optional.of(userId), Optional.of(text)).subscribe(
                (JSONObject json) -> onSendMessageResponse(pendingId, userId, index, text, callback, json),
                (Throwable error) -> onSendMessageError(pendingId, userId, callback, error)
        );
    }

    /**
     * The placeholder row is swapped for the server copy under the server ID. Any failure,
     * including a parse failure, marks the placeholder failed rather than removing it.
     */
    private void onSendMessageResponse(int pendingId, String userId, int index, String text, CompletionEmitter callback, JSONObject json) {
        try {
            ApiStatus status = ApiStatus.parse(json);
            JSONObject result = json.getJSONObject("result");
            if(status != ApiStatus.Success) {
                throw new Exception(result.optString("message", ""));
            }

            chatDatabase.deleteMessage(pendingId);
            // The data field holds a JSON string, so it is parsed a second time.
            JSONObject data = new JSONObject(result.getString("data"));
            int serverId = Integer.parseInt(data.getString("id"));
            String time = data.getString("time");

            Message message = new Message(
                    serverId,
                    userId,
                    index,
                    text,
                    time,
                    true,
                    MessageSentStatus.Sent
            );

            chatDatabase.insertMessage(message);
            userSubject.onNext(Optional.of(message.getUserId()));
            callback.onComplete();
        } catch (Exception e) {
            chatDatabase.markMessageFailed(pendingId);

            userSubject.onNext(Optional.of(userId));

            LoggerFacade.error(TAG, e);

            callback.onError(e);
        }
    }

    private void onSendMessageError(int pendingId, String userId, CompletionEmitter callback, Throwable error) {
        chatDatabase.markMessageFailed(pendingId);

        userSubject.onNext(Optional.of(userId));

        LoggerFacade.error(TAG, error);
        callback.onError(error);
    }

    private void onHistoryPage(String userId, CompletionEmitter callback, JSONObject json) {
        try {
            ApiStatus status = ApiStatus.parse(json);

            JSONObject result = json.getJSONObject("result");
            if(status != ApiStatus.Success) {
                throw new Exception(result.optString("message", ""));
            }

            JSONObject data = new JSONObject(result.getString("data"));
            JSONArray messagesData = data.getJSONArray("messages");
            // Once the server reports the start of history, the chat is recorded so later history
            // requests end at once.
            boolean reachedStart = data.getBoolean("end");

            if(reachedStart) {
                completedChats.add(userId);
            }

            storeMessages(messagesData);

            userSubject.onNext(Optional.of(userId));
            chatSubject.onNext(UnreadCount.of(chatDatabase.getTotalUnreadCount()));

            callback.onComplete();
        } catch (Exception e) {
            LoggerFacade.error(TAG, e);
            callback.onError(e);
        }
    }

    private static void onHistoryError(CompletionEmitter callback, Throwable error) {
        LoggerFacade.error(TAG, error);
        callback.onError(error);
    }

    private void requestHistoryPage(String userId, int index, CompletionEmitter callback) {
        chatApi.getHistory(currentUserId, Optional.of(userId), UnreadCount.of(index)).subscribe(
                (JSONObject json) -> onHistoryPage(userId, callback, json),
                (Throwable error) -> onHistoryError(callback, error)
        );
    }

    private void onNewMessagesResponse(String userId, CompletionEmitter callback, JSONObject json) {
        try {
            ApiStatus status = ApiStatus.parse(json);

            JSONObject result = json.getJSONObject("result");
            if(status != ApiStatus.Success) {
                throw new Exception(result.optString("message", ""));
            }

            JSONObject data = new JSONObject(result.getString("data"));
            // More than 100 unread messages causes the local copy of that chat to be cleared
            // before new messages are stored.
            int totalUnread = Integer.parseInt(data.optString("total_unread", "0"));
            if(totalUnread > 100) {
                chatDatabase.clearMessages(userId);
            }

            JSONArray messagesData = data.getJSONArray("messages");

            storeMessages(messagesData);

            userSubject.onNext(Optional.of(userId));
            chatSubject.onNext(UnreadCount.of(chatDatabase.getTotalUnreadCount()));

            callback.onComplete();
        } catch (Exception e) {
            LoggerFacade.error(TAG, e);
            callback.onError(e);
        }
    }

    private static void onNewMessagesError(CompletionEmitter callback, Throwable error) {
        LoggerFacade.error(TAG, error);
        callback.onError(error);
    }

    private void requestNewMessages(String userId, CompletionEmitter callback) {
        chatApi.getNewMessages(currentUserId, Optional.of(userId), UnreadCount.empty()).subscribe(
                (JSONObject json) -> onNewMessagesResponse(userId, callback, json),
                (Throwable error) -> onNewMessagesError(callback, error)
        );
    }

    private static void onDeleteChatResponse(CompletionEmitter callback, JSONObject json) {
        try {
            ApiStatus status = ApiStatus.parse(json);

            JSONObject result = json.getJSONObject("result");
            if(status != ApiStatus.Success) {
                throw new Exception(result.optString("message", ""));
            }

            callback.onComplete();
        } catch (Exception e) {
            LoggerFacade.error(TAG, e);
            callback.onError(e);
        }
    }

    private static void onDeleteChatError(CompletionEmitter callback, Throwable error) {
        LoggerFacade.error(TAG, error);
        callback.onError(error);
    }

    private void requestDeleteChat(String userId, int index, CompletionEmitter callback) {
        chatApi.markRead(currentUserId, Optional.of(userId), UnreadCount.of(index)).subscribe(
                (JSONObject json) -> onDeleteChatResponse(callback, json),
                (Throwable error) -> onDeleteChatError(callback, error)
        );
    }

    private static void onEditMessageResponse(CompletionEmitter callback, JSONObject json) {
        try {
            ApiStatus status = ApiStatus.parse(json);

            JSONObject result = json.getJSONObject("result");
            if(status != ApiStatus.Success) {
                throw new Exception(result.optString("message", ""));
            }

            callback.onComplete();
        } catch (Exception e) {
            LoggerFacade.error(TAG, e);
            callback.onError(e);
        }
    }

    private static void onEditMessageError(CompletionEmitter callback, Throwable error) {
        LoggerFacade.error(TAG, error);
        callback.onError(error);
    }

    private void requestEditMessage(String userId, int index, CompletionEmitter callback) {
        chatApi.markRead(currentUserId, Optional.of(userId), UnreadCount.of(index)).subscribe(
                (JSONObject json) -> onEditMessageResponse(callback, json),
                (Throwable error) -> onEditMessageError(callback, error)
        );
    }

    /**
     * A sign-out empties the whole local chat store before the unread total is published again.
     */
    private void onUserIdChanged(Optional<String> token) {
        currentUserId = token;
        if(token.isEmpty()) {
            chatDatabase.clearAll();
        }

        publishChatState();
    }

    private void onChannelMessage(SocketMessage message) throws JSONException {
        if(!message.isType("channel_message")) {
            return;
        }

        JSONObject json = message.getData();
        String type = json.getString("type");
        if(!"chat".equals(type)) {
            return;
        }

        Message chatMessage = Message.fromJson(message.getData(), false);
        // The insert runs inside a transaction; endTransaction in finally rolls it back if
        // setTransactionSuccessful was not reached.
        chatDatabase.beginTransaction();
        try {
            chatDatabase.insertMessage(chatMessage);
            chatDatabase.setTransactionSuccessful();
        } finally {
            chatDatabase.endTransaction();
        }

        userSubject.onNext(Optional.of(chatMessage.getUserId()));
        chatSubject.onNext(UnreadCount.of(chatDatabase.getTotalUnreadCount()));
    }

    private void onConnectivityChanged(DeviceLoadState state) {
        if(state.orElse(false)) resendPendingMessages();
    }

    private static void logError(Throwable error) {
        LoggerFacade.error(TAG, error);
    }

    private static void onSyncComplete() {

    }

    private static void onResendComplete() {

    }

    private static void logPendingError(Throwable error) {
        LoggerFacade.error(TAG, error);
    }

    /**
     * A message that fails to parse is logged and skipped; the remaining messages are still
     * committed in the one transaction.
     */
    private void storeMessages(JSONArray messagesData) {
        chatDatabase.beginTransaction();
        try {
            //noinspection ForLoopReplaceableByForEach
            for (int i = 0; i < messagesData.length(); ++i) {
                try {
                    Message message = Message.fromJson(messagesData.getJSONObject(i), true);
                    chatDatabase.insertMessage(message);
                } catch (JSONException e) {
                    LoggerFacade.error(TAG, e);
                }
            }
            chatDatabase.setTransactionSuccessful();
        } finally {
            chatDatabase.endTransaction();
        }
    }

    private Promise createSendPromise(int pendingId, String userId, int index, String text) {
        return Promise.create(callback -> requestSendMessage(userId, text, pendingId, index, callback));
    }

    /**
     * Synchronized so that two sends cannot take the same pending ID from the counter and insert
     * at the same time.
     */
    private synchronized int insertPendingMessage(String userId, int index, String text) {
        int pendingId = pendingIdCounter.decrementAndGet();
        String time = TimeUtils.formatNow();

        Message message = new Message(
                pendingId,
                userId,
                index,
                text,
                time,
                true,
                MessageSentStatus.Sending
        );

        chatDatabase.insertMessage(message);
        return pendingId;
    }

    /**
     * Requests the history page before the earliest stored index. It does nothing when the chat is
     * already complete or the index is negative.
     */
    public Promise sendMessageAsync(String userId) {
        if(completedChats.contains(userId)) {
            return Promise.complete();
        }

        int index = chatDatabase.getFirstMessageIndex(userId);
        if(index < 0) {
            return Promise.complete();
        }

        return Promise.create(callback -> requestHistoryPage(userId, index, callback));
    }

    public Promise fetchHistoryAsync(String userId) {
        return Promise.create(callback -> requestNewMessages(userId, callback));
    }

    /**
     * Marks all messages read locally and publishes that before the server call, so the UI does
     * not wait for the response.
     */
    public Promise deleteChatAsync(String userId) {
        int unreadCount = chatDatabase.getUnreadCount(userId);
        if(unreadCount <= 0) {
            return Promise.complete();
        }

        chatDatabase.markAllRead(userId);
        userSubject.onNext(Optional.of(userId));
        chatSubject.onNext(UnreadCount.of(chatDatabase.getTotalUnreadCount()));

        int index = chatDatabase.getLastMessageIndex(userId);
        return Promise.create(callback -> requestDeleteChat(userId, index, callback));
    }

    public Promise editMessageAsync(String userId, int messageId) {
        if(!chatDatabase.isUnread(userId, messageId)) {
            return Promise.complete();
        }

        chatDatabase.markRead(userId, messageId);
        userSubject.onNext(Optional.of(userId));
        chatSubject.onNext(UnreadCount.of(chatDatabase.getTotalUnreadCount()));

        return Promise.create(callback -> requestEditMessage(userId, messageId, callback));
    }

    @SuppressLint("CheckResult")
    public void markReadIfNeeded(String userId, int unreadCount) {
        // A null user or a negative count is ignored. If the last stored index equals the given
        // value, nothing is fetched.
        if(userId == null || unreadCount < 0) {
            return;
        }

        int index = chatDatabase.getLastMessageIndex(userId);
        if(index == unreadCount) {
            return;
        }

        fetchHistoryAsync(userId)
                .observeOn(Schedulers.mainThread())
                .subscribe(ChatManager::onSyncComplete, ChatManager::logError);
    }

    public Promise sendMessage(String userId, int unreadCount, String text) {
        ChatEvents.onSendMessage();
        int pendingId = insertPendingMessage(userId, unreadCount, text);
        userSubject.onNext(Optional.of(userId));

        return createSendPromise(pendingId, userId, unreadCount, text);
    }

    @SuppressLint("CheckResult")
    public void resendPendingMessages() {
        // try-with-resources closes the cursor, including on the early return for zero rows.
        // Columns are read by position: id, user, index, text.
        try (Cursor pendingMessages = chatDatabase.getPendingMessages()) {
            if(pendingMessages.getCount() == 0) {
                return;
            }

            while (pendingMessages.moveToNext()) {
                int id = pendingMessages.getInt(0);
                String userId = pendingMessages.getString(1);
                int index = pendingMessages.getInt(2);
                String text = pendingMessages.getString(3);

                createSendPromise(id, userId, index, text)
                        .subscribe(ChatManager::onResendComplete, ChatManager::logPendingError);
            }
        }
    }

    public void publishChatState() {
        chatSubject.onNext(UnreadCount.of(chatDatabase.getTotalUnreadCount()));
    }

    public Cursor getChatCursor(String userId) {
        return chatDatabase.getMessagesCursor(userId);
    }

    public Observable<Optional<String>> getUserIdStream() {
        return userSubject.hide();
    }

    public Observable<UnreadCount> getChatStream() {
        return chatSubject.hide();
    }

    public int getUnreadCount(String userId) {
        return chatDatabase.getUnreadCount(userId);
    }
}
