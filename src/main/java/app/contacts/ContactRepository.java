/*
 * Keeps the contact list, the user's own contact record and the set of online user ids in step
 * with the server, and exposes each as an Rx stream. Each public operation wraps one web API call
 * in a Single or Completable. Its request helper subscribes to the API, and a response handler
 * parses ApiStatus, writes any returned contact into the database inside a transaction, signals
 * the change and count subjects, and then finishes the emitter. Full reloads start on token
 * changes, the first connectivity state, contact-list socket events and reconnects; reloadJob
 * keeps reloads started by reloadContactList from overlapping. The own-contact record and the
 * revision number are cached in SharedPreferences and removed when the token goes away.
 */
package app.contacts;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;

import app.functional.Optional;
import com.annimon.stream.OptionalBoolean;
import app.functional.OptionalInt;
import com.bravaren.manycam.R;
import com.bravaren.manycam.remote.webapi.ApiStatus;

import app.db.ChatDatabase;
import app.di2.Injector;
import app.logging.LoggerFacade;
import network.Connectivity;
import app.session.AnalyticsEvents;
import app.webapi.ContactsWebApi;
import app.webapi.WebApi;

import api.ConnectionState;

import io.reactivex.Completable;
import io.reactivex.CompletableEmitter;
import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import javax.inject.Inject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All injected fields must be filled before the constructor goes on, because it subscribes to
 * authRepository, connectivity and contactsEventListener straight away.
 */
public class ContactRepository {

    private static final String TAG = "ContactRepository";

    /**
     * Written from API callback threads and read in onNetworkChanged on the io scheduler.
     * reloadContactList resets it to false, and the contact-list and channel response handlers set
     * it to true.
     */
    private volatile boolean reloadDone = false;

    /**
     * Non-null while a reload started by reloadContactList is in flight. clearReloadJob or
     * clearReloadJobOnError resets it when the Completable ends.
     */
    private Disposable reloadJob;
    /**
     * Latest value from authRepository.tokenStream(), set only in onAuthStateChanged. Every
     * request passes it to the API unchanged.
     */
    private Optional<String> userToken;

    /**
     * One mutable set, wrapped once and reused. Presence and offline handling change it in place
     * and then emit this same Optional instance again, not a fresh snapshot.
     */
    private final Optional<Set<Integer>> onlineUserIds;
    /**
     * Has no value until the cache load in the constructor emits. It is set again by
     * storeMyContact, and set to empty by clearContactCache.
     */
    private final BehaviorSubject<Optional<MyContact>> myContactSubject;
    private final BehaviorSubject<Optional<Set<Integer>>> onlineUsersSubject;
    /**
     * Each emission is contactTable.countEvents(), read right after a write or on request.
     */
    private final BehaviorSubject<OptionalInt> contactCountSubject;
    /**
     * Emits the user id from each accepted presence event. Being a PublishSubject, it replays
     * nothing to late subscribers.
     */
    private final PublishSubject<OptionalInt> userStatusSubject;
    /**
     * Always emits 0, as a bare "something changed" signal rather than an id.
     */
    private final PublishSubject<OptionalInt> contactsChangedSubject;

    /**
     * Filled by Injector.inject in the constructor. The ContactRepositoryInjector setters assign
     * the same fields.
     */
    @Inject Resources resources;
    @Inject ContactsWebApi api;
    @Inject ChatDatabase contactTable;
    @Inject SharedPreferences prefs;
    @Inject ChatManager chatManager;
    @Inject RemoteClient contactsEventListener;
    @Inject WebApi webApi;
    @Inject SessionStore authRepository;

    @Inject Connectivity connectivity;

    @SuppressLint("CheckResult")
    public ContactRepository() {
        // Must run first, since every subscription below dereferences injected fields.
        Injector.inject(this);

        onlineUserIds = Optional.of(new HashSet<>());
        myContactSubject = BehaviorSubject.create();
        onlineUsersSubject = BehaviorSubject.createDefault(onlineUserIds);
        contactCountSubject = BehaviorSubject.create();
        userStatusSubject = PublishSubject.create();
        contactsChangedSubject = PublishSubject.create();

        // Reading the cached own contact runs on the io scheduler, so the constructor does not
        // wait for preferences. The returned Disposables here are not kept, which is why
        // CheckResult is suppressed.
        Completable.fromAction(this::loadCachedMyContact)
                .subscribeOn(Schedulers.io())
                .subscribe();

        // Each token emission sets userToken and then either reloads or clears the cache.
        authRepository.tokenStream()
                .subscribe(this::onAuthStateChanged);

        // take(1) means only the first connectivity state reaches onNetworkChanged. Later online
        // or offline changes are not handled here.
        connectivity.observeState()
                .observeOn(Schedulers.io())
                .take(1)
            .subscribe(this::onNetworkChanged);

        // Any contact-list socket event triggers a full reload. Status events go to presence
        // tracking, and connection state events reload on reconnect.
        contactsEventListener.getContactListEvents().subscribe(this::onConnectionEvent);
        contactsEventListener.getContactStatusEvents().subscribe(this::onPresenceChanged);
        contactsEventListener.getStateEvents().subscribe(this::onConnectionStateChanged);
    }

