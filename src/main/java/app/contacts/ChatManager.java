/*
 * Keeps a local chat database in step with the server and pushes each change to observers. An
 * outgoing message is first stored with a new pending id and Sending status. A server reply
 * replaces it with a row under the server id, while any failure marks it unsent so
 * resendPendingMessages can send it again when connectivity returns. Socket messages, history
 * pages and new-message fetches are written to the database; then the channel id goes out on
 * userSubject and the total unread count on unreadCountSubject. Each request uses the access token
 * held from the session store, and an empty token wipes the database.
 */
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

import app.session.AnalyticsEvents;

import network.Connectivity;

import io.reactivex.CompletableEmitter;
import io.reactivex.Observable;
import io.reactivex.Completable;

import com.annimon.stream.OptionalBoolean;
import app.functional.Optional;
import app.functional.OptionalInt;

import app.db.ChatDatabase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import io.reactivex.schedulers.Schedulers;
import io.reactivex.android.schedulers.AndroidSchedulers;

import javax.inject.Inject;

import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.subjects.PublishSubject;

public class ChatManager {
    private static final String TAG = "ChatManager";
    /**
     * Seeded with the lowest stored message id, then decremented for each pending message, so
     * every new pending id is below all stored ids; a minimum of -3 gives -4, then -5.
     */
    private final AtomicInteger pendingIdCounter = new AtomicInteger();

    /**
     * Set by Injector.injectChatManager at the start of the constructor; package-private so
     * ChatManagerInjector can assign them.
     */
    @Inject SessionStore sessionStore;
    @Inject Connectivity connectivity;
    @Inject ChatDatabase chatDatabase;
    @Inject MessagesWebApi chatApi;
    @Inject RemoteClient eventSource;

    /**
     * Stays null until the token stream first emits; every request method passes it as it stands.
     */
    private Optional<String> accessToken;
    /**
     * Channels whose oldest message has already been loaded; held in memory only and filled from
     * the history reply's end flag.
     */
    private final Set<String> completedChats = new HashSet<>();
    /**
     * A PublishSubject, so only changes made after subscription reach a subscriber; values are
     * channel ids whose messages changed.
     */
    private final PublishSubject<Optional<String>> userSubject;
    /**
     * A BehaviorSubject, so each new subscriber gets the latest total unread count at once.
     */
    private final BehaviorSubject<OptionalInt> unreadCountSubject;

    @SuppressLint("CheckResult")
    public ChatManager() {
        Injector.injectChatManager(this);
        userSubject = PublishSubject.create();
        unreadCountSubject = BehaviorSubject.create();

        sessionStore.tokenStream().subscribe(this::onTokenChanged);
        eventSource.getGeneralEvents().subscribe(this::onChannelMessage);
        // skip(1L) drops the first connectivity value, so a resend only happens on later changes,
        // and observeOn moves the resend database work onto the io scheduler.
        connectivity.connectionState()
                .observeOn(Schedulers.io())
                .skip(1L)
                .subscribe(this::onConnectivityChanged);
        pendingIdCounter.set(chatDatabase.getMinMessageId());
    }

    private void requestSendMessage(String userId, String text, int pendingId, int senderId, CompletableEmitter callback) {
        chatApi.sendMessageAsync(accessToken, Optional.of(userId), Optional.of(text)).subscribe(
                (JSONObject json) -> onSendMessageResponse(pendingId, userId, senderId, text, callback, json),
                (Throwable error) -> onSendMessageError(pendingId, userId, callback, error)
        );
    }

