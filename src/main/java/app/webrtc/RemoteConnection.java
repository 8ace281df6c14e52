/*
 * Runs the asynchronous setup of a remote session and relays its lifecycle to ConnectionCallbacks.
 * Each step is an Rx subscription kept in its own field, so disposeAll can cancel whatever is in
 * flight. The disconnecting flag is checked between steps, so a stop() during setup keeps later
 * steps from going further. Failures call reportError, which tells the listener and then runs
 * stop() on the thread pool. Connector events arrive through sessionCallbacks, and the connected
 * flag makes start() a no-op while a session is up.
 */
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

import app.functional.Optional;

import com.annimon.stream.OptionalBoolean;

import com.bravaren.manycam.CommandType;
import com.bravaren.manycam.R;
import com.bravaren.manycam.remote.webapi.ApiStatus;

import threading.ThreadPool;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;

import java.util.List;

import javax.inject.Inject;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Drives a remote session. start() runs token, STUN hosts, channel creation, then session connect;
 * stop() tears everything down.
 */
public final class RemoteConnection implements MediaControl {

	private static final String TAG = "h0";
	private final ConnectionCallbacks listener;
	@Inject SessionStore sessionStore;
	@Inject StunHostsLoader stunHostsLoader;
	@Inject ChannelService channelService;
	@Inject Resources resources;
	private Disposable accessTokenSubscription;
	private Disposable stunHostsSubscription;
	private Disposable createChannelSubscription;
	private final boolean secureConnection;
	private final String channelId;
	private final Device device;
	/**
	 * Set only after a successful channel creation; the stream and observe methods need it.
	 */
	private RemoteConnector currentSession;
	private final FrameObserver frameObserver;
	private final SessionLogger surfaceProvider;

	private volatile boolean connected = false;
	private volatile boolean disconnecting = false;
	/**
	 * Maps connector events onto the listener; a drop or an error after setup also disposes
	 * pending subscriptions and disconnects the connector.
	 */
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
		public void onDisconnected() {
			listener.onRetry();
			disposeAll();
		}

