package app.contacts;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.content.res.Resources;

import app.di2.Injector;
import app.logging.LoggerFacade;
import app.network.ConnectivityMonitor;
import app.util.DeviceLoadState;
import app.util.Optional;
import app.webapi.WebApiClient;

import com.bravaren.manycam.R;
import com.bravaren.manycam.remote.webapi.ApiStatus;
import com.bravaren.manycam.remote.webapi.NotConnectedException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the device list: this device first, then the others, cached in preferences and reloaded
 * from the web API while a session exists. Clears the list when the session ends.
 */
public class DeviceRepository {
    private final static String logTag = "t1";

    WebApiClient api;

    SessionStore loginState;

    ConnectivityMonitor connectivity;

    Resources resources;

    SharedPreferences prefs;

    DeviceInfo identity;

    /**
     * Set false when a reload starts and true once a response is handled or a failure other than
     * NotConnectedException occurs. While false, a network change triggers another reload.
     */
    private volatile boolean ready = false;

    private Optional<String> session;

    /**
     * Non-null while a reload is in flight, so scheduleReload never starts a second one.
     */
    private j7.b_2 pending;

    private final y7.a_2<List<Device>> devices;

    @SuppressLint("CheckResult")
    public DeviceRepository() {
        // Must run first, because the subscriptions below use the injected fields.
        Injector.injectDeviceRepository(this);

        this.devices = y7.a_2.M();
        // Publishes the cached list off the calling thread, so subscribers get data before any
        // network reply.
        g7.a_2.i(this::publishDevices)
                .n(x7.a_2.b())
                .k();
        this.loginState.observeSession()
                .B(this::onSessionChanged);
        this.connectivity.observeState()
                .F(x7.a_2.b())
                .A(1L)
                .B(this::onNetworkChanged);
    }

    /**
     * Drops both cached entries, so a later publishDevices falls back to the locally built own
     * device.
     */
    private void clearDevices() {
        devices.d(Collections.emptyList());
        prefs.edit()
                .remove("device_list")
                .remove("my_device_item")
                .apply();
    }

    private List<Device> parseDeviceList(JSONArray deviceArray) throws JSONException {
        List<Device> items = new ArrayList<>(deviceArray.length());
        for (int index = 0; index < deviceArray.length(); index++) {
            items.add(Device.fromJson(deviceArray.getJSONObject(index), false));
        }
        return items;
    }

    private void publishDevices() {
        List<Device> items = new ArrayList<>();
        // Index 0 is always this device, even when nothing is cached.
        items.add(loadMyDevice());
        items.addAll(loadCachedDevices());
        devices.d(items);
    }

    private void onSessionChanged(Optional<String> session) {
        this.session = session;
        if (session.isPresent()) {
            scheduleReload();
        } else {
            clearDevices();
        }
    }

    private void onNetworkChanged(DeviceLoadState load) {
        if (load.isActive(false)) {
            if (!ready) {
                scheduleReload();
            }
        }
    }

    private void handleReloadResponse(g7.b_2 emitter, JSONObject response) throws JSONException {
        ApiStatus status = ApiStatus.parse(response);
        if (status == ApiStatus.Success) {
            JSONObject result = response.getJSONObject("result");
            JSONObject items = result.getJSONObject("data");
            saveDevices(items.getJSONObject("my_device"), items.getJSONArray("devices"));
            emitter.onComplete();
        } else {
            String substatus = response.getJSONObject("result")
                    .optString("substatus");
            // A not_authorized denial ends the session instead of failing the emitter. The session
            // observer then clears the list.
            if (status == ApiStatus.AccessDenied && "not_authorized".equals(substatus)) {
                loginState.setSession(Optional.empty());
            } else {
                emitter.a(new Exception(resources.getString(R.string.err_failed_to_reload_device_list, status.getMessage(resources))));
            }
        }
        // Reached only when no JSON lookup above threw.
        ready = true;
    }

    private void handleReloadError(g7.b_2 emitter, Throwable error) {
        // Without a connection the list stays unloaded, so the next network change retries.
        ready = error.getClass() != NotConnectedException.class;
        emitter.a(error);
    }

    private void requestReload(g7.b_2 emitter) {
        api.requestDeviceList(session)
                .k(res -> handleReloadResponse(emitter, res),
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
            // An empty or missing entry fails to parse and lands in the fallback below.
            return Device.fromJson(new JSONObject(prefs.getString("my_device_item", "")), true);
        } catch (Throwable e) {
            // No usable cached entry: describe this device from local info.
            return new Device(identity.getName(), DeviceType.android, identity.getId(), 11, false, true);
        }
    }

    private void scheduleReload() {
        if (pending != null) {
            return;
        }
        ready = false;
        // pending is cleared on both completion and failure, so the next session or network change
        // can reload.
        pending = buildReload()
                .l(this::onReloadFinished,
                        this::onReloadFailed);
    }

    private void saveDevices(JSONObject myObject, JSONArray deviceArray) {
        try {
            List<Device> items = new ArrayList<>();
            // The list is published before it is stored. Any parse error clears both, so memory
            // and cache stay in step.
            items.add(Device.fromJson(myObject, true));
            items.addAll(parseDeviceList(deviceArray));
            devices.d(items);
            prefs.edit()
                    .putString("my_device_item", myObject.toString())
                    .putString("device_list", deviceArray.toString())
                    .apply();
        } catch (JSONException e) {
            LoggerFacade.error(logTag, e);
            clearDevices();
        }
    }

    public g7.g_2<List<Device>> getDevices() {
        return devices.t();
    }

    /**
     * Builds a deferred request. The request runs only on subscription, but ready is reset at
     * once.
     */
    public g7.a_2 buildReload() {
        ready = false;
        return g7.a_2.c(this::requestReload);
    }
}
