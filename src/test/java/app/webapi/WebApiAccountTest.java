package app.webapi;

import static org.junit.Assert.assertEquals;


import com.bravaren.manycam.remote.webapi.ApiStatus;


import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebApiAccountTest {
    @Rule public WebApiHost webApiHost = new WebApiHost();

    @Test
    public void signUpThenSignIn() throws Exception {
        WebApi api = new WebApi();
        JSONObject registered = api.register("ann@example.com", "secret1", true).blockingGet();
        assertEquals(ApiStatus.Success, ApiStatus.parse(registered));
        JSONObject signedIn = api.signIn("ann@example.com", "secret1").blockingGet();
        assertEquals(ApiStatus.Success, ApiStatus.parse(signedIn));
        JSONObject wrong = api.signIn("ann@example.com", "secret2").blockingGet();
        assertEquals(ApiStatus.AccessDenied, ApiStatus.parse(wrong));
    }
}