    /**
     * The id is sent as given. On Success, onDeleteContactResponse also removes the local row.
     */
    private void deleteContactRequest(final OptionalInt contactId, final SingleEmitter<OperationResult> callback) {
        api.deleteContactAsync(userToken, contactId)
                .subscribe(
                        response -> onDeleteContactResponse(contactId, callback, response),
                        ex -> onDeleteContactError(callback, ex));
    }

    /**
     * Success deletes the row locally and then returns the parsed result. Error is a
     * server-reported refusal and is handed to the caller as a normal OperationResult, not an Rx
     * error. Any other status is turned into an exception with a localized message and reaches
     * callback.onError through the catch.
     */
    private void onDeleteContactResponse(final OptionalInt contactId, final SingleEmitter<OperationResult> callback, final JSONObject response) {
        try {
            final ApiStatus status = ApiStatus.parse(response);

            if (status == ApiStatus.Success) {
                applyDeletedContact(contactId.getAsInt());
                callback.onSuccess(OperationResult.fromJson(response));
            } else if (status == ApiStatus.Error) {
                callback.onSuccess(OperationResult.fromJson(response));
            } else {
                throw buildWebApiException(R.string.err_failed_to_delete_contact, status);
            }
        } catch (Exception ex) {
            LoggerFacade.error(TAG, ex);
            callback.onError(ex);
        }
    }

    /**
     * Transport or subscription failures are logged and passed on unchanged.
     */
    private static void onDeleteContactError(final SingleEmitter<OperationResult> callback, final Throwable error) {
        LoggerFacade.error(TAG, error);
        callback.onError(error);
    }

    /**
     * "result" is read before the status is checked, so a reply without it fails through the catch
     * even when the status is Success. On failure, the message comes from result.message, or is
     * empty when absent.
     */
    private static void onCompleteResponse(final CompletableEmitter callback, final JSONObject response) {
        try {
            final ApiStatus status = ApiStatus.parse(response);
            final JSONObject result = response.getJSONObject("result");

            if (status == ApiStatus.Success) {
                callback.onComplete();
            } else {
                throw new Exception(result.optString("message", ""));
            }
        } catch (Exception ex) {
            LoggerFacade.error(TAG, ex);
            callback.onError(ex);
        }
    }

    /**
     * Logs the failure and passes it on.
     */
    private static void onCompleteError(final CompletableEmitter callback, final Throwable error) {
        LoggerFacade.error(TAG, error);
        callback.onError(error);
    }

    /**
     * The channel key comes from the local contact row looked up in sendContactAction, while
     * contactId is forwarded to the server as is.
     */
    private void postContactAction(final String channelSecretKey,
                                   final OptionalInt contactId,
                                   final Optional<String> action,
                                   final CompletableEmitter callback) {
        webApi.postContactAction(userToken, Optional.of(channelSecretKey), contactId, action)
                .subscribe(
                        response -> onCompleteResponse(callback, response),
                        ex -> onCompleteError(callback, ex));
    }

    /**
     * On Success the contact list, my contact and revision are stored in that order. An
     * AccessDenied "not_authorized" reply posts an empty token, which signs the user out. In that
     * case the emitter is completed, so the reload job is cleared. The count
     * refresh and pending-message resend run on every path that does not throw. reloadDone is set
     * even when parsing fails.
     */
    private void onContactListLoaded(final CompletableEmitter callback, final JSONObject response) {
        try {
            final ApiStatus status = ApiStatus.parse(response);

            if (status == ApiStatus.Success) {
                // The keys are all read before anything is stored, so a reply missing one of them
                // writes nothing and ends in the catch.
                final JSONObject messageData = response.getJSONObject("result").getJSONObject("data");
                final JSONObject myContact = messageData.getJSONObject("my_contact");
                final JSONArray contacts = messageData.getJSONArray("contact_list");
                final int revision = messageData.getInt("revision");

                // The list is stored in its own transaction first. If storeMyContact then throws
                // on bad own-contact data, the list stays stored, the revision is not updated, and
                // the emitter gets the error.
                storeContactList(contacts);
                storeMyContact(myContact);
                storeContactListRevision(revision);

                callback.onComplete();
            } else {
                // optString yields a non-matching value when substatus is absent, so such a reply
                // falls through to the exception branch.
                final String substatus = response.getJSONObject("result").optString("substatus");

                if (status == ApiStatus.AccessDenied && "not_authorized".equals(substatus)) {
                    // This reply completes the callback. The auth change clears the cache
                    // through onAuthStateChanged.
                    authRepository.setToken(Optional.empty());
                    callback.onComplete();
                } else {
                    // Covers every other non-Success status, including AccessDenied with any other
                    // substatus.
                    throw buildWebApiException(R.string.err_failed_to_reload_contact_list, status);
                }
            }
            notifyContactCountChanged();
            chatManager.resendPendingMessages();
        } catch (Exception ex) {
            LoggerFacade.error(TAG, ex);
            callback.onError(ex);
        }
        reloadDone = true;
    }

