// Stand-in for the Facebook SDK's login (Facebook's login servers are not here): logging in opens
// the stand-in login screen (FacebookActivity) for a result; its answer, handed back through the
// CallbackManager, becomes the current access token, with no password asked. The SDK's LoginResult
// is the project's cast.CastTags.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookActivity;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.internal.CallbackManagerImpl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import cast.CastTags;

public class LoginManager {
    /** The SDK's request code for its login screen. */
    public static final int LOGIN_REQUEST_CODE = 0xface;

    private static LoginManager instance;

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    /**
     * A CallbackManager not made here fails with ClassCastException, where the SDK throws
     * FacebookException.
     */
    public void registerCallback(CallbackManager callbackManager, FacebookCallback<CastTags> callback) {
        ((CallbackManagerImpl) callbackManager).registerCallback(LOGIN_REQUEST_CODE,
                (resultCode, data) -> onLoginResult(resultCode, data, callback));
    }

    /**
     * Read and publish logins are the same here, while the SDK rejects a publish permission passed
     * to a read login and the reverse.
     */
    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        logIn(activity, permissions);
    }

    public void logInWithPublishPermissions(Activity activity, Collection<String> permissions) {
        logIn(activity, permissions);
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }

    private void logIn(Activity activity, Collection<String> permissions) {
        FacebookSdk.sdkInitialize(activity);
        activity.startActivityForResult(new Intent(activity, FacebookActivity.class)
                .putStringArrayListExtra(FacebookActivity.EXTRA_PERMISSIONS, new ArrayList<>(permissions)), LOGIN_REQUEST_CODE);
    }

    private boolean onLoginResult(int resultCode, Intent data, FacebookCallback<CastTags> callback) {
        if (resultCode == Activity.RESULT_CANCELED) {
            callback.onCancel();
            return true;
        }
        String token = data == null ? null : data.getStringExtra(FacebookActivity.EXTRA_ACCESS_TOKEN);
        if (token == null) {
            callback.onError(new FacebookException("Login failed"));
            return true;
        }
        // Permissions granted earlier stay granted
        Set<String> granted = new HashSet<>(data.getStringArrayListExtra(FacebookActivity.EXTRA_PERMISSIONS));
        AccessToken current = AccessToken.getCurrentAccessToken();
        if (current != null) {
            granted.addAll(current.getPermissions());
        }
        // a long-lived user token: 60 days
        AccessToken accessToken = new AccessToken(token, null, null, granted, null, null, null,
                new Date(System.currentTimeMillis() + TimeUnit.DAYS.toMillis(60)), null, null);
        AccessToken.setCurrentAccessToken(accessToken);
        // No permission is ever declined here, so the last set is always empty; the SDK lists
        // those the user refused.
        callback.onSuccess(new CastTags(accessToken, null, granted, Collections.emptySet()));
        return true;
    }
}
