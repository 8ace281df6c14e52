/*
 * Wraps Facebook SDK login and the Graph API calls that list a user's groups and pages and create
 * live videos. The constructor registers this object with LoginManager and starts profile and
 * access-token trackers. Login results, profile changes and logouts therefore flow back into the
 * three listener fields, which start as no-op objects and can be swapped at any time. A cached
 * loginState gates the public request methods. Each request runs asynchronously; its handler
 * parses the JSON, stores the result and notifies StreamListener, while failures go to
 * StatusListener.onLoginError. setResources must be called before any failure path runs, because
 * every error text except raw Graph messages comes from resources.
 */
package app.facebook;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;

import app.logging.LoggerFacade;

import cast.CastTags;

import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookRequestError;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.LoggingBehavior;
import com.facebook.Profile;
import com.facebook.ProfileTracker;
import com.facebook.login.LoginManager;
import com.bravaren.manycam.R;

import facebook.GroupInfo;
import facebook.PageInfo;

import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookLiveManager implements FacebookCallback<CastTags> {

	private static final String TAG = "f";
	/**
	 * Receives activity results through onActivityResult and routes login outcomes to this
	 * object's FacebookCallback methods.
	 */
	private final CallbackManager callbackManager;
	private StreamListener listener;
	private StatusListener statusListener;
	private LoginCallback loginCallback;
	private Resources resources;
	/**
	 * Last page list from /me/accounts: null before any load and after logout, and an empty array
	 * after clearResults.
	 */
	private PageInfo[] pages;
	/**
	 * Last group list from /me/groups: null before any load, after logout and after clearResults.
	 */
	private GroupInfo[] groups;
	/**
	 * Changes only in refreshLoginState, so a token that expires afterwards still reads LoggedIn
	 * until the next refresh.
	 */
	private LoginState loginState;

	/**
	 * Default StreamListener that ignores every event; resetListener restores it, so the trackers
	 * and response handlers can always call listener without a null check.
	 */
	private final StreamListener noOpListener = new StreamListener() {
		@Override
		public void onGroupsLoaded(GroupInfo[] groups) {
		}

		@Override
		public void onPagesLoaded(PageInfo[] pages) {
		}

		@Override
		public void onStarting() {
		}

		@Override
		public void onStreamReady(String streamUrl, String streamKey) {
		}

		@Override
		public void onAccessTokenChanged(Profile newAccessToken) {
		}
	};

	/**
	 * Default StatusListener that ignores every event; resetStatusListener restores it.
	 */
	private final StatusListener noOpStatusListener = new StatusListener() {
		@Override
		public void onLoginCancelled() {
		}

		@Override
		public void onLoginError(String message) {
		}

		@Override
		public void onLoginSucceeded() {
		}
	};

	public FacebookLiveManager() {
		FacebookSdk.addLoggingBehavior(LoggingBehavior.GRAPH_API_DEBUG_INFO);
		FacebookSdk.addLoggingBehavior(LoggingBehavior.DEVELOPER_ERRORS);
		FacebookSdk.addLoggingBehavior(LoggingBehavior.INCLUDE_ACCESS_TOKENS);
		FacebookSdk.addLoggingBehavior(LoggingBehavior.INCLUDE_RAW_RESPONSES);
		// Field initializers have already run here, so the no-op objects exist before they are
		// assigned.
		listener = noOpListener;
		statusListener = noOpStatusListener;
		loginCallback = FacebookLiveManager::noOpLoginAction;
		callbackManager = CallbackManager.Factory.create();
		// Registers this object as the receiver of every LoginManager login result delivered
		// through callbackManager.
		LoginManager.getInstance().registerCallback(callbackManager, this);
		refreshLoginState();
		// Relays each current-profile change to the listener set at that moment; the argument is
		// the new Profile, not a token.
		new ProfileTracker() {
			@Override
			protected void onCurrentProfileChanged(Profile oldToken, Profile newToken) {
				listener.onAccessTokenChanged(newToken);
			}
		}.startTracking();

		new AccessTokenTracker() {
			@Override
			protected void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken) {
				// A null current token means the user logged out. The login callback runs first,
				// then listener receives empty arrays, and finally the cached lists become null,
				// so getGroups and getPages return null rather than the empty arrays just sent.
				if (null == currentAccessToken) {
					loginCallback.onLoggedOut();
					listener.onGroupsLoaded(new GroupInfo[0]);
					listener.onPagesLoaded(new PageInfo[0]);
					groups = null;
					pages = null;
				}
			}
		}.startTracking();
	}

	/**
	 * Both empty methods serve as LoginCallback method references: noOpLoginAction is the initial
	 * callback and noOpAction is the one resetLoginCallback installs.
	 */
	private static void noOpAction() {
	}

	private static void noOpLoginAction() {
	}

	private void reportError(String message) {
		statusListener.onLoginError(message);
	}

	/**
	 * Maps Graph error codes to user text: code 190 yields err_streaming_not_allowed and 475
	 * yields err_suspicious_activity. Any other code, say 100, passes the SDK's own message
	 * through. The log always records the raw code and message.
	 */
	private void handleGraphError(FacebookRequestError error) {
		String message;
		switch (error.getErrorCode()) {
			case 190: {
				message = resources.getString(R.string.err_streaming_not_allowed);
				break;
			}
			case 475: {
				message = resources.getString(R.string.err_suspicious_activity);
				break;
			}
			default: {
				message = error.getErrorMessage();
				break;
			}
		}
		reportError(message);
		LoggerFacade.error(TAG, String.format(Locale.US,
				"Attempt to start streaming to Facebook returned the error: code %d, message: %s", error.getErrorCode(),
				error.getErrorMessage()), error.getException());
	}

	/**
	 * LoggedIn only when a current token exists and has not expired; a null or expired token
	 * leaves NotLoggedIn.
	 */
	private void refreshLoginState() {
		loginState = LoginState.NotLoggedIn;
		AccessToken token = AccessToken.getCurrentAccessToken();
		if ((null != token) && (!token.isExpired())) {
			loginState = LoginState.LoggedIn;
		}
	}

	// Methods for starting stream
	private void startLiveVideo(String targetId, Bundle params, String accessToken) {
		// A null accessToken posts with the logged-in user's token; otherwise createPageToken
		// wraps the given string. onStarting fires before the request is sent. With targetId
		// "12345" the call is a POST to "/12345/live_videos", answered in onStartStreamResponse.
		AccessToken token;
		if (null == accessToken) {
			token = AccessToken.getCurrentAccessToken();
		} else {
			token = createPageToken(accessToken);
		}
		listener.onStarting();
		new GraphRequest(token, String.format(Locale.US, "/%s/live_videos", targetId), params, HttpMethod.POST,
				this::onStartStreamResponse).executeAsync();
	}

	private void requestUserGroups() {
		// GET /me/groups with the current user token; onGroupsResponse handles the reply.
		new GraphRequest(AccessToken.getCurrentAccessToken(), "/me/groups", null, HttpMethod.GET, this::onGroupsResponse).executeAsync();
	}

	private void requestUserPages() {
		// GET /me/accounts with the current user token; onPagesResponse handles the reply.
		new GraphRequest(AccessToken.getCurrentAccessToken(), "/me/accounts", null, HttpMethod.GET, this::onPagesResponse).executeAsync();
	}

	/**
	 * Builds a token from the given string that borrows the application id, user id, and granted
	 * and declined permissions of the current user token, so a current token must exist; the
	 * remaining constructor arguments are null.
	 */
	private AccessToken createPageToken(String accessToken) {
		AccessToken userToken = AccessToken.getCurrentAccessToken();
		return new AccessToken(accessToken, userToken.getApplicationId(), userToken.getUserId(), userToken.getPermissions(), userToken.getDeclinedPermissions(),
				null, null, null, null, null);
	}

	/**
	 * Graph errors go through handleGraphError. A missing body, or a missing "id" or
	 * "secure_stream_url" key, reports err_failed_to_start_streaming. On success onStreamReady
	 * receives the "id" value first and the "secure_stream_url" value second.
	 */
	private void onStartStreamResponse(GraphResponse response) {
		FacebookRequestError error = response.getError();
		if (null != error) {
			handleGraphError(error);
			return;
		}
		try {
			JSONObject result = response.getJSONObject();
			if (null == result) {
				LoggerFacade.error(TAG, "Failed to receive JSONObject response from Facebook, returned null");
				reportError(resources.getString(R.string.err_failed_to_start_streaming));
				return;
			}
			String broadcastId = result.getString("id");
			String streamUrl = result.getString("secure_stream_url");
			listener.onStreamReady(broadcastId, streamUrl);
		} catch (JSONException ex) {
			LoggerFacade.error(TAG, "Failed to parse response from facebook", ex);
			reportError(resources.getString(R.string.err_failed_to_start_streaming));
		}
	}

	private void onGroupsResponse(GraphResponse response) {
		FacebookRequestError error = response.getError();
		if (null != error) {
			handleGraphError(error);
			return;
		}
		try {
			JSONObject result = response.getJSONObject();
			if (null == result) {
				LoggerFacade.error(TAG, "Failed to receive JSONObject response from Facebook, returned null");
				reportError(resources.getString(R.string.err_failed_to_get_groups));
				return;
			}
			JSONArray data = result.getJSONArray("data");
			// The cached array is replaced before notifying, so getGroups already returns the new
			// list inside onGroupsLoaded. An empty "data" array yields a zero-length array, and
			// each entry must be a JSON object.
			groups = new GroupInfo[data.length()];
			for (int i=0; i<groups.length; ++i) {
				groups[i] = new GroupInfo((JSONObject) data.get(i));
			}
			listener.onGroupsLoaded(groups);
		} catch (JSONException ex) {
			LoggerFacade.error(TAG, "Failed to parse response from facebook", ex);
			reportError(resources.getString(R.string.err_failed_to_start_streaming));
		}
	}

	private void onPagesResponse(GraphResponse response) {
		FacebookRequestError error = response.getError();
		if (null != error) {
			handleGraphError(error);
			return;
		}
		try {
			JSONObject result = response.getJSONObject();
			if (null == result) {
				LoggerFacade.error(TAG, "Failed to receive JSONObject response from Facebook, returned null");
				reportError(resources.getString(R.string.err_failed_to_get_pages));
				return;
			}
			JSONArray data = result.getJSONArray("data");
			// Same parsing as for groups: each "data" entry from /me/accounts becomes a PageInfo,
			// cached in pages before onPagesLoaded fires.
			pages = new PageInfo[data.length()];
			for (int i=0; i<pages.length; ++i) {
				pages[i] = new PageInfo((JSONObject) data.get(i));
			}
			listener.onPagesLoaded(pages);
		} catch (JSONException ex) {
			LoggerFacade.error(TAG, "Failed to parse response from facebook", ex);
			reportError(resources.getString(R.string.err_failed_to_start_streaming));
		}
	}

	// Interface FacebookCallback<CastTags>
	@Override
	public void onCancel() {
		LoggerFacade.debug(TAG, "onCancel");
		// The cached state is refreshed before the status listener hears the outcome, so a
		// listener that calls a request method sees the current token.
		refreshLoginState();
		statusListener.onLoginCancelled();
	}

	@Override
	public void onError(FacebookException exception) {
		LoggerFacade.error(TAG, "Failed to login to Facebook", exception);
		refreshLoginState();
		// A failed login also drops cached results: groups become null and pages an empty array.
		clearResults();
		reportError(resources.getString(R.string.err_failed_to_login_to_facebook));
	}

	@Override
	public void onSuccess(CastTags castTags) {
		LoggerFacade.debug(TAG, "onSuccess");
		// Asks the SDK to load the profile for the new token; the ProfileTracker started in the
		// constructor relays it once it changes.
		Profile.fetchProfileForCurrentAccessToken();
		refreshLoginState();
		statusListener.onLoginSucceeded();
	}
	
	// Public interface
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Must be called from the hosting activity's onActivityResult; without it, login outcomes
		// never reach onSuccess, onCancel or onError.
		callbackManager.onActivityResult(requestCode, resultCode, data);
	}

	public void startStreaming(String targetId, Bundle params, String accessToken) {
		// Uses the cached state without refreshing it. NotLoggedIn only logs and reports
		// err_failed_to_start_streaming, with no request sent.
		switch (loginState) {
			case LoggedIn: {
				startLiveVideo(targetId, params, accessToken);
				break;
			}
			case NotLoggedIn: {
				LoggerFacade.error(TAG, "Incorrect attempt to request streaming before connecting", null);
				reportError(resources.getString(R.string.err_failed_to_start_streaming));
				break;
			}
		}
	}

	public void requestGroups() {
		// Same gate as startStreaming; when not logged in it reports err_failed_to_get_groups.
		switch (loginState) {
			case LoggedIn: {
				requestUserGroups();
				break;
			}
			case NotLoggedIn: {
				LoggerFacade.error(TAG, "Incorrect attempt to request user groups before connecting", null);
				reportError(resources.getString(R.string.err_failed_to_get_groups));
				break;
			}
		}
	}

	public void requestPages() {
		// Same gate as startStreaming; when not logged in it reports err_failed_to_get_pages.
		switch (loginState) {
			case LoggedIn: {
				requestUserPages();
				break;
			}
			case NotLoggedIn: {
				LoggerFacade.error(TAG, "Incorrect attempt to request user pages before connecting", null);
				reportError(resources.getString(R.string.err_failed_to_get_pages));
				break;
			}
		}
	}

	/**
	 * Leaves groups null but pages an empty array, so callers of getGroups must handle null.
	 */
	public void clearResults() {
		groups = null;
		pages = new PageInfo[0];
	}

	public GroupInfo[] getGroups() {
		return groups;
	}

	public PageInfo[] getPages() {
		return pages;
	}

	/**
	 * Checks the permissions granted to the current token, so a user must be logged in; true means
	 * the permission string is absent.
	 */
	public boolean lacksPermission(String permission) {
		return !AccessToken.getCurrentAccessToken().getPermissions().contains(permission);
	}

	public void setListener(StreamListener listener) {
		this.listener = listener;
	}

	public void resetListener() {
		this.listener = noOpListener;
	}

	public boolean needsLogin() {
		// Refreshes first, so unlike the request methods it notices a token that has expired since
		// the last login callback.
		refreshLoginState();
		return loginState != LoginState.LoggedIn;
	}

	public void setStatusListener(StatusListener statusListener) {
		this.statusListener = statusListener;
	}

	public void resetStatusListener() {
		this.statusListener = noOpStatusListener;
	}

	public void setLoginCallback(LoginCallback loginCallback) {
		this.loginCallback = loginCallback;
	}

	public void resetLoginCallback() {
		this.loginCallback = FacebookLiveManager::noOpAction;
	}

	public void setResources(Resources resources) {
		this.resources = resources;
	}

	public void logIn(Activity activity) {
		// Requests the three publish permissions in PERMISSIONS; the outcome arrives through
		// onActivityResult and then onSuccess, onCancel or onError.
		LoginManager.getInstance().logInWithPublishPermissions(activity, Arrays.asList(PERMISSIONS));
	}

	public void logInReadOnly(Activity activity) {
		// Read login with no extra permissions; results follow the same path as logIn.
		LoginManager.getInstance().logInWithReadPermissions(activity, Collections.emptyList());
	}

	// Constants
	public static final String[] PERMISSIONS = new String[] { "publish_video", "publish_to_groups", "pages_manage_posts" };

	/**
	 * Only two states exist, and the switch statements in the request methods handle both.
	 */
	public enum LoginState {
		NotLoggedIn,
		LoggedIn
	}

	public interface LoginCallback {
		void onLoggedOut();
	}

	public interface StreamListener {
		void onAccessTokenChanged(Profile newAccessToken);
		/**
		 * Fires just before the live-video request is sent.
		 */
		void onStarting();
		void onStreamReady(String streamUrl, String streamKey);
		void onPagesLoaded(PageInfo[] pages);
		void onGroupsLoaded(GroupInfo[] groups);
	}

	/**
	 * onLoginError also carries Graph and parsing failures from the stream, group and page
	 * requests, not only login problems.
	 */
	public interface StatusListener {
		void onLoginError(String message);
		void onLoginSucceeded();
		void onLoginCancelled();
	}
}