    /**
     * reloadDone is not set on this path, so it stays false after a transport failure.
     */
    private static void onContactListError(final CompletableEmitter callback, final Throwable error) {
        LoggerFacade.error(TAG, error);
        callback.onError(error);
    }

    /**
     * Used as the body of Completable.create, so every subscription to the Completable sends its
     * own request.
     */
    private void reloadContactListFromServer(final CompletableEmitter callback) {
        api.getContactListAsync(userToken)
                .subscribe(
                        response -> onContactListLoaded(callback, response),
                        ex -> onContactListError(callback, ex));
    }

    /**
     * Emits empty when nothing usable is cached.
     */
    private void loadCachedMyContact() {
        myContactSubject.onNext(loadCachedMyContactItem());
    }

    /**
     * With a token, a reload starts unless one is already running. Without one, the own contact
     * and cached preferences are cleared. The count is emitted on both paths.
     */
    private void onAuthStateChanged(final Optional<String> authToken) {
        userToken = authToken;

        if (authToken.isPresent()) {
            reloadContactList();
        } else {
            clearContactCache();
        }

        notifyContactCountChanged();
    }

    private void onNetworkChanged(final OptionalBoolean networkState) {
        // An absent network state counts as offline.
        final boolean isOnline = networkState.orElse(false);

        // Reloads only when no reload has finished since the last one started.
        if (isOnline && !reloadDone) {
            reloadContactList();
        }

        // Going offline treats every user as offline, so the shared set is emptied and emitted
        // again.
        if (!isOnline) {
            onlineUserIds.get().clear();
            onlineUsersSubject.onNext(onlineUserIds);
        }
    }

    /**
     * The event payload is not read; any contact-list event means a full reload.
     */
    private void onConnectionEvent(final SocketMessage event) {
        reloadContactList();
    }

    /**
     * A reconnect with a token asks for a reload, which reloadContactList drops if one is already
     * in flight.
     */
    private void onConnectionStateChanged(final ConnectionState state) {
        if (state == ConnectionState.Connected && userToken.isPresent()) {
            reloadContactList();
        }
    }

    /**
     * Success and Error both return the parsed OperationResult; nothing is written locally. Other
     * statuses become an exception and reach callback.onError.
     */
    private void onUpdateContactResponse(final SingleEmitter<OperationResult> callback, final JSONObject response) {
        try {
            final ApiStatus status = ApiStatus.parse(response);

            if (status == ApiStatus.Success || status == ApiStatus.Error) {
                callback.onSuccess(OperationResult.fromJson(response));
            } else {
                throw buildWebApiException(R.string.err_failed_to_update_contact, status);
            }
        } catch (Exception ex) {
            LoggerFacade.error(TAG, ex);
            callback.onError(ex);
        }
    }

    /**
     * Logs the failure and passes it on.
     */
    private static void onUpdateContactError(final SingleEmitter<OperationResult> callback, final Throwable error) {
        LoggerFacade.error(TAG, error);
        callback.onError(error);
    }

    /**
     * The sync reply goes through onUpdateContactResponse, which stores nothing, so local rows
     * change only through later events or reloads.
     */
    private void requestContactSync(final SingleEmitter<OperationResult> callback) {
        webApi.syncContactList(userToken)
                .subscribe(
                        response -> onUpdateContactResponse(callback, response),
                        ex -> onUpdateContactError(callback, ex));
    }

    /**
     * result.data is read before the status check, so even an Error reply must carry it. Without
     * it, a JSONException sends the caller onError instead of a result. On Success, the returned
     * contact row is stored.
     */
    private void onRejectContactResponse(final SingleEmitter<OperationResult> callback, final JSONObject response) {
        try {
            final ApiStatus status = ApiStatus.parse(response);
            final JSONObject messageData = response.getJSONObject("result").getJSONObject("data");

            if (status == ApiStatus.Success) {
                storeContact(messageData.getJSONObject("contact"));
                callback.onSuccess(OperationResult.fromJson(response));
            } else if (status == ApiStatus.Error) {
                callback.onSuccess(OperationResult.fromJson(response));
            } else {
                throw buildWebApiException(R.string.err_failed_to_reject_contact, status);
            }
        } catch (Exception ex) {
            LoggerFacade.error(TAG, ex);
            callback.onError(ex);
        }
    }

