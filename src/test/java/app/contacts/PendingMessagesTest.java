/*
 * Checks end to end that a chat message sent while the connectivity manager reports no internet is
 * stored as unsent and later reaches the other user once the network is reported back. Ann and Bob
 * are signed up and linked so that Ann's contact record carries the chat channel. Ann's token is
 * set in the session before the chat manager is taken. setOnline both updates the shadow
 * connectivity state and calls every registered network callback, so listeners and capability
 * checks see the same change. Column 6 of the chat cursor is compared against MessageSentStatus
 * ordinals.
 */
package app.contacts;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import app.functional.Optional;
import app.functional.OptionalInt;
import app.preview.LivePreview;
import app.webapi.MessagesWebApi;
import app.webapi.WebApiHost;

import org.json.JSONArray;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/**
 * A chat message sent while the device is offline stays unsent, and is sent when the network
 * comes back (ChatManager's resend of pending messages).
 */
@RunWith(RobolectricTestRunner.class)
public class PendingMessagesTest {
    /**
     * Rule around each test for the web API host that the signUp, link and contactOf calls below
     * go to.
     */
    @Rule public WebApiHost webApiHost = new WebApiHost();

    /**
     * Offline means a capabilities object without NET_CAPABILITY_INTERNET, not a missing active
     * network; callbacks get onAvailable or onLost for that same active network.
     */
    private static void setOnline(boolean online) {
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        if (online) {
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        }
        // The capabilities are set before the callbacks fire, so a listener that reads them inside
        // its callback already sees the new state.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
            if (online) {
                callback.onAvailable(connectivity.getActiveNetwork());
            } else {
                callback.onLost(connectivity.getActiveNetwork());
            }
        }
    }

    @Test
    public void aMessageSentOfflineIsSentWhenTheNetworkReturns() throws Exception {
        String ann = WebApiHost.signUp("ann@example.com", "secret1");
        String bob = WebApiHost.signUp("bob@example.com", "secret2");
        WebApiHost.link(bob, "ann@example.com", ann);
        String channel = WebApiHost.contactOf(ann).getJSONObject("im").getString("channel");
        new StunHostsLoader().loginState.setToken(Optional.of(ann));
        ChatManager chat = new ContactRepository().chatManager; // the graph's one chat manager

        setOnline(false);
        // The offline send is expected to fail; onErrorComplete turns that error into completion
        // so blockingAwait returns and the stored row can be checked.
        chat.sendMessage(channel, 0, "Sent offline").onErrorComplete().blockingAwait();
        try (Cursor messages = chat.getChatCursor(channel)) {
            messages.moveToFirst();
            // The only row so far is the offline message, so the first row's status must still be
            // Unsent.
            assertEquals(MessageSentStatus.Unsent.ordinal(), messages.getInt(6));
        }

        setOnline(true);
        MessagesWebApi bobsMessages = new MessagesWebApi();
        // Polls Bob's new messages on the channel until at least one arrives, which needs the
        // resend after setOnline(true).
        LivePreview.waitFor("Bob gets the message", () -> bobsMessages.getNewMessagesAsync(Optional.of(bob), Optional.of(channel), OptionalInt.empty())
                .blockingGet().getJSONObject("result").getJSONObject("data").getJSONArray("messages").length() > 0);
        JSONArray received = bobsMessages.getNewMessagesAsync(Optional.of(bob), Optional.of(channel), OptionalInt.empty())
                .blockingGet().getJSONObject("result").getJSONObject("data").getJSONArray("messages");
        // Each resend trigger (the network's return, the contact list's reload) sends every unsent
        // row, so the message may arrive more than once (see the README).
        assertEquals("Sent offline", received.getJSONObject(0).getString("message"));
        LivePreview.waitFor("the message is sent in the chat", () -> {
            try (Cursor messages = chat.getChatCursor(channel)) {
                // Starts false on an empty cursor so the wait cannot pass before the row exists;
                // moveToNext from before the first row then visits every row, duplicates included,
                // and all must be Sent.
                boolean sent = messages.getCount() > 0;
                while (messages.moveToNext()) {
                    sent &= messages.getInt(6) == MessageSentStatus.Sent.ordinal();
                }
                return sent;
            }
        });
    }
}
