// Stand-in for the Facebook SDK's login (its login screen and servers are not here): logging in
// opens no screen and completes nothing. The SDK's LoginResult is the project's cast.CastTags.
package com.facebook.login;

import android.app.Activity;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.Collection;

import cast.CastTags;

public class LoginManager {
    private static LoginManager instance;

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<CastTags> callback) {
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
    }

    public void logInWithPublishPermissions(Activity activity, Collection<String> permissions) {
    }
}
