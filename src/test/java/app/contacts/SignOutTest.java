/*
 * Covers two things the account code relies on. ApiStatus.parse must map a reply's result.status
 * to an enum regardless of case and reject unknown values. A refused reload must clear the session
 * token. The second test sets the token on the session store reached through StunHostsLoader,
 * signs in a second client with its own device info, and then ends the session on the server so
 * that the next device reload is refused. tokenStream shows the sign-out, and setting a new token
 * shows that the refused repository loads again.
 */
package app.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import app.functional.Optional;
import app.webapi.WebApi;
import app.webapi.WebApiClientFields;
import app.webapi.WebApiHost;

import com.bravaren.manycam.remote.webapi.ApiStatus;

import io.reactivex.observers.TestObserver;

import java.util.List;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The reply statuses the account jobs rest on: how a status is read, and an access_denied /
 * not_authorized reply signing the app out.
 */
@RunWith(RobolectricTestRunner.class)
public class SignOutTest {
    @Rule public WebApiHost webApiHost = new WebApiHost();

    @Test
    public void statusIsReadIgnoringCaseAndAnUnknownOneFails() throws Exception {
        // Upper-case ACCESS_DENIED still parses, so the match ignores case.
        assertEquals(ApiStatus.AccessDenied, ApiStatus.parse(new JSONObject("{\"result\":{\"status\":\"ACCESS_DENIED\"}}")));
        assertEquals(ApiStatus.ErrorToken, ApiStatus.parse(new JSONObject("{\"result\":{\"status\":\"error_token\"}}")));
        try {
            ApiStatus.parse(new JSONObject("{\"result\":{\"status\":\"maybe\"}}"));
            fail("an unknown status is not a status");
        } catch (RuntimeException expected) {
            // The failure message must name the unknown value.
            assertTrue(expected.getMessage().contains("maybe"));
        }
    }

    @Test
    public void devicesLoadForTheSessionAndATokenTheServerNoLongerKnowsSignsOut() throws Exception {
        SessionStore session = new StunHostsLoader().loginState; // the graph's one store
        String token = WebApiHost.signUp("ann@example.com", "secret1");
        session.setToken(Optional.of(token));

        // The same account signed in on a tablet: the device list has this device first, then it.
        WebApi tablet = new WebApi();
        // Gives the second client its own name, id and version so that it is listed as a separate
        // android device.
        WebApiClientFields.setClientInfo(tablet, new DeviceInfo("Tab 9", "tablet-1", "2.5.1d"));
        tablet.signIn("ann@example.com", "secret1").blockingGet();

        DeviceRepository repository = new DeviceRepository();
        TestObserver<List<Device>> devices = repository.getDevices().test();
        devices.awaitCount(1, () -> { }, 1000);
        // The list can first arrive with only this device, so the last emission is polled for up
        // to 10 s until it holds two.
        for (int wait = 0; wait < 100 && devices.values().get(devices.valueCount() - 1).size() < 2; wait++) {
            Thread.sleep(100);
        }
        List<Device> listed = devices.values().get(devices.valueCount() - 1);
        assertEquals(2, listed.size());
        assertTrue(listed.get(0).isSelf());
        assertEquals("tablet-1", listed.get(1).getId());
        assertEquals(DeviceType.android, listed.get(1).getType());

        // Signed out on the server (as from another device): the next reload is refused.
        new WebApi().logout(Optional.of(token)).blockingGet();
        // skip(1) drops the first emission, the token already set, so the first value seen is the
        // change.
        TestObserver<Optional<String>> tokens = session.tokenStream().skip(1).test();
        // The load in this new repository is the one that gets refused and signs the app out.
        TestObserver<List<Device>> refused = new DeviceRepository().getDevices().test();
        tokens.awaitCount(1, () -> { }, 10000);
        assertTrue("signed out", tokens.values().get(0).isEmpty());
        assertTrue(session.getToken().isEmpty());
        // The earlier repository's list is emptied too once the session ends.
        devices.assertValueAt(devices.valueCount() - 1, List::isEmpty);

        // Signing in again loads the list again, also in the repository whose reload was refused.
        session.setToken(Optional.of(WebApiHost.signUp("ann@example.com", "secret1")));
        // The refused repository emits again once a new token is set, without being created again.
        refused.awaitCount(1, () -> { }, 1000);
        for (int wait = 0; wait < 100 && refused.values().get(refused.valueCount() - 1).size() < 2; wait++) {
            Thread.sleep(100);
        }
        assertEquals("reloaded after signing in again", 2, refused.values().get(refused.valueCount() - 1).size());
    }
}
