/*
 * Sends contact-management commands to one URL taken from the app's string resources and returns
 * the server's parsed JSON reply. Each private method checks connectivity, fills an operation data
 * object, wraps it with the inherited buildRequest and posts it with postJson, all blocking on the
 * calling thread. The public Async methods wrap those calls in RxJava Singles that do nothing
 * until subscribed and then run on the IO scheduler. Every request passes through the static lock
 * in postJson, so concurrent subscriptions are sent one after another.
 */
package app.webapi;

import com.bravaren.manycam.R;

import io.reactivex.Single;

import java.io.IOException;

import app.contacts.ContactAction;

import app.functional.Optional;
import app.functional.OptionalInt;

import org.json.JSONException;
import org.json.JSONObject;

import io.reactivex.schedulers.Schedulers;

public class ContactsWebApi extends WebApiClient {
    /**
     * Field initializers run after the WebApiClient constructor, which calls
     * Injector.inject(this), so this lookup relies on context having been set by that call.
     */
    private final String contactsUrl = context.getString(R.string.url_contacts_web_api);

    /**
     * Sends a contact_operation with the approve action; for contact 42 the data object holds
     * operation_type and contact_id 42. contactId and accessToken are read without a presence
     * check, unlike the optional fields of addContact.
     */
    private JSONObject approveContact(OptionalInt contactId, Optional<String> accessToken) throws IOException, JSONException {
        // Runs first, so when offline no JSON is built, no network call is made and
        // NotConnectedException goes straight to the caller.
        requireConnected();
        JSONObject operationData = new JSONObject();
        operationData.put("operation_type", ContactAction.approve);
        operationData.put("contact_id", contactId.getAsInt());

        JSONObject request = buildRequest(accessToken.get(), "contact_operation", operationData);
        // Blocks until the whole reply is read; a status other than 200 throws from postJson
        // instead of returning a body.
        JSONObject response = postJson(contactsUrl, request);

        return response;
    }

    /**
     * Only present values become keys, so with just an email the data object holds operation_type
     * and email. Nothing checks that at least one is present, so three empty values send
     * operation_type alone.
     */
    private JSONObject addContact(Optional<String> name, Optional<String> email, Optional<String> username, Optional<String> accessToken) throws IOException, JSONException {
        requireConnected();
        JSONObject operationData = new JSONObject();
        operationData.put("operation_type", ContactAction.add);

        if (name.isPresent()) operationData.put("name", name.get());
        if (email.isPresent()) operationData.put("email", email.get());
        if (username.isPresent()) operationData.put("username", username.get());

        JSONObject request = buildRequest(accessToken.get(), "contact_operation", operationData);
        JSONObject response = postJson(contactsUrl, request);

        return response;
    }

    /**
     * Same request shape as approveContact, differing only in the ban action.
     */
    private JSONObject banContact(OptionalInt contactId, Optional<String> accessToken) throws IOException, JSONException {
        requireConnected();
        JSONObject operationData = new JSONObject();
        operationData.put("operation_type", ContactAction.ban);
        operationData.put("contact_id", contactId.getAsInt());

        JSONObject request = buildRequest(accessToken.get(), "contact_operation", operationData);
        JSONObject response = postJson(contactsUrl, request);

        return response;
    }

    private JSONObject deleteContact(OptionalInt contactId, Optional<String> accessToken) throws IOException, JSONException {
        requireConnected();
        JSONObject operationData = new JSONObject();
        operationData.put("operation_type", ContactAction.delete);
        operationData.put("contact_id", contactId.getAsInt());

        JSONObject request = buildRequest(accessToken.get(), "contact_operation", operationData);
        JSONObject response = postJson(contactsUrl, request);

        return response;
    }

    /**
     * Unlike the other methods, this uses command type get_contact_list with an empty data object,
     * so no operation_type is sent.
     */
    private JSONObject getContactList(Optional<String> accessToken) throws IOException, JSONException {
        requireConnected();
        JSONObject operationData = new JSONObject();
        JSONObject request = buildRequest(accessToken.get(), "get_contact_list", operationData);
        JSONObject response = postJson(contactsUrl, request);

        return response;
    }

