// Stand-in for the Facebook SDK's login button: a plain button that, as the real one does, asks
// LoginManager to log in with the permissions set, or to log out when a login is current.
package com.facebook.login.widget;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.util.AttributeSet;
import android.widget.Button;

import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.login.LoginManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LoginButton extends Button {
    private final List<String> permissions = new ArrayList<>();
    private final AccessTokenTracker tracker = new AccessTokenTracker() {
        @Override
        protected void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken) {
            showState();
        }
    };

    public LoginButton(Context context) {
        this(context, null);
    }

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        showState();
        setOnClickListener(v -> onClick());
    }

    public void setPermissions(String... permissions) {
        this.permissions.clear();
        this.permissions.addAll(Arrays.asList(permissions));
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        tracker.startTracking();
        showState();
    }

    @Override
    protected void onDetachedFromWindow() {
        tracker.stopTracking();
        super.onDetachedFromWindow();
    }

    private void showState() {
        // Fixed English labels, where the SDK's button takes them from its localized resources.
        setText(AccessToken.getCurrentAccessToken() == null ? "Log in with Facebook" : "Log out");
    }

    private void onClick() {
        // Logging out happens at once, without the confirmation dialog the SDK's button shows by
        // default.
        if (AccessToken.getCurrentAccessToken() != null) {
            LoginManager.getInstance().logOut();
            return;
        }
        Activity activity = findActivity(getContext());
        if (activity != null) {
            LoginManager.getInstance().logInWithPublishPermissions(activity, new ArrayList<>(permissions));
        }
    }

    private static Activity findActivity(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }
}