    /**
     * Logs the failure and passes it on.
     */
    private static void onRejectContactError(final SingleEmitter<OperationResult> callback, final Throwable error) {
        LoggerFacade.error(TAG, error);
        callback.onError(error);
    }

    /**
     * The reply is handled by onRejectContactResponse.
     */
    private void requestRejectContact(final OptionalInt contactId, final SingleEmitter<OperationResult> callback) {
        api.declineContactAsync(userToken, contactId)
                .subscribe(
                        response -> onRejectContactResponse(callback, response),
                        ex -> onRejectContactError(callback, ex));
    }

    /**
     * Frees the slot so the next reloadContactList call can start a new reload.
     */
    private void clearReloadJob() {
        reloadJob = null;
    }

    /**
     * The error is only used to free the slot. It was already logged by onContactListError or
     * onContactListLoaded.
     */
    private void clearReloadJobOnError(final Throwable error) {
        reloadJob = null;
    }

    /**
     * Only Success completes. Any other status becomes a localized exception.
     */
    private void onResendLinkResponse(final CompletableEmitter callback, final JSONObject response) {
        try {
            final ApiStatus status = ApiStatus.parse(response);

            if (status == ApiStatus.Success) {
                callback.onComplete();
            } else {
                throw buildWebApiException(R.string.err_failed_to_resend_link, status);
            }
        } catch (Exception ex) {
            LoggerFacade.error(TAG, ex);
            callback.onError(ex);
        }
    }

    /**
     * Logs the failure and passes it on.
     */
    private static void onResendLinkError(final CompletableEmitter callback, final Throwable error) {
        LoggerFacade.error(TAG, error);
        callback.onError(error);
    }

    /**
     * The reply is handled by onResendLinkResponse.
     */
    private void requestResendLink(final CompletableEmitter callback) {
        webApi.resendLink(userToken)
                .subscribe(
                        response -> onResendLinkResponse(callback, response),
                        ex -> onResendLinkError(callback, ex));
    }

    /**
     * The subject is cleared first, so observers see empty right away. The preference removals are
     * written asynchronously by apply().
     */
    private void clearContactCache() {
        myContactSubject.onNext(Optional.empty());

        prefs.edit()
                .remove("contacts_list")
                .remove("my_contact_item")
                .remove("contact_list_rev_number")
                .apply();
    }

    /**
     * As in reject, result.data is read before the status check, so an Error reply without it goes
     * to onError.
     */
    private void onUnbanContactResponse(final SingleEmitter<OperationResult> callback, final JSONObject response) {
        try {
            final ApiStatus status = ApiStatus.parse(response);
            final JSONObject messageData = response.getJSONObject("result").getJSONObject("data");

            if (status == ApiStatus.Success) {
                storeContact(messageData.getJSONObject("contact"));
                callback.onSuccess(OperationResult.fromJson(response));
            } else if (status == ApiStatus.Error) {
                callback.onSuccess(OperationResult.fromJson(response));
            } else {
                throw buildWebApiException(R.string.err_failed_to_unban_contact, status);
            }
        } catch (Exception ex) {
            LoggerFacade.error(TAG, ex);
            callback.onError(ex);
        }
    }

    /**
     * The status message from status.getMessage(resources) fills the format argument of the given
     * string resource. The result is a plain Exception that the caller throws.
     */
    private Exception buildWebApiException(final int messageId, final ApiStatus status) {
        return new Exception(resources.getString(messageId, status.getMessage(resources)));
    }

    /**
     * Logs the failure and passes it on.
     */
    private static void onUnbanContactError(final SingleEmitter<OperationResult> callback, final Throwable error) {
        LoggerFacade.error(TAG, error);
        callback.onError(error);
    }

    /**
     * The reply is handled by onUnbanContactResponse.
     */
    private void requestUnbanContact(final OptionalInt contactId, final SingleEmitter<OperationResult> callback) {
        api.unbanContactAsync(userToken, contactId)
                .subscribe(
                        response -> onUnbanContactResponse(callback, response),
                        ex -> onUnbanContactError(callback, ex));
    }

    /**
     * Handles the rename reply. On Success, the contact row the server returns replaces the local
     * data through storeContact.
     */
    private void onContactUpdatedResponse(final SingleEmitter<OperationResult> callback, final JSONObject response) {
        try {
            final ApiStatus status = ApiStatus.parse(response);
            final JSONObject messageData = response.getJSONObject("result").getJSONObject("data");

            if (status == ApiStatus.Success) {
                storeContact(messageData.getJSONObject("contact"));
                callback.onSuccess(OperationResult.fromJson(response));
            } else if (status == ApiStatus.Error) {
                callback.onSuccess(OperationResult.fromJson(response));
            } else {
                throw buildWebApiException(R.string.err_failed_to_update_contact, status);
            }
        } catch (Exception ex) {
            LoggerFacade.error(TAG, ex);
            callback.onError(ex);
        }
    }