    private JSONObject declineContact(OptionalInt contactId, Optional<String> accessToken) throws IOException, JSONException {
        requireConnected();
        JSONObject operationData = new JSONObject();
        operationData.put("operation_type", ContactAction.decline);
        operationData.put("contact_id", contactId.getAsInt());

        JSONObject request = buildRequest(accessToken.get(), "contact_operation", operationData);
        JSONObject response = postJson(contactsUrl, request);

        return response;
    }

    private JSONObject unbanContact(OptionalInt contactId, Optional<String> accessToken) throws IOException, JSONException {
        requireConnected();
        JSONObject operationData = new JSONObject();
        operationData.put("operation_type", ContactAction.unban);
        operationData.put("contact_id", contactId.getAsInt());

        JSONObject request = buildRequest(accessToken.get(), "contact_operation", operationData);
        JSONObject response = postJson(contactsUrl, request);

        return response;
    }

    /**
     * Unlike addContact, name is read unconditionally here, so a rename needs contactId, name and
     * accessToken all present.
     */
    private JSONObject changeContactName(OptionalInt contactId, Optional<String> name, Optional<String> accessToken) throws IOException, JSONException {
        requireConnected();
        JSONObject operationData = new JSONObject();
        operationData.put("operation_type", ContactAction.change);
        operationData.put("contact_id", contactId.getAsInt());
        operationData.put("name", name.get());

        JSONObject request = buildRequest(accessToken.get(), "contact_operation", operationData);
        JSONObject response = postJson(contactsUrl, request);

        return response;
    }


    // Asynchronous wrappers around the blocking requests above.

    public Single<JSONObject> changeContactNameAsync(Optional<String> accessToken, OptionalInt contactId, Optional<String> name) {
        // fromCallable defers the blocking call until subscription and subscribeOn moves it to the
        // IO pool; any exception it throws, including NotConnectedException and the non-200
        // RuntimeException, reaches the subscriber as onError. The token comes first here but last
        // in the private method.
        return Single
                .fromCallable(() -> changeContactName(contactId, name, accessToken))
                .subscribeOn(Schedulers.io());
    }

    public Single<JSONObject> approveContactAsync(Optional<String> accessToken, OptionalInt contactId) {
        return Single
                .fromCallable(() -> approveContact(contactId, accessToken))
                .subscribeOn(Schedulers.io());
    }

    /**
     * The Optionals are passed through unchanged, so fields absent here are also absent from the
     * request.
     */
    public Single<JSONObject> addContactAsync(Optional<String> accessToken, Optional<String> name, Optional<String> email, Optional<String> username) {
        return Single
                .fromCallable(() -> addContact(name, email, username, accessToken))
                .subscribeOn(Schedulers.io());
    }

    public Single<JSONObject> banContactAsync(Optional<String> accessToken, OptionalInt contactId) {
        return Single
                .fromCallable(() -> banContact(contactId, accessToken))
                .subscribeOn(Schedulers.io());
    }

    public Single<JSONObject> deleteContactAsync(Optional<String> accessToken, OptionalInt contactId) {
        return Single
                .fromCallable(() -> deleteContact(contactId, accessToken))
                .subscribeOn(Schedulers.io());
    }

    /**
     * Each subscription runs the callable again and posts a fresh request; keeping the Single does
     * not cache the reply.
     */
    public Single<JSONObject> getContactListAsync(Optional<String> accessToken) {
        return Single
                .fromCallable(() -> getContactList(accessToken))
                .subscribeOn(Schedulers.io());
    }

    public Single<JSONObject> declineContactAsync(Optional<String> accessToken, OptionalInt contactId) {
        return Single
                .fromCallable(() -> declineContact(contactId, accessToken))
                .subscribeOn(Schedulers.io());
    }

    public Single<JSONObject> unbanContactAsync(Optional<String> accessToken, OptionalInt contactId) {
        return Single
                .fromCallable(() -> unbanContact(contactId, accessToken))
                .subscribeOn(Schedulers.io());
    }

}