    /**
     * A failure status is thrown into the catch block, so it is handled like any parse failure.
     * The reply's data field is a JSON string and has to be parsed a second time. On success the
     * pending row is deleted and the message is stored again under the server id with Sent status.
     * Any exception, including a non-numeric id, marks the pending row unsent and still tells
     * observers about the channel.
     */
    private void onSendMessageResponse(int pendingId, String userId, int senderId, String text, CompletableEmitter callback, JSONObject json) {
        try {
            ApiStatus status = ApiStatus.parse(json);
            JSONObject result = json.getJSONObject("result");
            if(status != ApiStatus.Success) {
                throw new Exception(result.optString("message", ""));
            }

            JSONObject data = new JSONObject(result.getString("data"));
            int serverId = Integer.parseInt(data.getString("id"));
            String time = data.getString("time");
            chatDatabase.deleteMessage(pendingId);

            Message message = new Message(
                    serverId,
                    userId,
                    senderId,
                    text,
                    time,
                    true,
                    MessageSentStatus.Sent
            );

            chatDatabase.insertMessage(message);
            userSubject.onNext(Optional.of(message.getChannelId()));
            callback.onComplete();
        } catch (Exception e) {
            chatDatabase.markUnsent(pendingId);

            userSubject.onNext(Optional.of(userId));

            LoggerFacade.error(TAG, e);

            callback.onError(e);
        }
    }

    /**
     * Transport errors take the same path as a rejected reply: the row is marked unsent, observers
     * are told and the error is passed on.
     */
    private void onSendMessageError(int pendingId, String userId, CompletableEmitter callback, Throwable error) {
        chatDatabase.markUnsent(pendingId);

        userSubject.onNext(Optional.of(userId));

        LoggerFacade.error(TAG, error);
        callback.onError(error);
    }

    /**
     * An end flag of true means the server has no older messages, so the channel is recorded as
     * complete and loadOlderMessagesAsync stops asking. The page is stored in one transaction
     * before observers are told.
     */
    private void onHistoryPage(String userId, CompletableEmitter callback, JSONObject json) {
        try {
            ApiStatus status = ApiStatus.parse(json);

            JSONObject result = json.getJSONObject("result");
            if(status != ApiStatus.Success) {
                throw new Exception(result.optString("message", ""));
            }

            JSONObject data = new JSONObject(result.getString("data"));
            JSONArray messagesData = data.getJSONArray("messages");
            boolean reachedStart = data.getBoolean("end");

            if(reachedStart) {
                completedChats.add(userId);
            }

            storeMessages(messagesData);

            userSubject.onNext(Optional.of(userId));
            unreadCountSubject.onNext(OptionalInt.of(chatDatabase.countUnread()));

            callback.onComplete();
        } catch (Exception e) {
            LoggerFacade.error(TAG, e);
            callback.onError(e);
        }
    }

    private static void onHistoryError(CompletableEmitter callback, Throwable error) {
        LoggerFacade.error(TAG, error);
        callback.onError(error);
    }

    /**
     * index is the channel's first stored message id, from loadOlderMessagesAsync.
     */
    private void requestHistoryPage(String userId, int index, CompletableEmitter callback) {
        chatApi.getMessagesHistoryAsync(accessToken, Optional.of(userId), OptionalInt.of(index)).subscribe(
                (JSONObject json) -> onHistoryPage(userId, callback, json),
                (Throwable error) -> onHistoryError(callback, error)
        );
    }

    /**
     * total_unread defaults to 0 when it is missing. Above 100 the channel's local messages are
     * deleted before the new ones are stored: 150 clears the channel, while exactly 100 keeps it.
     */
    private void onNewMessagesResponse(String userId, CompletableEmitter callback, JSONObject json) {
        try {
            ApiStatus status = ApiStatus.parse(json);

            JSONObject result = json.getJSONObject("result");
            if(status != ApiStatus.Success) {
                throw new Exception(result.optString("message", ""));
            }

            JSONObject data = new JSONObject(result.getString("data"));
            int totalUnread = Integer.parseInt(data.optString("total_unread", "0"));
            if(totalUnread > 100) {
                chatDatabase.deleteMessagesForChannel(userId);
            }

            JSONArray messagesData = data.getJSONArray("messages");

            storeMessages(messagesData);

            userSubject.onNext(Optional.of(userId));
            unreadCountSubject.onNext(OptionalInt.of(chatDatabase.countUnread()));

            callback.onComplete();
        } catch (Exception e) {
            LoggerFacade.error(TAG, e);
            callback.onError(e);
        }
    }

    private static void onNewMessagesError(CompletableEmitter callback, Throwable error) {
        LoggerFacade.error(TAG, error);
        callback.onError(error);
    }

