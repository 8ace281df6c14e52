package contacts;

import android.annotation.SuppressLint;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.text.TextUtils;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.bravaren.manycam.account.DisposableViewModel;

import io.reactivex.Single;
import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import app.functional.Optional;
import app.functional.OptionalInt;

import javax.inject.Inject;



import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import app.contacts.ChatManager;
import app.contacts.Contact;
import app.contacts.ContactRepository;
import app.contacts.MyContact;
import app.contacts.OperationResult;

import app.db.ChatDatabase;

import app.di2.Injector;

import app.logging.LoggerFacade;

/**
 * Holds the currently shown contact, keyed by the repository position; notes and level overrides
 * live only in memory per contact key.
 */
public class ContactDetailViewModel extends DisposableViewModel {
    private static final String LOG_TAG = "g4";

    @Inject ContactRepository repository;
    @Inject ChatManager profileRepository;

    private Disposable subscription;
    private int position = -1;
    private final Map<String, String> notes = new HashMap<>();
    private final Map<String, Integer> levelOverrides = new HashMap<>();
    private final MutableLiveData<Boolean> selectedState;
    private final MutableLiveData<Long> lastUpdated;
    private final MutableLiveData<Boolean> busy;
    private final MutableLiveData<Contact> contactData;
    private final MutableLiveData<Integer> count;
    private int contactId;
    private String contactKey;
    private int activeId;

