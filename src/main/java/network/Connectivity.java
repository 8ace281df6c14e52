/*
 * Keeps one BehaviorSubject with the latest connection state. The constructor seeds it from a
 * direct check, and the default network callback updates it through publish, which emits only
 * changes. The three stream accessors return the same hidden subject, so every subscriber first
 * gets the current state.
 */
package network;

import javax.inject.Inject;
import javax.inject.Singleton;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import app.logging.LoggerFacade;

import com.annimon.stream.OptionalBoolean;

import io.reactivex.Observable;
import io.reactivex.subjects.BehaviorSubject;

/**
 * Whether the device has a usable network. The state stream replays the current state on
 * subscribe: empty until it is known, then true (connected) or false.
 */
@Singleton
public class Connectivity {
    private static final String TAG = "Connectivity";
    private final ConnectivityManager connectivityManager;
    /**
     * The constructor replaces this empty default with a real state before returning, so
     * subscribers never receive empty.
     */
    private final BehaviorSubject<OptionalBoolean> stateSubject = BehaviorSubject.createDefault(OptionalBoolean.empty());

    private final ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {
        @Override
        public void onAvailable(Network network) {
            publish(true);
        }

        @Override
        public void onLost(Network network) {
            // A lost network may not be the last one, so the state is checked again; if another
            // network with internet is active, this republishes true and nothing is emitted.
            publish(isConnected());
        }
    };

    @Inject
    public Connectivity(Context context) {
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Set directly rather than through publish, so the first state is not logged.
        stateSubject.onNext(OptionalBoolean.of(isConnected()));
        try {
            connectivityManager.registerDefaultNetworkCallback(networkCallback);
        } catch (RuntimeException e) {
            LoggerFacade.error(TAG, "Failed to watch network changes", e);
        }
    }

    private void publish(boolean connected) {
        OptionalBoolean state = OptionalBoolean.of(connected);
        // Only a change is published, so subscribers skipping the replayed state see real changes.
        if (!state.equals(stateSubject.getValue())) {
            LoggerFacade.info(TAG, "Network connected: " + connected);
            stateSubject.onNext(state);
        }
    }

    public boolean isConnected() {
        Network network = connectivityManager.getActiveNetwork();
        if (network == null) {
            return false;
        }
        NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);
        return capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }

    public Observable<OptionalBoolean> connectionState() {
        return stateSubject.hide();
    }

    public Observable<OptionalBoolean> changes() {
        return stateSubject.hide();
    }

    public Observable<OptionalBoolean> observeState() {
        return stateSubject.hide();
    }
}