    /**
     * The signals and the count read happen after setTransactionSuccessful but before
     * endTransaction, so countEvents runs inside the same transaction. If deleteContact throws,
     * neither signal is sent, and endTransaction still runs through finally.
     */
    private void applyDeletedContact(final int contactId) {
        contactTable.beginTransaction();
        try {
            contactTable.deleteContact(contactId);
            contactTable.setTransactionSuccessful();

            contactsChangedSubject.onNext(OptionalInt.of(0));
            contactCountSubject.onNext(OptionalInt.of(contactTable.countEvents()));
        } finally {
            contactTable.endTransaction();
        }
    }

    /**
     * Logs the failure and passes it on.
     */
    private static void onContactUpdateError(final SingleEmitter<OperationResult> callback, final Throwable error) {
        LoggerFacade.error(TAG, error);
        callback.onError(error);
    }

    /**
     * The reply is handled by onContactUpdatedResponse.
     */
    private void requestContactUpdate(final OptionalInt contactId, final Optional<String> displayName, final SingleEmitter<OperationResult> callback) {
        api.changeContactNameAsync(userToken, contactId, displayName)
                .subscribe(
                        response -> onContactUpdatedResponse(callback, response),
                        ex -> onContactUpdateError(callback, ex));
    }

    /**
     * Used for profile updates. Success and Error both return the result, and nothing is written
     * locally.
     */
    private void onUpdateContactStatus(final SingleEmitter<OperationResult> callback, final JSONObject response) {
        try {
            final ApiStatus status = ApiStatus.parse(response);

            if (status == ApiStatus.Success || status == ApiStatus.Error) {
                callback.onSuccess(OperationResult.fromJson(response));
            } else {
                throw buildWebApiException(R.string.err_failed_to_update_contact, status);
            }
        } catch (Exception ex) {
            LoggerFacade.error(TAG, ex);
            callback.onError(ex);
        }
    }

    /**
     * Logs the failure and passes it on.
     */
    private static void onUpdateContactStatusError(final SingleEmitter<OperationResult> callback, final Throwable error) {
        LoggerFacade.error(TAG, error);
        callback.onError(error);
    }

    /**
     * All four fields are forwarded as given, present or empty.
     */
    private void requestContactFieldsUpdate(final Optional<String> firstName,
                                            final Optional<String> lastName,
                                            final Optional<String> company,
                                            final Optional<String> address,
                                            final SingleEmitter<OperationResult> callback) {
        webApi.updateContactProfileAsync(userToken, firstName, lastName, company, address)
                .subscribe(
                        response -> onUpdateContactStatus(callback, response),
                        ex -> onUpdateContactStatusError(callback, ex));
    }

    /**
     * Anything thrown while reading or parsing the cached JSON, including a MyContact.fromJson
     * failure, yields empty instead of an error.
     */
    private Optional<MyContact> loadCachedMyContactItem() {
        try {
            final String contactString = prefs.getString("my_contact_item", "");
            final MyContact myContact = MyContact.fromJson(new JSONObject(Objects.requireNonNull(contactString)));
            return Optional.of(myContact);
        } catch (Throwable ignored) {
            return Optional.empty();
        }
    }

    /**
     * The whole list is written in one transaction. Entries that fail to parse are logged and
     * skipped, so one bad entry does not abort the rest.
     */
    private void storeContactList(final JSONArray contacts) {
        contactTable.beginTransaction();
        try {
            final Collection<String> items = new ArrayList<>(contacts.length());

            for (int i = 0; i < contacts.length(); ++i) {
                try {
                    final JSONObject contactItem = contacts.getJSONObject(i);
                    final Contact contact = Contact.fromJson(contactItem);
                    // Runs before the insert so the stored row carries the resolved favorite flag.
                    resolvePendingStatus(contact);
                    contactTable.insertContact(contact);
                    // items collects the ids of entries that were parsed and inserted. For
                    // example, with three entries where the second is malformed, items holds only
                    // the first and third ids, and that collection goes to deleteNotIn.
                    items.add(Integer.toString(contact.getContactId()));
                    // Lets chatManager catch up on messages for each stored contact's channel,
                    // starting from the last message id the server reports.
                    chatManager.fetchNewMessagesIfNeeded(contact.getChannelId(), contact.getLastMessageId());
                } catch (JSONException ex) {
                    LoggerFacade.error(TAG, ex);
                }
            }

            contactTable.deleteNotIn(items);
            contactTable.setTransactionSuccessful();

            // The chat state and the change and count signals go out only after every entry has
            // been handled and the transaction is marked successful.
            chatManager.publishChatState();
            contactsChangedSubject.onNext(OptionalInt.of(0));
            contactCountSubject.onNext(OptionalInt.of(contactTable.countEvents()));
        } finally {
            contactTable.endTransaction();
        }
    }

