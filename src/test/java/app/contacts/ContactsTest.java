/*
 * Exercises the contact list, add-contact, edit and chat screens end to end under Robolectric,
 * with the WebApiHost rule's server behind both accounts. Setup only signs Ann in. Each test
 * decides whether and how Bob is linked before openContacts starts the activity, then acts through
 * clicks and waits, checking the server side with contactOf and the web API clients. Views are
 * found through their fragment tags, and every check of asynchronous state goes through
 * LivePreview.waitFor rather than a single assertion.
 */
package app.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static app.webapi.WebApiHost.contactOf;
import static app.webapi.WebApiHost.link;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import app.contacts.SessionStore;
import app.contacts.SocketConnection;
import app.contacts.StunHostsLoader;
import app.functional.Optional;
import app.functional.OptionalInt;
import app.preview.LivePreview;
import app.webapi.ContactsWebApi;
import app.webapi.MessagesWebApi;
import app.webapi.WebApi;
import app.webapi.WebApiHost;
import com.bravaren.manycam.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Contacts and chat from the launcher activity, with two accounts on the web API and socket
 * stand-ins: Ann is signed in on the app, Bob acts through the web API and a socket of his own.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactsTest {
    @Rule public WebApiHost webApiHost = new WebApiHost();

    /**
     * Acts as Bob or Ann by the token passed in, to read server state and to act for Bob outside
     * the app.
     */
    private final ContactsWebApi contacts = new ContactsWebApi();
    private String ann;
    private String bob;
    private LivePreview preview;
    private Activity activity;

    @Before
    public void signIn() throws Exception {
        ann = WebApiHost.signUp("ann@example.com", "secret1");
        bob = WebApiHost.signUp("bob@example.com", "secret2");
        // A profile with its names, or the contact list asks for them first.
        new WebApi().updateContactProfileAsync(Optional.of(ann), Optional.empty(), Optional.of("Ann"), Optional.of("Lee"), Optional.empty()).blockingGet();
        SessionStore session = new StunHostsLoader().loginState; // the graph's one store
        // Setting the token before any test opens the activity makes the app start signed in as
        // Ann.
        session.setToken(Optional.of(ann));
    }

    @After
    public void stop() throws Exception {
        if (preview != null) {
            preview.stop();
        }
    }

    /** The launcher activity, its contacts button, the one-time notice, then the contact list. */
    private void openContacts() throws Exception {
        // Each test starts the preview itself after arranging Bob, so the list loads with that
        // state.
        preview = LivePreview.start();
        activity = preview.activity;
        activity.findViewById(R.id.contacts_button).performClick();
        AlertDialog notice = (AlertDialog) ShadowDialog.getLatestDialog();
        notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The header reads Contacts only once the list is connected, so the wait covers both the
        // fragment appearing and its connection.
        LivePreview.waitFor("the contact list is connected", () -> find("contact_list_fragment", R.id.header_text) != null
                && ((TextView) find("contact_list_fragment", R.id.header_text)).getText().toString().equals("Contacts"));
    }

    /** A view of the screen (fragment) with the given tag, or null while it does not show. */
    private <T extends View> T find(String screen, int id) {
        androidx.fragment.app.Fragment fragment = ((androidx.fragment.app.FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag(screen);
        return fragment == null || fragment.getView() == null ? null : fragment.getView().findViewById(id);
    }

    private RecyclerView list() {
        return find("contact_list_fragment", R.id.recycler_view);
    }

    /** The first row's view with the given id, once the list has it. */
    private View row(int id) throws Exception {
        // Waits for exactly one row, so a list holding a second contact would time out here. The
        // row's view is looked up again after the wait.
        LivePreview.waitFor("a contact row with its view", () -> list().getChildCount() == 1 && list().getChildAt(0).findViewById(id) != null);
        return list().getChildAt(0).findViewById(id);
    }

    private void menuItem(String title) {
        ViewGroup items = find("contact_list_fragment", R.id.items);
        // Menu entries are matched by their visible text; a missing title fails the test instead
        // of doing nothing.
        for (int i = 0; i < items.getChildCount(); i++) {
            if (((TextView) items.getChildAt(i)).getText().toString().equals(title)) {
                items.getChildAt(i).performClick();
                return;
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    private void confirm() throws Exception {
        // The delete confirmation is its own fragment tagged ConfirmDeleteDialog, shared by
        // contact deletion and request deletion.
        LivePreview.waitFor("the confirmation shows", () -> find("ConfirmDeleteDialog", R.id.accept_button) != null);
        find("ConfirmDeleteDialog", R.id.accept_button).performClick();
    }

    private String userName(String token) throws Exception {
        // Reads the account's own username from the my_contact part of its contact list response.
        return contacts.getContactListAsync(Optional.of(token)).blockingGet().getJSONObject("result").getJSONObject("data")
                .getJSONObject("my_contact").getString("username");
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    @Test
    public void theListShowsALinkedContactWithItsPresence() throws Exception {
        link(bob, "ann@example.com", ann);
        openContacts();
        // Linked but with no socket of his own yet, Bob shows with the online marker gone.
        assertTrue(text(row(R.id.contact_name)).startsWith("bob"));
        assertEquals(View.GONE, row(R.id.online_status_marker).getVisibility());

        SocketConnection bobsSocket = new SocketConnection();
        // Presence follows sockets: connecting one as Bob shows the marker, and closing it hides
        // the marker again.
        assertEquals(SocketConnection.ConnectResult.Connected, bobsSocket.connect(Optional.of(bob)).blockingGet());
        LivePreview.waitFor("Bob shows online", () -> row(R.id.online_status_marker).getVisibility() == View.VISIBLE);
        bobsSocket.close().blockingAwait();
        LivePreview.waitFor("Bob shows offline", () -> row(R.id.online_status_marker).getVisibility() == View.GONE);
    }

    @Test
    public void aContactIsAddedAndApprovedAndAnInvitationManagedAmongThePendingRequests() throws Exception {
        openContacts();
        activity.findViewById(R.id.add_contact_button).performClick();
        LivePreview.waitFor("the add-contact screen shows", () -> activity.findViewById(R.id.send_request_button) != null);
        // The identifier field sits inside an included item layout, so its EditText is found by
        // item_text within contact_identifier.
        EditText identifier = find("add_new_contact_fragment", R.id.contact_identifier).findViewById(R.id.item_text);
        // By user name: her own is refused with the server's message, Bob's is sent.
        identifier.setText(userName(ann));
        assertTrue(activity.findViewById(R.id.send_request_button).isEnabled());
        activity.findViewById(R.id.send_request_button).performClick();
        LivePreview.waitFor("the refusal shows", () -> "You cannot add yourself".equals(ShadowToast.getTextOfLatestToast()));
        identifier.setText(userName(bob));
        activity.findViewById(R.id.send_request_button).performClick();
        // Each side has its own entry: contactOf(bob) is Bob's entry for Ann and contactOf(ann) is
        // Ann's for Bob. So pending_in and pending_out describe the same request from both ends.
        LivePreview.waitFor("Ann's request waits for Bob", () -> contactOf(bob) != null && contactOf(ann) != null);
        assertEquals("pending_in", contactOf(bob).getString("status"));
        assertEquals("pending_out", contactOf(ann).getString("status"));
        // The name in Ann's entry is what her list shows in the request row.
        String name = contactOf(ann).getString("name");
        LivePreview.waitFor("the list shows the request", () -> text(row(R.id.upper_text_field)).equals(name));

        // Bob approves: the list hears of it and shows him linked.
        contacts.approveContactAsync(Optional.of(bob), OptionalInt.of(contactOf(bob).getInt("contact_id"))).blockingGet();
        LivePreview.waitFor("Bob is linked", () -> row(R.id.contact_name) != null && text(row(R.id.contact_name)).equals(name));
        assertEquals("linked", contactOf(ann).getString("status"));

        // An invitation by email waits among the pending requests until it is deleted there.
        activity.findViewById(R.id.add_contact_button).performClick();
        LivePreview.waitFor("the add-contact screen shows", () -> activity.findViewById(R.id.tab_layout) != null);
        com.google.android.material.tabs.TabLayout tabs = activity.findViewById(R.id.tab_layout);
        // The second tab holds the email invitation form, which also takes a display name.
        tabs.selectTab(tabs.getTabAt(1));
        identifier = find("add_new_contact_fragment", R.id.contact_identifier).findViewById(R.id.item_text);
        identifier.setText("dan@example.com");
        ((EditText) find("add_new_contact_fragment", R.id.contact_name).findViewById(R.id.item_text)).setText("Dan");
        activity.findViewById(R.id.send_request_button).performClick();
        // Two entries on Ann's list (Bob and the invitation) and the closed add-contact screen
        // together mark the invitation as sent.
        LivePreview.waitFor("the invitation is sent", () -> contacts.getContactListAsync(Optional.of(ann)).blockingGet()
                .getJSONObject("result").getJSONObject("data").getJSONArray("contact_list").length() == 2
                && find("add_new_contact_fragment", R.id.send_request_button) == null);
        activity.findViewById(R.id.add_contact_button).performClick();
        LivePreview.waitFor("the pending requests show", () -> activity.findViewById(R.id.pending_requests) != null
                && activity.findViewById(R.id.pending_requests).getVisibility() == View.VISIBLE);
        // Reopening the add-contact screen shows the pending section with a count of one, for the
        // invitation only.
        assertEquals("Pending requests (1)", text(activity.findViewById(R.id.pending_requests_list_title)));
        find("add_new_contact_fragment", R.id.expand_pending_requests).performClick();
        LivePreview.waitFor("Dan's invitation is listed", () -> find("add_new_contact_fragment", R.id.pending_request_contact_name) != null
                && text(find("add_new_contact_fragment", R.id.pending_request_contact_name)).equals("Dan"));
        find("add_new_contact_fragment", R.id.delete_request_button).performClick();
        confirm();
        // Deleting the invitation brings Ann's list back to Bob alone.
        LivePreview.waitFor("the invitation is deleted", () -> contacts.getContactListAsync(Optional.of(ann)).blockingGet()
                .getJSONObject("result").getJSONObject("data").getJSONArray("contact_list").length() == 1);
    }

    @Test
    public void aContactIsAcceptedBannedUnbannedRenamedAndDeletedAndARequestRejected() throws Exception {
        // A null third argument leaves Bob's request unanswered, so Ann's row offers accept and
        // reject.
        link(bob, "ann@example.com", null);
        openContacts();
        // Accepting from Ann's row links the contact; the wait checks Bob's entry, so both sides
        // must agree.
        row(R.id.accept_pending_request).performClick();
        LivePreview.waitFor("Bob is linked on both sides", () -> row(R.id.contact_name) != null
                && "linked".equals(contactOf(bob).getString("status")));

        row(R.id.upper_layout).performLongClick();
        menuItem("Ban");
        // A banned contact's row has no call section and unbanning brings it back, which is how
        // the two waits tell the states apart.
        LivePreview.waitFor("Bob is banned", () -> list().getChildCount() == 1 && list().getChildAt(0).findViewById(R.id.call_section) == null
                && "banned".equals(contactOf(ann).getString("status")));
        row(R.id.upper_layout).performLongClick();
        menuItem("Unban");
        LivePreview.waitFor("Bob is linked again", () -> list().getChildCount() == 1 && list().getChildAt(0).findViewById(R.id.call_section) != null
                && "linked".equals(contactOf(ann).getString("status")));

        row(R.id.upper_layout).performLongClick();
        menuItem("Edit");
        LivePreview.waitFor("the edit screen shows", () -> find("edit_contact_fragment", R.id.button_done) != null);
        ((EditText) find("edit_contact_fragment", R.id.contact_name).findViewById(R.id.item_text)).setText("Bobby");
        find("edit_contact_fragment", R.id.button_done).performClick();
        // The rename must reach both the server entry and the row before the edit screen is
        // checked for closing.
        LivePreview.waitFor("Bob is renamed", () -> "Bobby".equals(contactOf(ann).getString("name")) && text(row(R.id.contact_name)).equals("Bobby"));
        LivePreview.waitFor("the edit screen closes", () -> find("edit_contact_fragment", R.id.button_done) == null);

        row(R.id.upper_layout).performLongClick();
        menuItem("Delete");
        confirm();
        // Deleting on Ann's side removes both accounts' entries.
        LivePreview.waitFor("Bob is deleted on both sides", () -> contactOf(ann) == null && contactOf(bob) == null && list().getChildCount() == 0);

        // A second unanswered request gives a fresh row on which to check reject.
        link(bob, "ann@example.com", null);
        row(R.id.reject_pending_request).performClick();
        LivePreview.waitFor("the request is rejected", () -> contactOf(ann) == null && list().getChildCount() == 0);
    }

    @Test
    public void aChatMessageIsSentAndReceivedAndMarkedRead() throws Exception {
        link(bob, "ann@example.com", ann);
        SocketConnection bobsSocket = new SocketConnection();
        // Bob's socket is connected before the app opens and stays open until the end of the test.
        bobsSocket.connect(Optional.of(bob)).blockingGet();
        openContacts();
        row(R.id.call_button); // the row shows the linked contact (a click on an older row opens nothing)
        row(R.id.upper_layout).performClick();
        LivePreview.waitFor("the chat shows", () -> activity.findViewById(R.id.message_text) != null);
        ((EditText) activity.findViewById(R.id.message_text)).setText("Hello Bob");
        activity.findViewById(R.id.send_message_button).performClick();
        // Bob's entry holds the chat channel's id in its im part, and both sides use that channel.
        String channel = contactOf(bob).getJSONObject("im").getString("channel");
        MessagesWebApi messages = new MessagesWebApi();
        // Polls Bob's new messages on that channel until exactly one, Ann's, is there. The next
        // read fetches it again to check its text.
        LivePreview.waitFor("Bob has Ann's message", () -> messages.getNewMessagesAsync(Optional.of(bob), Optional.of(channel), OptionalInt.empty()).blockingGet()
                .getJSONObject("result").getJSONObject("data").getJSONArray("messages").length() == 1);
        JSONObject sent = messages.getNewMessagesAsync(Optional.of(bob), Optional.of(channel), OptionalInt.empty()).blockingGet()
                .getJSONObject("result").getJSONObject("data").getJSONArray("messages").getJSONObject(0);
        assertEquals("Hello Bob", sent.getString("message"));

        // Bob answers: the socket brings it to the open chat, which marks it read.
        messages.sendMessageAsync(Optional.of(bob), Optional.of(channel), Optional.of("Hi Ann")).blockingGet();
        RecyclerView chat = find("message_list_fragment", R.id.recycler_view);
        // Rows are in sending order: Ann's message at index 0 and Bob's reply at index 1.
        LivePreview.waitFor("the chat shows both messages", () -> chat.getChildCount() == 2
                && text(chat.getChildAt(1).findViewById(R.id.text)).equals("Hi Ann"));
        assertEquals("Hello Bob", text(chat.getChildAt(0).findViewById(R.id.text)));
        // total_unread is compared as the string 0, which it reaches only after the open chat
        // marks Bob's message read.
        LivePreview.waitFor("Ann has read Bob's message", () -> messages.getNewMessagesAsync(Optional.of(ann), Optional.of(channel), OptionalInt.empty()).blockingGet()
                .getJSONObject("result").getJSONObject("data").getString("total_unread").equals("0"));
        // Bob's socket is closed here because the test's @After only stops the preview.
        bobsSocket.close().blockingAwait();
    }
}
