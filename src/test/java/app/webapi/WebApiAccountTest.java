package app.webapi;

import static org.junit.Assert.assertEquals;

import app.contacts.OperationResult;

import com.bravaren.manycam.remote.webapi.ApiStatus;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Sign up and sign in (jobs C23, C24) through the app's WebApi against the web API stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class WebApiAccountTest {
    @Rule public WebApiHost webApiHost = new WebApiHost();

    @Test
    public void signUpThenSignInAndAWrongPasswordIsDenied() throws Exception {
        WebApi api = new WebApi();
        assertEquals(ApiStatus.Success, ApiStatus.parse(api.register("ann@example.com", "secret1", true).blockingGet()));

        JSONObject signedIn = api.signIn("ann@example.com", "secret1").blockingGet();
        assertEquals(ApiStatus.Success, ApiStatus.parse(signedIn));
        assertEquals("ann@example.com", signedIn.getJSONObject("result").getJSONObject("data").getString("email"));

        // LoginFragment shows "incorrect name or password" for AccessDenied.
        assertEquals(ApiStatus.AccessDenied, ApiStatus.parse(api.signIn("ann@example.com", "secret2").blockingGet()));

        // SignUpFragment shows the field error of an Error reply next to the field.
        OperationResult again = OperationResult.fromJson(api.register("ann@example.com", "secret1", true).blockingGet());
        assertEquals(ApiStatus.Error, again.getResult());
        assertEquals("This email is already registered", again.getFirstString("email"));
    }
}