    /**
     * Both fields are required. A non-numeric user_id or an unknown status name is logged and the
     * event is dropped before the shared set is changed.
     */
    private void onPresenceChanged(final SocketMessage event) throws JSONException {
        final int userId;
        final app.contacts.ConnectionState status;
        try {
            // getString throws JSONException for a missing field. That exception is not caught
            // here, so it leaves the method.
            userId = Integer.parseInt(event.getData().getString("user_id"));
            status = app.contacts.ConnectionState.valueOf(event.getData().getString("status"));
        } catch (IllegalArgumentException ex) {
            LoggerFacade.error(TAG, ex);
            return;
        }

        // Any status other than online removes the id. Adding an id that is already online, or
        // removing one that is absent, leaves the set unchanged.
        if (status == app.contacts.ConnectionState.online) {
            onlineUserIds.get().add(userId);
        } else {
            onlineUserIds.get().remove(userId);
        }

        // The shared set is emitted first, then the single user id, so status observers can read
        // the updated set.
        onlineUsersSubject.onNext(onlineUserIds);

        userStatusSubject.onNext(OptionalInt.of(userId));
    }

    /**
     * Reads result.data before the status check, as reject does, so an Error reply must include
     * it.
     */
    private void onAcceptContactResponse(final SingleEmitter<OperationResult> callback, final JSONObject response) {
        try {
            final ApiStatus status = ApiStatus.parse(response);
            final JSONObject messageData = response.getJSONObject("result").getJSONObject("data");

            if (status == ApiStatus.Success) {
                storeContact(messageData.getJSONObject("contact"));
                callback.onSuccess(OperationResult.fromJson(response));
            } else if (status == ApiStatus.Error) {
                callback.onSuccess(OperationResult.fromJson(response));
            } else {
                throw buildWebApiException(R.string.err_failed_to_accept_contact, status);
            }
        } catch (Exception ex) {
            LoggerFacade.error(TAG, ex);
            callback.onError(ex);
        }
    }

    /**
     * Only one reload started here runs at a time, and calls made while one is in flight are
     * dropped rather than queued.
     */
    private void reloadContactList() {
        if (reloadJob != null) {
            return;
        }

        // Resetting to false lets onNetworkChanged start a reload while this one has not finished.
        reloadDone = false;
        reloadJob = fetchMyContact().subscribe(this::clearReloadJob,
                this::clearReloadJobOnError);
    }

    /**
     * Logs the failure and passes it on.
     */
    private static void onAcceptContactError(final SingleEmitter<OperationResult> callback, final Throwable error) {
        LoggerFacade.error(TAG, error);
        callback.onError(error);
    }

    /**
     * The reply is handled by onAcceptContactResponse.
     */
    private void requestAcceptContact(final OptionalInt contactId, final SingleEmitter<OperationResult> callback) {
        api.approveContactAsync(userToken, contactId)
                .subscribe(
                        response -> onAcceptContactResponse(callback, response),
                        ex -> onAcceptContactError(callback, ex));
    }

    /**
     * Parsing happens before the transaction opens, so bad data throws JSONException without
     * touching the table. The caller's catch then reports it.
     */
    private void storeContact(final JSONObject item) throws JSONException {
        final Contact contact = Contact.fromJson(item);

        contactTable.beginTransaction();
        try {
            contactTable.insertContact(contact);

            contactTable.setTransactionSuccessful();

            contactsChangedSubject.onNext(OptionalInt.of(0));
            contactCountSubject.onNext(OptionalInt.of(contactTable.countEvents()));
        } finally {
            contactTable.endTransaction();
        }
    }

    /**
     * Unlike accept, reject, ban and unban, result.data is only read on Success, so an Error reply
     * without data still returns a result.
     */
    private void onAddContactResponse(final SingleEmitter<OperationResult> callback, final JSONObject response) {
        try {
            final ApiStatus status = ApiStatus.parse(response);

            if (status == ApiStatus.Success) {
                final JSONObject item = response.getJSONObject("result").getJSONObject("data").getJSONObject("contact");
                storeContact(item);
                callback.onSuccess(OperationResult.fromJson(response));
            } else if (status == ApiStatus.Error) {
                callback.onSuccess(OperationResult.fromJson(response));
            } else {
                throw buildWebApiException(R.string.err_failed_to_add_contact, status);
            }
        } catch (Exception ex) {
            LoggerFacade.error(TAG, ex);
            callback.onError(ex);
        }
    }

    /**
     * Only pending_in contacts are touched. Their favorite flag is taken from
     * contactTable.hasEvent for that contact id with true.
     */
    private void resolvePendingStatus(final Contact contact) {
        if (contact.getStatus() != ContactStatus.pending_in) {
            return;
        }

        contact.setFavorite(contactTable.hasEvent(contact.getContactId(), true));
    }