    public ContactDetailViewModel() {
        Injector.inject(this);
        selectedState = new MutableLiveData<>();
        lastUpdated = new MutableLiveData<>(0L);
        busy = new MutableLiveData<>();
        contactData = new MutableLiveData<>();
        count = new MutableLiveData<>(0);
        // All three streams are registered for disposal with the view model; repository and
        // profileRepository must already be injected here.
        addDisposable(repository.observeMyContact()
                .subscribe(this::onActiveIdLoaded));
        addDisposable(repository.observeContactChanges()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onPositionChanged));
        addDisposable(profileRepository.getUserIdStream()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onNameUpdated));
    }

    private static void logError(Throwable throwable) {
        LoggerFacade.warn(LOG_TAG, throwable);
    }

    private static void onSaveSuccess() {
    }

    private static void onRemoveSuccess() {
    }

    private static void logFailure(Throwable throwable) {
        LoggerFacade.warn(LOG_TAG, throwable);
    }

    private void onActiveIdLoaded(Optional<MyContact> activeUser) {
        if (activeUser.isPresent()) {
            activeId = activeUser.get().getUserId();
        }
    }

    private void onPositionChanged(OptionalInt contactChange) {
        // Any contact change reloads the current position, so the shown contact, key and unread
        // count stay in step.
        loadContact(position);

        count.setValue(contactKey != null ? profileRepository.getUnreadCount(contactKey) : 0);
        lastUpdated.setValue(System.currentTimeMillis());
    }

    private void onNameUpdated(Optional<String> channelId) {
        // Only an update for the loaded contact's key refreshes the unread count.
        if (channelId.isPresent() && channelId.get().equals(contactKey)) {
            count.setValue(profileRepository.getUnreadCount(contactKey));
            lastUpdated.setValue(System.currentTimeMillis());
        }
    }

    private void onMembershipChanged(Optional<Set<Integer>> ids) {
        boolean isPresent = ids.isPresent() && ids.get().contains(contactId);
        selectedState.setValue(isPresent);
    }

    private void loadContact(int contactIndex) {
        // When nothing is found, the previous contact id, key and data are kept unchanged.
        Optional<Contact> contact = repository.findContactByRowId(contactIndex);
        if (contact.isPresent()) {
            contactId = contact.get().getUserId();
            contactKey = contact.get().getChannelId();
            contactData.setValue(contact.get());
        }
    }

    private void disposeSubscription() {
        if (subscription != null) {
            subscription.dispose();
        }
    }

    public LiveData<Long> getLastUpdated() {
        return lastUpdated;
    }

    public LiveData<Integer> getCount() {
        return count;
    }

    public Single<OperationResult> fetchLatest() {
        // The operation is built from position, not contactId, so it targets whatever position was
        // last set.
        return repository.unbanContact(OptionalInt.of(position));
    }

    public boolean isSelected() {
        // Reads false until the membership stream has delivered a value.
        return selectedState.getValue() != null ? selectedState.getValue() : false;
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        // The membership subscription is held apart from the added disposables, so it is released
        // here.
        disposeSubscription();
    }

    public Single<OperationResult> fetchProfile() {
        return repository.banContact(OptionalInt.of(position));
    }

    public Single<String> fetchNameById() {
        // The contact id is passed as its decimal string.
        return repository.getChannel(Optional.of(Integer.toString(contactId)));
    }

    public Single<OperationResult> fetchSnapshot() {
        return repository.deleteContact(OptionalInt.of(position));
    }

    /**
     * Determine if the given id is the current user's id.
     *
     * @param conferenceId the id to compare.
     * @return function call result.
     */
    public boolean isActive(int conferenceId) {
        return conferenceId == activeId;
    }

    /**
     * Get the loaded contact.
     *
     * @return contact data.
     */
    public LiveData<Contact> getContactData() {
        return contactData;
    }

    /**
     * Get unique contact key.
     *
     * @return contact identifier.
     */
    public String getContactKey() {
        return contactKey;
    }

    /**
     * Get private note.
     *
     * @return private note.
     */
    public String getNote() {
        // Without a loaded contact there is no note, and setNote does nothing.
        return contactKey != null ? notes.get(contactKey) : null;
    }

    /**
     * Set a private note.
     *
     * @param value note text.
     */
    public void setNote(String value) {
        if (contactKey != null) {
            // An empty or null value removes the note instead of storing it.
            if (TextUtils.isEmpty(value)) {
                notes.remove(contactKey);
            } else {
                notes.put(contactKey, value);
            }
        }
    }

    /**
     * Get the stored level override, or the default otherwise.
     *
     * @param defaultLevel contact level.
     * @return resolved level.
     */
    public int getLevelOrDefault(int defaultLevel) {
        int level = defaultLevel;
        if (Objects.nonNull(contactKey)
                && levelOverrides.containsKey(contactKey)) {
            Integer levelValue = levelOverrides.get(contactKey);
            // A stored null falls back to the default level.
            level = Objects.nonNull(levelValue) ? levelValue : level;
        }
        return level;
    }

    /**
     * Request the status for the contact.
     *
     * @return the chat manager's completion, or a completed one without a contact.
     */
    public Completable getStatus() {
        if (Objects.isNull(contactKey)) {
            // Without a contact key an already completed result is returned, so callers never get
            // null.
            return Completable.complete();
        } else {
            return profileRepository.loadOlderMessagesAsync(contactKey);
        }
    }

    /**
     * Run the chat sync for the contact.
     *
     * @return the chat manager's completion, or a completed one without a contact.
     */
    public Completable syncChat() {
        if (Objects.isNull(contactKey)) {
            return Completable.complete();
        }
        return profileRepository.fetchHistoryAsync(contactKey);
    }

    /**
     * Get contact identifier.
     *
     * @return contact user ID.
     */
    public int getContactId() {
        return contactId;
    }

    /**
     * Get selected state.
     *
     * @return selected state.
     */
    public LiveData<Boolean> getSelectedState() {
        return selectedState;
    }

    /**
     * Update status.
     *
     * @param textValue status text to set.
     */
    public Completable updateStatus(String textValue) {
        if (Objects.isNull(contactKey)) {
            return Completable.complete();
        } else {
            // The message is sent as the current user, whose id comes from observeMyContact.
            return profileRepository.sendMessage(contactKey, activeId, textValue);
        }
    }

    /**
     * Get a cursor over the contact's chat, or an empty cursor without a contact.
     *
     * @return a {@link Cursor} instance.
     */
    public Cursor getRowCursor() {
        if (Objects.nonNull(contactKey)) {
            return profileRepository.getChatCursor(contactKey);
        } else {
            return new MatrixCursor(ChatDatabase.MESSAGE_COLUMNS, 0);
        }
    }

    /**
     * Overwrite a level override.
     *
     * @param levelOverride new level value.
     */
    public void setLevelOverride(int levelOverride) {
        if (Objects.nonNull(contactKey)) {
            levelOverrides.put(contactKey, levelOverride);
        }
    }

    /**
     * Save level value.
     *
     * @param levelInt new level value.
     */
    @SuppressLint("CheckResult")
    public void saveLevel(int levelInt) {
        // Negative levels and a missing contact are ignored silently.
        if (levelInt < 0 || Objects.isNull(contactKey)) {
            return;
        }
        // The result is not kept, so the save cannot be cancelled when the view model is cleared.
        profileRepository.markReadUpToAsync(contactKey, levelInt)
                .subscribe(ContactDetailViewModel::onSaveSuccess, ContactDetailViewModel::logError);
    }

    /**
     * Remove the contact's chat; errors are logged.
     */
    @SuppressLint("CheckResult")
    public void removeContact() {
        if (Objects.isNull(contactKey)) {
            return;
        }
        profileRepository.markChatReadAsync(contactKey)
                .subscribe(ContactDetailViewModel::onRemoveSuccess, ContactDetailViewModel::logFailure);
    }

    /**
     * Get position.
     *
     * @return position.
     */
    public int getPosition() {
        return position;
    }

    /**
     * Set position.
     *
     * @param newPosition position.
     */
    void setPosition(int newPosition) {
        // Setting the same position again skips the reload and resubscription.
        if (this.position == newPosition) {
            return;
        }
        this.position = newPosition;

        // The old membership subscription goes before the new one replaces it, so only one stays
        // active.
        disposeSubscription();
        loadContact(this.position);
        subscription = repository.observeOnlineUserIds()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onMembershipChanged);

        // The count falls back to zero when no contact was found at this position.
        count.setValue(contactKey != null ? profileRepository.getUnreadCount(contactKey) : 0);
        lastUpdated.setValue(System.currentTimeMillis());
    }

    public LiveData<Boolean> getBusyState() {
        return busy;
    }
}