    private void requestNewMessages(String userId, CompletableEmitter callback) {
        // No index is sent, unlike the history-page request.
        chatApi.getNewMessagesAsync(accessToken, Optional.of(userId), OptionalInt.empty()).subscribe(
                (JSONObject json) -> onNewMessagesResponse(userId, callback, json),
                (Throwable error) -> onNewMessagesError(callback, error)
        );
    }

    /**
     * Only the status is checked; the local read state was already changed before the request was
     * sent and is left as it is if this fails.
     */
    private static void onMarkChatReadResponse(CompletableEmitter callback, JSONObject json) {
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

    private static void onMarkChatReadError(CompletableEmitter callback, Throwable error) {
        LoggerFacade.error(TAG, error);
        callback.onError(error);
    }

    private void requestMarkChatRead(String userId, int index, CompletableEmitter callback) {
        chatApi.markMessageReadAsync(accessToken, Optional.of(userId), OptionalInt.of(index)).subscribe(
                (JSONObject json) -> onMarkChatReadResponse(callback, json),
                (Throwable error) -> onMarkChatReadError(callback, error)
        );
    }

    /**
     * Checks the reply the same way as a mark-chat-read reply; the local rows were already marked
     * before sending.
     */
    private static void onMarkReadUpToResponse(CompletableEmitter callback, JSONObject json) {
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

    private static void onMarkReadUpToError(CompletableEmitter callback, Throwable error) {
        LoggerFacade.error(TAG, error);
        callback.onError(error);
    }

    private void requestMarkReadUpTo(String userId, int index, CompletableEmitter callback) {
        // Uses the same web call as requestMarkChatRead, with the caller's message id as the
        // index.
        chatApi.markMessageReadAsync(accessToken, Optional.of(userId), OptionalInt.of(index)).subscribe(
                (JSONObject json) -> onMarkReadUpToResponse(callback, json),
                (Throwable error) -> onMarkReadUpToError(callback, error)
        );
    }

    /**
     * The token is stored before anything else so later requests use it; an empty token clears all
     * local chat data, and the unread count is published either way.
     */
    private void onTokenChanged(Optional<String> token) {
        accessToken = token;
        if(token.isEmpty()) {
            chatDatabase.clearAll();
        }

        publishChatState();
    }

    /**
     * Only channel_message commands whose data has type chat are stored; anything else is ignored.
     * The message is parsed with the flag false, where server history uses true, and is inserted
     * in its own transaction before observers are told.
     */
    private void onChannelMessage(SocketMessage message) throws JSONException {
        if(!message.isCommand("channel_message")) {
            return;
        }

        JSONObject json = message.getData();
        String type = json.getString("type");
        if(!"chat".equals(type)) {
            return;
        }

        Message chatMessage = Message.fromJson(message.getData(), false);
        chatDatabase.beginTransaction();
        try {
            chatDatabase.insertMessage(chatMessage);
            chatDatabase.setTransactionSuccessful();
        } finally {
            chatDatabase.endTransaction();
        }

        userSubject.onNext(Optional.of(chatMessage.getChannelId()));
        unreadCountSubject.onNext(OptionalInt.of(chatDatabase.countUnread()));
    }

    /**
     * An empty state counts as offline, so only a definite true triggers a resend.
     */
    private void onConnectivityChanged(OptionalBoolean state) {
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
     * All rows go in one transaction. A malformed entry is logged and skipped, so the rest of the
     * batch is still committed.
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

    /**
     * Lazy: the request is sent only on subscription, and again on each further subscription.
     */
    private Completable createSendPromise(int pendingId, String userId, int senderId, String text) {
        return Completable.create(callback -> requestSendMessage(userId, text, pendingId, senderId, callback));
    }

    /**
     * synchronized keeps the id allocation, timestamp and insert together when several threads
     * send at once.
     */
    private synchronized int insertPendingMessage(String userId, int senderId, String text) {
        int pendingId = pendingIdCounter.decrementAndGet();
        String time = TimeUtils.formatNow();

        Message message = new Message(
                pendingId,
                userId,
                senderId,
                text,
                time,
                true,
                MessageSentStatus.Sending
        );

        chatDatabase.insertMessage(message);
        return pendingId;
    }

    /**
     * Completes without a request if the channel's start was already reached or if its first
     * stored id is negative.
     */
    public Completable loadOlderMessagesAsync(String userId) {
        if(completedChats.contains(userId)) {
            return Completable.complete();
        }

        int index = chatDatabase.getFirstMessageId(userId);
        if(index < 0) {
            return Completable.complete();
        }

        return Completable.create(callback -> requestHistoryPage(userId, index, callback));
    }

    public Completable fetchHistoryAsync(String userId) {
        return Completable.create(callback -> requestNewMessages(userId, callback));
    }

    /**
     * The local rows are marked read and observers are told at call time, before anyone
     * subscribes. The server is told only on subscription, with the channel's last stored message
     * id as the index.
     */
    public Completable markChatReadAsync(String userId) {
        int unreadCount = chatDatabase.countUnreadInChannel(userId);
        if(unreadCount <= 0) {
            return Completable.complete();
        }

        chatDatabase.markChannelRead(userId);
        userSubject.onNext(Optional.of(userId));
        unreadCountSubject.onNext(OptionalInt.of(chatDatabase.countUnread()));

        int index = chatDatabase.getLastMessageId(userId);
        return Completable.create(callback -> requestMarkChatRead(userId, index, callback));
    }

    /**
     * As with markChatReadAsync, local state changes at call time and the server request waits for
     * subscription.
     */
    public Completable markReadUpToAsync(String userId, int messageId) {
        if(!chatDatabase.hasUnreadUpTo(userId, messageId)) {
            return Completable.complete();
        }

        chatDatabase.markReadUpTo(userId, messageId);
        userSubject.onNext(Optional.of(userId));
        unreadCountSubject.onNext(OptionalInt.of(chatDatabase.countUnread()));

        return Completable.create(callback -> requestMarkReadUpTo(userId, messageId, callback));
    }

    @SuppressLint("CheckResult")
    public void fetchNewMessagesIfNeeded(String userId, int lastMessageId) {
        // A null user or a negative id is ignored. If the last stored index equals the given
        // value, nothing is fetched.
        if(userId == null || lastMessageId < 0) {
            return;
        }

        int index = chatDatabase.getLastMessageId(userId);
        if(index == lastMessageId) {
            return;
        }

        // The result is observed on the main thread; a failure is only logged.
        fetchHistoryAsync(userId)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(ChatManager::onSyncComplete, ChatManager::logError);
    }

    /**
     * The pending row is stored and the channel announced when this is called; the message is sent
     * only when the returned Completable is subscribed.
     */
    public Completable sendMessage(String userId, int senderId, String text) {
        AnalyticsEvents.reportSendMessage();
        int pendingId = insertPendingMessage(userId, senderId, text);
        userSubject.onNext(Optional.of(userId));

        return createSendPromise(pendingId, userId, senderId, text);
    }

    @SuppressLint("CheckResult")
    public void resendPendingMessages() {
        // try-with-resources closes the cursor, including on the early return for zero rows.
        // Columns are read by position: id, channel, sender, text.
        try (Cursor pendingMessages = chatDatabase.getUnsentMessages()) {
            if(pendingMessages.getCount() == 0) {
                return;
            }

            while (pendingMessages.moveToNext()) {
                int id = pendingMessages.getInt(0);
                String userId = pendingMessages.getString(1);
                int senderId = pendingMessages.getInt(2);
                String text = pendingMessages.getString(3);

                // Each row is sent under its existing pending id, so a successful reply deletes
                // that same row and stores the server copy.
                createSendPromise(id, userId, senderId, text)
                        .subscribe(ChatManager::onResendComplete, ChatManager::logPendingError);
            }
        }
    }

    public void publishChatState() {
        // Also called on every token change, so subscribers get a fresh total after a login or
        // logout.
        unreadCountSubject.onNext(OptionalInt.of(chatDatabase.countUnread()));
    }

    public Cursor getChatCursor(String userId) {
        return chatDatabase.getMessages(userId);
    }

    public Observable<Optional<String>> getUserIdStream() {
        return userSubject.hide();
    }

    public Observable<OptionalInt> getUnreadCountStream() {
        return unreadCountSubject.hide();
    }

    public int getUnreadCount(String userId) {
        return chatDatabase.countUnreadInChannel(userId);
    }
}