		@Override
		public void onSignalingDisconnected(String message) {
			// A signalling drop goes through reportError, so it also schedules a full stop() on
			// the thread pool.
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

	public RemoteConnection(Device device, String channelId, boolean secureConnection, ConnectionCallbacks listener,
							FrameObserver frameObserver, SessionLogger surfaceProvider) {
		Injector.inject(this);
		this.device = device;
		this.channelId = channelId;
		this.secureConnection = secureConnection;
		this.listener = listener;
		this.frameObserver = frameObserver;
		this.surfaceProvider = surfaceProvider;
	}

	private void onAccessTokenResult(Optional<String> accessToken) {
		// An absent token is reported even while a stop is under way, because the disconnecting
		// check comes after this one.
		if (!accessToken.isPresent()) {
			reportError(resources.getString(R.string.err_not_logged_in));
			return;
		}
		if (disconnecting) {
			return;
		}
		stunHostsSubscription = stunHostsLoader.loadStunHosts().subscribe(
				hosts -> onStunHostsReceived(accessToken, hosts),
				this::onStunHostsError
		);
	}

	private void onAccessTokenError(Throwable e) {
		LoggerFacade.errorFormat(TAG, "Failed to retrieve access token", e);
		reportError(resources.getString(R.string.err_not_logged_in));
	}

	/**
	 * Clears connected first so start() no longer returns early, then cancels each pending step
	 * and nulls its field; currentSession is disconnected but kept.
	 */
	private void disposeAll() {
		connected = false;
		if (null != accessTokenSubscription) {
			accessTokenSubscription.dispose();
			accessTokenSubscription = null;
		}
		if (null != stunHostsSubscription) {
			stunHostsSubscription.dispose();
			stunHostsSubscription = null;
		}
		if (null != createChannelSubscription) {
			createChannelSubscription.dispose();
			createChannelSubscription = null;
		}
		if (null != currentSession) {
			currentSession.disconnect();
		}
	}

	@SuppressLint("CheckResult")
	private void createChannel(Optional<String> accessToken, List<StunHost> stunHosts) {
		if (disconnecting) {
			return;
		}
		// A null channelId becomes an empty Optional; the device id and the secure flag are always
		// sent.
		createChannelSubscription = channelService.createChannel(accessToken,
				Optional.of(device.getId()), Optional.ofNullable(channelId),
				OptionalBoolean.of(secureConnection)).subscribe(
				res -> onChannelCreated(stunHosts, res),
				this::onChannelCreateError
		);
	}

	private void reportError(String message) {
		listener.onError(message);
		// The stop runs later on the thread pool rather than inline; since stop() and start() are
		// both synchronized, it waits for any start() in progress.
		ThreadPool.getInstance().submitRunnable(CommandType.Helper.code, () -> hangUpQuietly());
	}

	private String errorMessageFor(ApiStatus status) {
		// AccessDenied and NotAuthorized share one message; any status not listed gets
		// msg_system_error.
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
		// A non-success status is reported even after a stop. Only the success path checks
		// disconnecting before building the connector from result.data, the STUN hosts, the
		// device's API version and the secure flag.
		ApiStatus status = ApiStatus.parse(res);
		if (status != ApiStatus.Success) {
			LoggerFacade.errorFormat(TAG, "createChannel failed: %s", status);
			reportError(errorMessageFor(status));
		} else {
			if (disconnecting) {
				return;
			}
			AudioControl data = ChannelParser.parse(res.getJSONObject("result").getJSONObject("data"));
			currentSession = RemoteConnector.create(data, stunHosts, device.getApiVersion(), secureConnection,
					sessionCallbacks, frameObserver, surfaceProvider);
			currentSession.connect();
		}
	}

	private void onChannelCreateError(Throwable e) {
		LoggerFacade.errorFormat(TAG, "createChannel failed", e);
		reportError(e.getLocalizedMessage());
	}

	/**
	 * Runs only as the pooled task from reportError; any exception from stop() is logged instead
	 * of escaping the task.
	 */
	private void hangUpQuietly() {
		try {
			stop();
		} catch (Exception ex) {
			LoggerFacade.error(TAG, "Failed to hangUpCall", ex);
		}
	}

	private void onStunHostsReceived(Optional<String> accessToken, List<StunHost> stunHosts) {
		createChannel(accessToken, stunHosts);
	}

	private void onStunHostsError(Throwable e) {
		LoggerFacade.errorFormat(TAG, "updateStunHosts failed", e);
		reportError(e.getLocalizedMessage());
	}

	/**
	 * This method, getStreamInfoWithParams and the observe methods all delegate to currentSession,
	 * so they work only after onChannelCreated has built it.
	 */
	public Completable getStreamInfo(int presetId) {
		return currentSession.makePresetActiveAsync(presetId);
	}

	public Completable getStreamInfoWithParams(int userId, int playlistId, int index) {
		return currentSession.activatePlaylistItemAsync(userId, playlistId, index);
	}

	@Override
	public void pause() {
		// Empty
	}

	@Override
	public String getStatus() {
		// An absent channel id is reported as the empty string.
		return channelId == null ? "" : channelId;
	}

	@Override
	public synchronized void stop() {
		LoggerFacade.info(TAG, "Disconnecting...");
		// The flag is never cleared, so after this call a new start() stops before creating a
		// channel.
		disconnecting = true;
		// The listener hears onDisconnecting before teardown and onRetry after it.
		listener.onDisconnecting();
		disposeAll();
		listener.onRetry();
		LoggerFacade.info(TAG, "Disconnected");
	}

	@Override
	public synchronized void start() {
		if (connected) {
			return;
		}
		LoggerFacade.info(TAG, "Connecting...");
		// take(1) uses only the first token the store emits; that token starts the chain in
		// onAccessTokenResult.
		accessTokenSubscription = sessionStore.getAccessToken().take(1L).subscribe(this::onAccessTokenResult, this::onAccessTokenError);
	}

	public Observable<Boolean> observeConnected() {
		return currentSession.accessGrantedStream();
	}

	public Observable<JSONObject> observeSessionInfo() {
		return currentSession.commandStream();
	}

	public Observable<JSONObject> observeSessionUpdates() {
		return currentSession.presetsStream();
	}
}
