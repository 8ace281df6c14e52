// Stand-in for the Facebook Android SDK's com.facebook.login.LoginManager (facebook-login 16.x; the
// login screen needs Facebook's app and servers, not available here; see maps/libraries.md §2.2).
// The SDK's LoginResult is the project's copy cast.CastTags. A plain stand-in: logIn* opens no
// screen; the registered callback hears a result only when a test delivers one.
package com.facebook.login;

import android.app.Activity;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.Profile;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import cast.CastTags;

public class LoginManager {
    private static LoginManager instance;
    private FacebookCallback<CastTags> callback;
    private List<String> requestedPermissions = Collections.emptyList();

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<CastTags> callback) {
        this.callback = callback;
    }

    public void unregisterCallback(CallbackManager callbackManager) {
        this.callback = null;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        requestedPermissions = new ArrayList<>(permissions);
    }

    public void logInWithPublishPermissions(Activity activity, Collection<String> permissions) {
        requestedPermissions = new ArrayList<>(permissions);
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
        Profile.setCurrentProfile(null);
    }
}
