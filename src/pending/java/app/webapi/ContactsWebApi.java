package app.webapi;

import com.bravaren.manycam.R;

import g7.k_2;

import java.io.IOException;

import app.contacts.ContactAction;

import o1.b_2;
import o1.d_2;

import org.json.JSONException;
import org.json.JSONObject;

import x7.a_2;

public class ContactsWebApi extends WebApiClient {
    /**
     * Safe to read context here only because the WebApiClient constructor injects it before this
     * initializer runs.
     */
    private final String contactsUrl = context.getString(R.string.url_contacts_web_api);

    /**
     * Every contact operation posts to contactsUrl with command type "contact_operation".
     * ContactAction in "operation_type" chooses the action.
     */
    private JSONObject approveContact(d_2 contactId, b_2<String> accessToken) throws IOException, JSONException {
        requireConnected();
        JSONObject operationData = new JSONObject();
        operationData.put("operation_type", ContactAction.approve);
        operationData.put("contact_id", contactId.f());

        JSONObject request = buildRequest(accessToken.h(), "contact_operation", operationData);
        JSONObject response = postJson(contactsUrl, request);

        return response;
    }

    /**
     * Only fields for which d() is true are sent, so the server can receive any subset of name,
     * email and username, including none.
     */
    private JSONObject addContact(b_2<String> name, b_2<String> email, b_2<String> username, b_2<String> accessToken) throws IOException, JSONException {
        requireConnected();
        JSONObject operationData = new JSONObject();
        operationData.put("operation_type", ContactAction.add);

        if (name.d()) operationData.put("name", name.h());
        if (email.d()) operationData.put("email", email.h());
        if (username.d()) operationData.put("username", username.h());

        JSONObject request = buildRequest(accessToken.h(), "contact_operation", operationData);
        JSONObject response = postJson(contactsUrl, request);

        return response;
    }

    private JSONObject banContact(d_2 contactId, b_2<String> accessToken) throws IOException, JSONException {
        requireConnected();
        JSONObject operationData = new JSONObject();
        operationData.put("operation_type", ContactAction.ban);
        operationData.put("contact_id", contactId.f());

        JSONObject request = buildRequest(accessToken.h(), "contact_operation", operationData);
        JSONObject response = postJson(contactsUrl, request);

        return response;
    }

    private JSONObject deleteContact(d_2 contactId, b_2<String> accessToken) throws IOException, JSONException {
        requireConnected();
        JSONObject operationData = new JSONObject();
        operationData.put("operation_type", ContactAction.delete);
        operationData.put("contact_id", contactId.f());

        JSONObject request = buildRequest(accessToken.h(), "contact_operation", operationData);
        JSONObject response = postJson(contactsUrl, request);

        return response;
    }

    /**
     * Sends empty operation data. The command type alone selects the list request.
     */
    private JSONObject getContactList(b_2<String> accessToken) throws IOException, JSONException {
        requireConnected();
        JSONObject operationData = new JSONObject();
        JSONObject request = buildRequest(accessToken.h(), "get_contact_list", operationData);
        JSONObject response = postJson(contactsUrl, request);

        return response;
    }

    private JSONObject declineContact(d_2 contactId, b_2<String> accessToken) throws IOException, JSONException {
        requireConnected();
        JSONObject operationData = new JSONObject();
        operationData.put("operation_type", ContactAction.decline);
        operationData.put("contact_id", contactId.f());

        JSONObject request = buildRequest(accessToken.h(), "contact_operation", operationData);
        JSONObject response = postJson(contactsUrl, request);

        return response;
    }

    private JSONObject unbanContact(d_2 contactId, b_2<String> accessToken) throws IOException, JSONException {
        requireConnected();
        JSONObject operationData = new JSONObject();
        operationData.put("operation_type", ContactAction.unban);
        operationData.put("contact_id", contactId.f());

        JSONObject request = buildRequest(accessToken.h(), "contact_operation", operationData);
        JSONObject response = postJson(contactsUrl, request);

        return response;
    }

    /**
     * Unlike addContact, name is sent unconditionally, without checking d().
     */
    private JSONObject changeContactName(d_2 contactId, b_2<String> name, b_2<String> accessToken) throws IOException, JSONException {
        requireConnected();
        JSONObject operationData = new JSONObject();
        operationData.put("operation_type", ContactAction.change);
        operationData.put("contact_id", contactId.f());
        operationData.put("name", name.h());

        JSONObject request = buildRequest(accessToken.h(), "contact_operation", operationData);
        JSONObject response = postJson(contactsUrl, request);

        return response;
    }


    // Asynchronous wrappers around the blocking requests above.

    public k_2<JSONObject> changeContactNameAsync(b_2<String> accessToken, d_2 contactId, b_2<String> name) {
        // Each wrapper defers the blocking call into g and schedules it with m(a_2.b()). Nothing
        // runs until the result is consumed, and calls are still serialized by requestLock.
        return k_2
                .g(() -> changeContactName(contactId, name, accessToken))
                .m(a_2.b());
    }

    public k_2<JSONObject> approveContactAsync(b_2<String> accessToken, d_2 contactId) {
        return k_2
                .g(() -> approveContact(contactId, accessToken))
                .m(a_2.b());
    }

    public k_2<JSONObject> addContactAsync(b_2<String> accessToken, b_2<String> name, b_2<String> email, b_2<String> username) {
        return k_2
                .g(() -> addContact(name, email, username, accessToken))
                .m(a_2.b());
    }

    public k_2<JSONObject> banContactAsync(b_2<String> accessToken, d_2 contactId) {
        return k_2
                .g(() -> banContact(contactId, accessToken))
                .m(a_2.b());
    }

    public k_2<JSONObject> deleteContactAsync(b_2<String> accessToken, d_2 contactId) {
        return k_2
                .g(() -> deleteContact(contactId, accessToken))
                .m(a_2.b());
    }

    public k_2<JSONObject> getContactListAsync(b_2<String> accessToken) {
        return k_2
                .g(() -> getContactList(accessToken))
                .m(a_2.b());
    }

    public k_2<JSONObject> declineContactAsync(b_2<String> accessToken, d_2 contactId) {
        return k_2
                .g(() -> declineContact(contactId, accessToken))
                .m(a_2.b());
    }

    public k_2<JSONObject> unbanContactAsync(b_2<String> accessToken, d_2 contactId) {
        return k_2
                .g(() -> unbanContact(contactId, accessToken))
                .m(a_2.b());
    }

}
