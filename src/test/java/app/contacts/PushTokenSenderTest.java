/*
 * Drives the push token sender on a virtual clock so that its retry delay and per-user
 * deduplication can be checked by counting the tokens the test server received. RxJava's
 * computation scheduler is replaced by a TestScheduler and its io scheduler by a single-thread
 * executor. Timers therefore fire only when advance moves the clock, and advance then drains the
 * executor before reading the server's list. The FCM receiver service's onNewToken starts each
 * send, and login, logout and network callbacks are the other triggers. Both handlers are
 * installed before any login or service is created, and resetTime removes them afterwards.
 */
package app.contacts;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import app.functional.Optional;
import app.login.LoginViewModel;
import app.webapi.WebApi;
import app.webapi.WebApiHost;
import com.bravaren.manycam.service.FCMReceiverService;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.schedulers.TestScheduler;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/**
 * The push token's sending rules: a send that fails is retried 30 s later, a token already sent
 * for the user is not sent again when the network comes back, and another user gets it again,
 * also after the server refused it for the previous one.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTokenSenderTest {
    @Rule public WebApiHost webApiHost = new WebApiHost();
    /**
     * Virtual clock that replaces the computation scheduler; only advance moves it.
     */
    private final TestScheduler time = new TestScheduler();
    /**
     * Single thread behind the io scheduler, so a marker task submitted to it runs after every io
     * task queued before it.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();

    /**
     * Restores RxJava's default schedulers and stops the executor so the next test does not
     * inherit them.
     */
    @After
    public void resetTime() {
        RxJavaPlugins.reset();
        io.shutdown();
    }

    /**
     * Only changes the capabilities seen through the active network; unlike the chat test it fires
     * no callbacks, so the first test calls them itself.
     */
    private void setOnline(boolean online) {
        ConnectivityManager manager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        if (online) {
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        }
        shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), capabilities);
    }

    /** Runs what is due on the timer, and the requests it starts to their end. */
    private List<String> advance(long seconds) throws Exception {
        time.advanceTimeBy(seconds, TimeUnit.SECONDS);
        // The empty task's future returns only after the io work that the due timers queued has
        // run, so the requests it started have finished.
        io.submit(() -> { }).get();
        // The server's list is cumulative, so each assertion counts every token received since the
        // test began.
        return webApiHost.server.pushTokensReceived();
    }

    @Test
    public void aFailedSendIsRetriedAfter30sSentOncePerUserAndTokenAndAgainForAnotherUser() throws Exception {
        RxJavaPlugins.setComputationSchedulerHandler(scheduler -> time);
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.from(io));
        WebApiHost.signUp("ann@example.com", "secret1");
        WebApiHost.signUp("bob@example.com", "secret2");
        LoginViewModel login = new LoginViewModel();
        login.login("ann@example.com", "secret1").blockingGet();

        setOnline(false);
        // A new token arrives while offline, and the first attempt fails without reaching the
        // server.
        Robolectric.setupService(FCMReceiverService.class).onNewToken("push-1");
        assertEquals(Collections.emptyList(), advance(0));
        setOnline(true);
        // Back online, the retry still waits the full 30 s: nothing at 29 s, and the token at 29 +
        // 1 = 30 s.
        assertEquals(Collections.emptyList(), advance(29));
        assertEquals(Collections.singletonList("push-1"), advance(1));

        // The network coming back asks again: the token is already sent for this user.
        Set<ConnectivityManager.NetworkCallback> callbacks = shadowOf(RuntimeEnvironment.getApplication()
                .getSystemService(ConnectivityManager.class)).getNetworkCallbacks();
        setOnline(false);
        // The callbacks get null as the network; only the lost-then-available sequence matters
        // here.
        callbacks.forEach(callback -> callback.onLost(null));
        setOnline(true);
        callbacks.forEach(callback -> callback.onAvailable(null));
        // Still one entry after 30 more seconds, so neither the callbacks nor a leftover retry
        // sent the token again.
        assertEquals(Collections.singletonList("push-1"), advance(30));

        login.getAccount().logoutAsync().blockingAwait();
        login.login("bob@example.com", "secret2").blockingGet();
        // A different user gets the same token sent again, so the server now holds it twice.
        assertEquals(Arrays.asList("push-1", "push-1"), advance(0));
    }

    @Test
    public void aRefusedSendLeavesTheNextUsersSendFree() throws Exception {
        RxJavaPlugins.setComputationSchedulerHandler(scheduler -> time);
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.from(io));
        String annElsewhere = WebApiHost.signUp("ann@example.com", "secret1");
        WebApiHost.signUp("bob@example.com", "secret2");
        LoginViewModel login = new LoginViewModel();
        login.login("ann@example.com", "secret1").blockingGet();
        // Lets the work started by Ann's login finish before her session is ended elsewhere.
        advance(0);

        // Ann signs out on another device, which ends all her sessions: the server refuses the token.
        new WebApi().logout(Optional.of(annElsewhere)).blockingGet();
        Robolectric.setupService(FCMReceiverService.class).onNewToken("push-1");
        // The refused send adds nothing to the server's list.
        assertEquals(Collections.emptyList(), advance(0));
        // The server refuses her logout too; this device signs out all the same.
        login.getAccount().logoutAsync().onErrorComplete().blockingAwait();
        login.login("bob@example.com", "secret2").blockingGet();
        // Bob's login still sends the token, so the refusal under Ann left nothing that blocks the
        // next user's send.
        assertEquals(Collections.singletonList("push-1"), advance(0));
    }
}
