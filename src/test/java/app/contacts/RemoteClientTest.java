/*
 * Exercises RemoteClient against the test host. The first test connects with Ann's token, sees
 * contact list and presence events caused by Bob's actions, and checks the delayed close after
 * release. The second test stops the host and counts Connecting states to check the retry
 * schedule. TestObservers subscribe to the state and event streams before acquire, so the first
 * Connecting is never missed. The computation scheduler is replaced by a TestScheduler, so the 30
 * s close delay and the retry waits pass only when the test moves it, while work posted to the
 * main looper is run by idling it by hand.
 */
package app.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import api.ConnectionState;

import app.functional.Optional;
import app.functional.OptionalInt;
import app.webapi.ContactsWebApi;
import app.webapi.WebApiHost;

import io.reactivex.observers.TestObserver;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.schedulers.TestScheduler;

import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The socket (job E45): RemoteClient connects with the session's token through the connect call
 * and the websocket stand-in, hears the contact events, closes 30 s after the last release, and
 * retries failed connects on its schedule.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteClientTest {
    @Rule public WebApiHost webApiHost = new WebApiHost();

    /**
     * Both tests replace RxJava's schedulers, so they are put back after each one.
     */
    @After
    public void resetSchedulers() {
        RxJavaPlugins.reset();
    }

    /**
     * Polls up to 200 times with 50 ms sleeps, about 10 s, and idles the main looper on each pass
     * so work posted there runs; the final check fails with the given message.
     */
    private static void waitFor(String what, java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int wait = 0; wait < 200 && !condition.getAsBoolean(); wait++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(what, condition.getAsBoolean());
    }

    /**
     * Counts every emission of a state, so repeated connect attempts show even when the last state
     * is the same.
     */
    private static long count(TestObserver<ConnectionState> states, ConnectionState state) {
        return states.values().stream().filter(s -> s == state).count();
    }

    @Test
    public void connectsWithTheTokenHearsContactEventsAndClosesAfterTheLastRelease() throws Exception {
        TestScheduler clock = new TestScheduler();
        RxJavaPlugins.setComputationSchedulerHandler(scheduler -> clock);
        String ann = WebApiHost.signUp("ann@example.com", "secret1");
        String bob = WebApiHost.signUp("bob@example.com", "secret2");
        new StunHostsLoader().loginState.setToken(Optional.of(ann));

        RemoteClient client = new RemoteClient();
        TestObserver<ConnectionState> states = client.getStateEvents().test();
        TestObserver<SocketMessage> listChanges = client.getContactListEvents().test();
        TestObserver<SocketMessage> presence = client.getContactStatusEvents().test();
        // Runs what was posted to the main looper during construction and subscription before
        // acquire starts a connect.
        shadowOf(Looper.getMainLooper()).idle();
        client.acquire();
        // Exactly one Connecting before Connected means the first attempt succeeded with no retry.
        waitFor("connected", () -> count(states, ConnectionState.Connecting) == 1 && states.values().get(states.valueCount() - 1) == ConnectionState.Connected);

        // Bob asks to add Ann: her list changed.
        ContactsWebApi contacts = new ContactsWebApi();
        contacts.addContactAsync(Optional.of(bob), Optional.empty(), Optional.of("ann@example.com"), Optional.empty()).blockingGet();
        // Waits up to 10 s for the event; the empty runnable is the wait strategy, so the wait
        // spins.
        listChanges.awaitCount(1, () -> { }, 10000);
        assertEquals("contact_list_changed", listChanges.values().get(0).getCommand());

        // Ann approves; when Bob comes online she hears of it.
        JSONObject list = contacts.getContactListAsync(Optional.of(ann)).blockingGet();
        // Ann's list holds one entry, Bob's pending request, read at position 0.
        JSONObject request = list.getJSONObject("result").getJSONObject("data").getJSONArray("contact_list").getJSONObject(0);
        assertEquals("pending_in", request.getString("status"));
        contacts.approveContactAsync(Optional.of(ann), OptionalInt.of(request.getInt("contact_id"))).blockingGet();
        SocketConnection bobsSocket = new SocketConnection();
        // A separate socket signed in as Bob; his connecting is what makes Ann hear an online
        // status.
        assertEquals(SocketConnection.ConnectResult.Connected, bobsSocket.connect(Optional.of(bob)).blockingGet());
        presence.awaitCount(1, () -> { }, 10000);
        // The presence event names Bob by the user_id taken from Ann's contact list entry.
        assertEquals(request.getString("user_id"), presence.values().get(0).getData().getString("user_id"));
        assertEquals("online", presence.values().get(0).getData().getString("status"));

        // The keep-alive ping, an empty binary frame, is answered.
        TestObserver<byte[]> pongs = bobsSocket.getBinaryEvents().test();
        bobsSocket.sendPing();
        pongs.awaitCount(1, () -> { }, 10000);
        pongs.assertValueCount(1);

        // The socket stays up for 30 s after the last release.
        client.release();
        // At 29 s after release the last state must still be Connected; the sleep gives a
        // background close time to show before the check.
        clock.advanceTimeBy(29, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(300);
        assertEquals(ConnectionState.Connected, states.values().get(states.valueCount() - 1));
        // The 30th second fires the close timer, and the close is then polled because it can
        // finish off the test thread.
        clock.advanceTimeBy(1, TimeUnit.SECONDS);
        waitFor("closed", () -> states.values().get(states.valueCount() - 1) == ConnectionState.Disconnected);
    }

    @Test
    public void failedConnectsAreRetriedAfter0And0Then30Seconds() throws Exception {
        // Each connect fails at once on the test thread, inside the retry tick that started it.
        TestScheduler clock = new TestScheduler();
        RxJavaPlugins.setComputationSchedulerHandler(scheduler -> clock);
        // With io on the trampoline each connect runs and fails synchronously, so state counts can
        // be read right after each clock step.
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.trampoline());
        new StunHostsLoader().loginState.setToken(Optional.of(WebApiHost.signUp("ann@example.com", "secret1")));
        // With the host stopped, every connect fails.
        webApiHost.stop();

        RemoteClient client = new RemoteClient();
        TestObserver<ConnectionState> states = client.getStateEvents().test();
        shadowOf(Looper.getMainLooper()).idle();
        client.acquire();
        // acquire makes the first attempt at once, before any clock step.
        assertEquals(1, count(states, ConnectionState.Connecting));
        // triggerActions runs the zero-delay actions, including those scheduled while it runs, so
        // both immediate retries happen here: 1 + 2 = 3.
        clock.triggerActions();
        assertEquals("retried at once twice", 3, count(states, ConnectionState.Connecting));
        clock.advanceTimeBy(29, TimeUnit.SECONDS);
        // Nothing more happens until the 30 s wait is over.
        assertEquals(3, count(states, ConnectionState.Connecting));
        // The 30 s retry fails too and is retried at once twice; the next wait is 60 s.
        clock.advanceTimeBy(1, TimeUnit.SECONDS);
        assertEquals(6, count(states, ConnectionState.Connecting));
        clock.advanceTimeBy(59, TimeUnit.SECONDS);
        assertEquals(6, count(states, ConnectionState.Connecting));
        clock.advanceTimeBy(1, TimeUnit.SECONDS);
        // Another three attempts 60 s later, 6 + 3 = 9, so the wait after the second round grew
        // from 30 s to 60 s.
        assertEquals(9, count(states, ConnectionState.Connecting));
    }
}
