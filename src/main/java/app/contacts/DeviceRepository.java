/*
 * Keeps the account's device list as a stream whose first entry is this device and whose other
 * entries are the remaining devices. The list is backed by a SharedPreferences cache under
 * "my_device_item" and "device_list". Construction publishes the cached list on an io thread, and
 * then session and connectivity changes drive reloads from the web API. A successful reply
 * replaces both the stream value and the cache, and losing the session empties both. The ready
 * flag and the pending handle together decide whether a trigger starts a new request.
 */
package app.contacts;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.content.res.Resources;

import app.di2.Injector;
import app.logging.LoggerFacade;
import network.Connectivity;
import com.annimon.stream.OptionalBoolean;
import app.functional.Optional;
import app.webapi.WebApi;

import io.reactivex.Completable;
import io.reactivex.CompletableEmitter;
import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.BehaviorSubject;

import com.bravaren.manycam.R;
import com.bravaren.manycam.remote.webapi.ApiStatus;
import com.bravaren.manycam.remote.webapi.NotConnectedException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.inject.Inject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceRepository {
    private final static String logTag = "DeviceRepository";

    @Inject WebApi api;

    @Inject SessionStore loginState;

    @Inject Connectivity connectivity;

    @Inject Resources resources;

    @Inject SharedPreferences prefs;

    @Inject DeviceInfo identity;

    /**
     * False while a reload is outstanding or after one ended with NotConnectedException, which is
     * the only state in which a later connection change retries. It is volatile because it is read
     * in the connectivity callback subscribed on the io scheduler and written from other
     * callbacks.
     */
    private volatile boolean ready = false;

    /**
     * Latest value from the session store, passed unchanged to requestDeviceList.
     */
    private Optional<String> session;

    /**
     * Non-null while a reload started by scheduleReload is running, which stops a second one from
     * starting.
     */
    private Disposable pending;

    /**
     * Holds the latest list so that a new subscriber receives it at once.
     */
    private final BehaviorSubject<List<Device>> devices;

    @SuppressLint("CheckResult")
    public DeviceRepository() {
        // Injection must run first, because every following line uses injected fields.
        Injector.injectDeviceRepository(this);

        this.devices = BehaviorSubject.create();
        // Seeds the stream from the cache off the calling thread, so subscribers see the last
        // known list before any reload finishes.
        Completable.fromAction(this::publishDevices)
                .subscribeOn(Schedulers.io())
                .subscribe();
        this.loginState.observeSession()
                .subscribe(this::onSessionChanged);
        // The first connectivity state is skipped, so only later states can trigger a reload.
        this.connectivity.observeState()
                .subscribeOn(Schedulers.io())
                .skip(1L)
                .subscribe(this::onNetworkChanged);
    }

    private void clearDevices() {
        // Emits an empty list rather than a this-device-only list, then drops both cache keys;
        // apply() writes asynchronously.
        devices.onNext(Collections.emptyList());
        prefs.edit()
                .remove("device_list")
                .remove("my_device_item")
                .apply();
    }

    private List<Device> parseDeviceList(JSONArray deviceArray) throws JSONException {
        List<Device> items = new ArrayList<>(deviceArray.length());
        for (int index = 0; index < deviceArray.length(); index++) {
            // The flag is false for every entry of the other-devices array.
            items.add(Device.fromJson(deviceArray.getJSONObject(index), false));
        }
        return items;
    }

    private void publishDevices() {
        List<Device> items = new ArrayList<>();
        // This device is always first, either taken from the cache or built from local info.
        items.add(loadMyDevice());
        items.addAll(loadCachedDevices());
        devices.onNext(items);
    }

    private void onSessionChanged(Optional<String> session) {
        this.session = session;
        if (session.isPresent()) {
            scheduleReload();
        } else {
            clearDevices();
        }
    }

    private void onNetworkChanged(OptionalBoolean connected) {
        // An empty value counts as disconnected.
        if (connected.orElse(false)) {
            // A finished load is not repeated on every reconnect; only an unfinished one, such as
            // one that hit NotConnectedException, is retried.
            if (!ready) {
                scheduleReload();
            }
        }
    }

    private void handleReloadResponse(CompletableEmitter emitter, JSONObject response) throws JSONException {
        ApiStatus status = ApiStatus.parse(response);
        // Success expects result.data to hold a my_device object and a devices array, and a
        // missing key throws JSONException before ready is set.
        if (status == ApiStatus.Success) {
            JSONObject result = response.getJSONObject("result");
            JSONObject items = result.getJSONObject("data");
            saveDevices(items.getJSONObject("my_device"), items.getJSONArray("devices"));
            emitter.onComplete();
        } else {
            String substatus = response.getJSONObject("result")
                    .optString("substatus");
            // An access-denied reply with substatus not_authorized drops the session and completes
            // normally instead of failing.
            if (status == ApiStatus.AccessDenied && "not_authorized".equals(substatus)) {
                loginState.setSession(Optional.empty());
                emitter.onComplete();
            } else {
                emitter.onError(new Exception(resources.getString(R.string.err_failed_to_reload_device_list, status.getMessage(resources))));
            }
        }
        ready = true;
    }

    private void handleReloadError(CompletableEmitter emitter, Throwable error) {
        // Without a connection the list stays unloaded, so the next network change retries.
        ready = error.getClass() != NotConnectedException.class;
        emitter.onError(error);
    }

    private void requestReload(CompletableEmitter emitter) {
        // Each subscription to the Completable from buildReload issues one request with the
        // session current at that moment.
        api.requestDeviceList(session)
                .subscribe(res -> handleReloadResponse(emitter, res),
                        err -> handleReloadError(emitter, err));
    }

    private void onReloadFinished() {
        pending = null;
    }

    private void onReloadFailed(Throwable error) {
        pending = null;
    }

    private List<Device> loadCachedDevices() {
        if (!prefs.contains("device_list")) {
            return Collections.emptyList();
        } else {
            try {
                JSONArray deviceArray = new JSONArray(prefs.getString("device_list", null));
                return parseDeviceList(deviceArray);
            } catch (JSONException e) {
                LoggerFacade.error(logTag, e);
                return Collections.emptyList();
            }
        }
    }

    private Device loadMyDevice() {
        try {
            // An empty or malformed stored string makes the JSONObject constructor throw, which
            // falls through to the fallback below.
            return Device.fromJson(new JSONObject(prefs.getString("my_device_item", "")), true);
        } catch (Throwable e) {
            // No usable cached entry: describe this device from local info.
            return new Device(identity.getName(), DeviceType.android, identity.getId(), 11, false, true);
        }
    }

    private void scheduleReload() {
        // Further triggers are absorbed while a request is in flight.
        if (pending != null) {
            return;
        }
        ready = false;
        pending = buildReload()
                .subscribe(this::onReloadFinished,
                        this::onReloadFailed);
    }

    private void saveDevices(JSONObject myObject, JSONArray deviceArray) {
        try {
            List<Device> items = new ArrayList<>();
            // Both parses finish before anything is emitted or stored, so a malformed reply never
            // reaches subscribers or the cache, which are cleared instead.
            items.add(Device.fromJson(myObject, true));
            items.addAll(parseDeviceList(deviceArray));
            devices.onNext(items);
            prefs.edit()
                    .putString("my_device_item", myObject.toString())
                    .putString("device_list", deviceArray.toString())
                    .apply();
        } catch (JSONException e) {
            LoggerFacade.error(logTag, e);
            clearDevices();
        }
    }

    public Observable<List<Device>> getDevices() {
        // hide() stops callers from casting back to the subject and pushing lists into it.
        return devices.hide();
    }

    /**
     * Unlike scheduleReload, this path skips the pending check, and it resets ready as soon as it
     * is built, before any subscription.
     */
    public Completable buildReload() {
        ready = false;
        return Completable.create(this::requestReload);
    }
}
