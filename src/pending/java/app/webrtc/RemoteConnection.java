package app.webrtc;

import android.annotation.SuppressLint;
import android.content.res.Resources;

import app.contacts.SessionStore;
import app.contacts.Device;
import app.contacts.StunHost;
import app.contacts.StunHostsLoader;

import app.di2.Injector;

import app.logging.LoggerFacade;

import app.webapi.ChannelService;

import com.bravaren.manycam.CommandType;
import com.bravaren.manycam.R;
import com.bravaren.manycam.remote.webapi.ApiStatus;

import threading.ThreadPool;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Drives a remote session. stop() runs token, STUN hosts, channel creation, then session connect;
 * start() tears everything down.
 */
public final class RemoteConnection implements MediaControl {

	private static final String TAG = "h0";
	private final ConnectionCallbacks listener;
	SessionStore backend;
	StunHostsLoader apiClient;
	ChannelService channelService;
	Resources resources;
	private j7.b_2 connectSubscription;
	private j7.b_2 createSubscription;
	private j7.b_2 stunSubscription;
	private final boolean secureConnection;
	private final String channelId;
	private final Device settings;
	private RemoteConnector currentSession;
	private final FrameObserver callbackHandler;
	private final SessionLogger eventSink;

	/**
	 * The disconnecting flag is checked at each async step so teardown stops later steps from
	 * starting a session.
	 */
	private volatile boolean connected = false;
	private volatile boolean disconnecting = false;
	private final RemoteConnector.ConnectorListener sessionCallbacks = new RemoteConnector.ConnectorListener() {
		@Override
		public void onDisconnecting() {
			listener.onDisconnecting();
		}

		@Override
		public void onConnecting() {
			listener.onConnecting();
		}

		@Override
		public void onRetry() {
			listener.onRetry();
			// A retry disposes all subscriptions and the current session.
			disposeAll();
		}

		@Override
		public void onFailure(String message) {
			reportError(message);
		}

		@Override
		public void onConnected() {
			connected = true;
			listener.onConnected();
		}

		@Override
		public void onError(String message) {
			listener.onError(message);
			disposeAll();
		}
	};

	public RemoteConnection(Device settings, String channelId, boolean secureConnection, ConnectionCallbacks eventHandler,
							FrameObserver callbackHandler, SessionLogger eventSink) {
		Injector.inject(this);
		this.settings = settings;
		this.channelId = channelId;
		this.secureConnection = secureConnection;
		this.listener = eventHandler;
		this.callbackHandler = callbackHandler;
		this.eventSink = eventSink;
	}

	/**
	 * The token result is checked before the disconnecting flag, so a missing token is reported
	 * even during teardown.
	 */
	private void onAccessTokenResult(o1.b_2<String> accessToken) {
		if (!accessToken.d()) {
			reportError(resources.getString(R.string.err_not_logged_in));
			return;
		}
		if (disconnecting) {
			return;
		}
		// The STUN request is stored in createSubscription, and channel creation in
		// stunSubscription; disposeAll clears both either way.
		createSubscription = apiClient.loadStunHosts().k(
				hosts -> onStunHostsReceived(accessToken, hosts),
				this::onStunHostsError
		);
	}

	private void onAccessTokenError(Throwable e) {
		LoggerFacade.errorFormat(TAG, "Failed to retrieve access token", e);
		reportError(resources.getString(R.string.err_not_logged_in));
	}

	private void disposeAll() {
		if (null != connectSubscription) {
			connectSubscription.dispose();
			connectSubscription = null;
		}
		if (null != createSubscription) {
			createSubscription.dispose();
			createSubscription = null;
		}
		if (null != stunSubscription) {
			stunSubscription.dispose();
			stunSubscription = null;
		}
		if (null != currentSession) {
			// The session is disconnected but the reference is kept, so later getters still reach
			// it.
			currentSession.disconnect();
		}
	}