    /**
     * Logs the failure and passes it on.
     */
    private static void onAddContactError(final SingleEmitter<OperationResult> callback, final Throwable error) {
        LoggerFacade.error(TAG, error);
        callback.onError(error);
    }

    /**
     * The intermediary value arrives from addContact's intermediaryKey argument.
     */
    private void requestAddContact(final Optional<String> displayName,
                                   final Optional<String> contactUrl,
                                   final Optional<String> intermediary,
                                   final SingleEmitter<OperationResult> callback) {
        api.addContactAsync(userToken, displayName, contactUrl, intermediary)
                .subscribe(
                        response -> onAddContactResponse(callback, response),
                        ex -> onAddContactError(callback, ex));
    }

    /**
     * As in accept, result.data is read before the status check, so an Error reply must include
     * it.
     */
    private void onBanContactResponse(final SingleEmitter<OperationResult> callback, final JSONObject response) {
        try {
            final ApiStatus status = ApiStatus.parse(response);
            final JSONObject messageData = response.getJSONObject("result").getJSONObject("data");

            if (status == ApiStatus.Success) {
                storeContact(messageData.getJSONObject("contact"));
                callback.onSuccess(OperationResult.fromJson(response));
            } else if (status == ApiStatus.Error) {
                callback.onSuccess(OperationResult.fromJson(response));
            } else {
                throw buildWebApiException(R.string.err_failed_to_ban_contact, status);
            }
        } catch (Exception ex) {
            LoggerFacade.error(TAG, ex);
            callback.onError(ex);
        }
    }

    /**
     * Logs the failure and passes it on.
     */
    private static void onBanContactError(final SingleEmitter<OperationResult> callback, final Throwable error) {
        LoggerFacade.error(TAG, error);
        callback.onError(error);
    }

    /**
     * Parsing first means bad data reaches neither the subject nor preferences. The raw JSON is
     * cached so loadCachedMyContactItem can rebuild it on the next start.
     */
    private void storeMyContact(final JSONObject item) throws JSONException {
        final MyContact myContact = MyContact.fromJson(item);

        myContactSubject.onNext(Optional.of(myContact));

        prefs.edit()
                .putString("my_contact_item", item.toString())
                .apply();
    }

    /**
     * The reply is handled by onBanContactResponse.
     */
    private void requestBanContact(final OptionalInt contactId, final SingleEmitter<OperationResult> callback) {
        api.banContactAsync(userToken, contactId)
                .subscribe(
                        response -> onBanContactResponse(callback, response),
                        ex -> onBanContactError(callback, ex));
    }

    /**
     * Returns result.data.channel on Success. Like the contact-list handler, it sets reloadDone on
     * every path, success or not, so onNetworkChanged will not reload afterwards until
     * reloadContactList resets it.
     */
    private void onChannelResponse(final SingleEmitter<String> callback, final JSONObject response) {
        try {
            final ApiStatus status = ApiStatus.parse(response);
            final JSONObject result = response.getJSONObject("result");

            if (status == ApiStatus.Success) {
                callback.onSuccess(result.getJSONObject("data").getString("channel"));
            } else {
                throw new Exception(result.optString("message", ""));
            }
        } catch (Exception ex) {
            LoggerFacade.error(TAG, ex);
            callback.onError(ex);
        }
        reloadDone = true;
    }

    /**
     * Stored asynchronously through apply(). It is removed again by clearContactCache.
     */
    private void storeContactListRevision(final int revNumber) {
        prefs.edit()
                .putInt("contact_list_rev_number", revNumber)
                .apply();
    }

    /**
     * Logs the failure and passes it on.
     */
    private static void onChannelError(final SingleEmitter<String> callback, final Throwable error) {
        LoggerFacade.error(TAG, error);
        callback.onError(error);
    }

    /**
     * The url value is forwarded as is, and the reply is handled by onChannelResponse.
     */
    private void requestChannel(final Optional<String> url, final SingleEmitter<String> callback) {
        webApi.getChannel(userToken, url)
                .subscribe(
                        response -> onChannelResponse(callback, response),
                        ex -> onChannelError(callback, ex));
    }

    /**
     * Single.create is lazy, so no request is sent until the Single is subscribed, and each
     * subscription sends one.
     */
    public Single<OperationResult> acceptContact(final OptionalInt contactId) {
        return Single.create(callback -> requestAcceptContact(contactId, callback));
    }

    public Single<OperationResult> addContact(final Optional<String> displayName,
                                                         final Optional<String> contactUrl,
                                                         final Optional<String> intermediaryKey) {
        return Single.create(callback -> requestAddContact(displayName, contactUrl, intermediaryKey, callback));
    }