	@SuppressLint("CheckResult")
	private void createChannel(o1.b_2<String> accessToken, List<StunHost> stunHosts) {
		if (disconnecting) {
			return;
		}
		stunSubscription = channelService.createChannel(accessToken,
				o1.b_2.e(settings.getId()), o1.b_2.f(channelId),
				o1.c_2.c(secureConnection)).k(
				res -> onChannelCreated(stunHosts, res),
				this::onChannelCreateError
		);
	}

	private void reportError(String message) {
		listener.onError(message);
		// Hang-up runs on the helper executor, not on the reporting thread.
		ThreadPool.getInstance().submitRunnable(CommandType.Helper.executor, () -> hangUpQuietly());
	}

	private String errorMessageFor(ApiStatus status) {
		switch (status) {
			case AccessDenied:
			case NotAuthorized: {
				return resources.getString(R.string.msg_access_denied);
			}
			case InvalidCommand: {
				return resources.getString(R.string.msg_invalid_command);
			}
			case ChannelExpired: {
				return resources.getString(R.string.msg_channel_expired);
			}
			default: {
				return resources.getString(R.string.msg_system_error);
			}
		}
	}

	private void onChannelCreated(List<StunHost> stunHosts, JSONObject res) throws JSONException {
		ApiStatus status = ApiStatus.parse(res);
		// A non-success status is reported even while disconnecting.
		if (status != ApiStatus.Success) {
			LoggerFacade.errorFormat(TAG, "createChannel failed: %s", status);
			reportError(errorMessageFor(status));
		} else {
			if (disconnecting) {
				return;
			}
			SignalingChannel data = ChannelParser.parse(res.getJSONObject("result").getJSONObject("data"));
			currentSession = RemoteConnector.create(data, stunHosts, settings.getApiVersion(), secureConnection,
					sessionCallbacks, callbackHandler, eventSink);
			currentSession.connect();
		}
	}

	private void onChannelCreateError(Throwable e) {
		LoggerFacade.errorFormat(TAG, "createChannel failed", e);
		reportError(e.getLocalizedMessage());
	}

	private void hangUpQuietly() {
		try {
			// start() performs the disconnect despite its name.
			start();
		} catch (Exception ex) {
			LoggerFacade.error(TAG, "Failed to hangUpCall", ex);
		}
	}

	private void onStunHostsReceived(o1.b_2<String> accessToken, List<StunHost> stunHosts) {
		createChannel(accessToken, stunHosts);
	}

	private void onStunHostsError(Throwable e) {
		LoggerFacade.errorFormat(TAG, "updateStunHosts failed", e);
		reportError(e.getLocalizedMessage());
	}

	public g7.a_2 getStreamInfo(int presetId) {
		// The current session is assumed set; calling this before a channel is created fails.
		return currentSession.makePresetActiveAsync(presetId);
	}

	public g7.a_2 getStreamInfoWithParams(int userId, int playlistId, int index) {
		return currentSession.activatePlaylistItemAsync(userId, playlistId, index);
	}

	@Override
	public void pause() {
		// Empty
	}

	@Override
	public String getStatus() {
		return channelId == null ? "" : channelId;
	}

	@Override
	public synchronized void start() {
		LoggerFacade.info(TAG, "Disconnecting...");
		// The flag is never cleared, so after this call a new stop() stops before creating a
		// channel.
		disconnecting = true;
		listener.onDisconnecting();
		disposeAll();
		listener.onRetry();
		LoggerFacade.info(TAG, "Disconnected");
	}

	@Override
	public synchronized void stop() {
		// Does nothing once connected; it only starts connecting.
		if (connected) {
			return;
		}
		LoggerFacade.info(TAG, "Connecting...");
		// Takes only the first token value.
		connectSubscription = backend.getAccessToken().G(1L).C(this::onAccessTokenResult, this::onAccessTokenError);
	}

	/**
	 * These streams assume a session already exists.
	 */
	public g7.g_2<Boolean> observeConnected() {
		return currentSession.accessGrantedStream();
	}

	public g7.g_2<JSONObject> observeSessionInfo() {
		return currentSession.commandStream();
	}

	public g7.g_2<JSONObject> observeSessionUpdates() {
		return currentSession.presetsStream();
	}
}