    public Single<OperationResult> banContact(final OptionalInt contactId) {
        return Single.create(callback -> requestBanContact(contactId, callback));
    }

    /**
     * clearEvents runs on the caller's thread before the new count is read and emitted.
     */
    public void refreshContactCount() {
        contactTable.clearEvents();
        contactCountSubject.onNext(OptionalInt.of(contactTable.countEvents()));
    }

    /**
     * The analytics event is reported when this method is called, not when the Single is
     * subscribed. The argument is passed to the API as the url.
     */
    public Single<String> getChannel(final Optional<String> contactId) {
        AnalyticsEvents.reportCreateCall();

        return Single.create(callback -> requestChannel(contactId, callback));
    }

    public Single<OperationResult> deleteContact(final OptionalInt contactId) {
        return Single.create(callback -> deleteContactRequest(contactId, callback));
    }

    /**
     * contactId is looked up as a local row id, while contactId2 is what the server receives. The
     * lookup runs synchronously on the caller's thread. When no row exists or it has no channel
     * id, the Completable completes without sending anything.
     */
    public Completable sendContactAction(int contactId, final OptionalInt contactId2, final Optional<String> action) {
        final Optional<Contact> contact = findContactByRowId(contactId);
        if (contact.isEmpty()) {
            return Completable.complete();
        }
        final String channelSecretKey = contact.get().getChannelId();
        if (channelSecretKey == null) {
            return Completable.complete();
        }
        return Completable.create(callback -> postContactAction(channelSecretKey, contactId2, action, callback));
    }

    /**
     * Only the first row is used, and try-with-resources closes the cursor before returning.
     */
    public Optional<Contact> findContactByUserId(int userId) {
        try (final Cursor cursor = contactTable.getContactByUserId(userId)) {
            return (cursor.moveToPosition(0) ? Optional.of(Contact.fromCursor(cursor)) : Optional.empty());
        }
    }

    /**
     * Same as the user id lookup, keyed by local row id.
     */
    public Optional<Contact> findContactByRowId(int rowId) {
        try (final Cursor cursor = contactTable.getContact(rowId)) {
            return (cursor.moveToPosition(0) ? Optional.of(Contact.fromCursor(cursor)) : Optional.empty());
        }
    }

    /**
     * hide() lets callers observe the count without being able to push values into the subject.
     */
    public Observable<OptionalInt> observeContactCount() {
        return contactCountSubject.hide();
    }

    /**
     * The caller owns the returned cursor and must close it.
     */
    public Cursor getContactsCursor() {
        return contactTable.getPendingContacts();
    }

    /**
     * Runs the full contact-list reload on each subscription. Subscribing here directly does not
     * touch reloadJob or reset reloadDone.
     */
    public Completable fetchMyContact() {
        return Completable.create(this::reloadContactListFromServer);
    }

    public Observable<Optional<MyContact>> observeMyContact() {
        return myContactSubject.hide();
    }

    public Observable<OptionalInt> observeContactChanges() {
        return contactsChangedSubject.hide();
    }

    public Observable<Optional<Set<Integer>>> observeOnlineUserIds() {
        return onlineUsersSubject.hide();
    }

    /**
     * The caller owns the returned cursor and must close it.
     */
    public Cursor getAllContactsCursor() {
        return contactTable.getConversations();
    }

    /**
     * Each subscription sends one sync request.
     */
    public Single<OperationResult> syncContactList() {
        return Single.create(this::requestContactSync);
    }

    public Observable<OptionalInt> observeUserStatusChanges() {
        return userStatusSubject.hide();
    }

    public Single<OperationResult> rejectContact(final OptionalInt contactId) {
        return Single.create(callback -> requestRejectContact(contactId, callback));
    }

    /**
     * Each subscription sends one resend request.
     */
    public Completable resendLink() {
        return Completable.create(this::requestResendLink);
    }

    /**
     * Reads the count on the caller's thread and emits it, even if it has not changed.
     */
    public void notifyContactCountChanged() {
        contactCountSubject.onNext(OptionalInt.of(contactTable.countEvents()));
    }

    public Single<OperationResult> unbanContact(final OptionalInt contactId) {
        return Single.create(callback -> requestUnbanContact(contactId, callback));
    }

    /**
     * The new name is sent for contactId, and the stored row is replaced on Success.
     */
    public Single<OperationResult> updateContact(final OptionalInt contactId, final Optional<String> displayName) {
        return Single.create(callback -> requestContactUpdate(contactId, displayName, callback));
    }

    /**
     * Each subscription sends one profile update with all four fields.
     */
    public Single<OperationResult> updateContactProfile(final Optional<String> firstName,
                                             final Optional<String> lastName,
                                             final Optional<String> company,
                                             final Optional<String> address) {
        return Single.create(callback -> requestContactFieldsUpdate(firstName, lastName, company, address, callback));
    }
}
