/*
 * Holds the connected remote device's presets and exposes them and change signals through
 * LiveData. It listens to OutputManager start and stop events; when a StreamControl output starts,
 * it becomes the connected device. That device's info stream replaces the presets, and its event
 * stream reparses the last payload after a failed command. Menu taps arrive in onSourceSelected,
 * which sends a preset or source request and, on completion, flips live or active flags on the
 * stored objects and fires menuChanged. Manager and device streams are observed on the main
 * thread, which setValue requires.
 */
package app.scene;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.bravaren.manycam.account.DisposableViewModel;

import io.reactivex.android.schedulers.AndroidSchedulers;

import io.reactivex.disposables.Disposable;

import java.util.List;

import javax.inject.Inject;
import java.util.concurrent.CopyOnWriteArrayList;

import app.functional.Optional;
import app.functional.Stream;

import org.json.JSONException;
import org.json.JSONObject;

import app.di2.Injector;

import app.logging.LoggerFacade;

import app.output.Output;
import app.output.OutputManager;
import app.output.StreamControl;

public class RemoteControlViewModel extends DisposableViewModel
{
    private static final String TAG = "RemoteControlViewModel";

    private final MutableLiveData<String> deviceName;
    /**
     * menuChanged signals flags changed in place; listChanged signals that the list was refilled
     * with new objects.
     */
    private final MutableLiveData<Object> menuChanged;
    private final MutableLiveData<Object> listChanged;
    private final MutableLiveData<String> errorMessage;
    /**
     * The same instance is returned by getPresets and refilled by updatePresets, so the menu's
     * reference stays current; iterating readers see a snapshot.
     */
    private final List<Preset> presets;
    private final MutableLiveData<Boolean> emptyState;

    @Inject OutputManager outputManager;
    private StreamControl connectedDevice;
    /**
     * The last info payload, reparsed by onStatusUpdate when a command fails.
     */
    private JSONObject lastPresetsJson;
    private Disposable deviceSubscription;
    /**
     * Holds the latest request from onSourceSelected so that onCleared can dispose it.
     */
    private Disposable pendingRequest;
    private Disposable statusSubscription;

    public RemoteControlViewModel() {
        Injector.inject(this);
        presets = new CopyOnWriteArrayList<>();
        deviceName = new MutableLiveData<>("<Remote Device Name>");
        menuChanged = new MutableLiveData<>();
        listChanged = new MutableLiveData<>();
        errorMessage = new MutableLiveData<>();
        // Starts true because the list is empty.
        emptyState = new MutableLiveData<>(presets.isEmpty());
        // Field injection above must run first, or outputManager is null here.
        addDisposable(outputManager.observeStarted().observeOn(AndroidSchedulers.mainThread()).subscribe(this::onDeviceChanged));
        addDisposable(outputManager.observeStopped().observeOn(AndroidSchedulers.mainThread()).subscribe(this::onDeviceDisconnected));
    }

    /**
     * Deactivates the layer's current source, then activates the chosen one. Example: source 1
     * active, user picks 3, so 1 turns off, 3 turns on, and the menu rebinds.
     */
    private void selectSource(int presetNumber, int layerNumber, int sourceNumber) {
        Optional<Preset> presetOptional = findPresetById(presetNumber);
        if (!presetOptional.isPresent()) {
            return;
        }

        // The preset still exists here; nothing is selected if an update removed it.
        Layer layer = presetOptional.get().findLayer(layerNumber);

        Source selectedSource = layer.getActiveSource();
        if (selectedSource != null) {
            selectedSource.setActive(false);
        }
        layer.findSource(sourceNumber).setActive(true);
        menuChanged.setValue(true);
    }

    private void reportSelectionError(Throwable error) {
        LoggerFacade.error(TAG, error);
        errorMessage.setValue(error.getLocalizedMessage());
    }

    private void onStatusUpdate(JSONObject status) {
        // A JSONException from reading the status or from reparsing in updatePresets is logged and
        // not rethrown.
        try {
            // a failed command: restore the last received presets
            if (!"success".equals(status.getString("status"))) {
                // If no info arrived yet, lastPresetsJson is still null at this point.
                updatePresets(lastPresetsJson);
            }
        } catch (JSONException error) {
            LoggerFacade.error(TAG, error);
        }
    }

    private void onDeviceChanged(Output connected) {
        // Outputs other than StreamControl are ignored; old subscriptions are disposed first, so
        // only one device feeds presets.
        if (connected instanceof StreamControl) {
            connectedDevice = (StreamControl) connected;
            if (deviceSubscription != null) {
                deviceSubscription.dispose();
            }
            if (statusSubscription != null) {
                statusSubscription.dispose();
            }
            deviceSubscription = connectedDevice.observeInfo().observeOn(AndroidSchedulers.mainThread()).subscribe(this::updatePresets);
            statusSubscription = connectedDevice.observeEvents().observeOn(AndroidSchedulers.mainThread()).subscribe(this::onStatusUpdate);
            deviceName.setValue(connectedDevice.getSourceName());
        }
    }

    private void onDeviceDisconnected(Output disconnected) {
        // Only the current device's stop clears the connection; the last presets stay in the list.
        if (disconnected == connectedDevice && deviceSubscription != null) {
            connectedDevice = null;
            deviceSubscription.dispose();
            deviceSubscription = null;
            statusSubscription.dispose();
            statusSubscription = null;
        }
    }

    /**
     * A one-element array switches presets and a three-element array selects a source; other
     * lengths send nothing. With no device connected, nothing happens, not even menuChanged.
     */
    public void onSourceSelected(int[] indexes) {
        if (connectedDevice == null) {
            return;
        }
        if (indexes.length == 1) {
            // The currently live preset, or position 0 when none is live; it is captured so
            // selectPreset can turn it off later.
            Preset target = presets.get(getSelectedIndex());
            int presetNumber = indexes[0];

            if (target.getIndex() == presetNumber) {
                return; // not change
            }

            pendingRequest = connectedDevice
                    .requestImage(presetNumber)
                    .subscribe(() -> selectPreset(presetNumber, target), this::reportError);
        } else if (indexes.length == 3) {
            int presetNumber = indexes[0];
            int layerNumber = indexes[1];
            int sourceNumber = indexes[2];

            pendingRequest = connectedDevice
                    .requestImageScaled(presetNumber, layerNumber, sourceNumber)
                    .subscribe(() -> selectSource(presetNumber, layerNumber, sourceNumber), this::reportSelectionError);
        }

        // Fired straight after sending, so the menu rebinds before the request completes.
        menuChanged.setValue(true);
    }

    @Override
    protected void onCleared() {
        // The latest request and the device subscriptions are disposed here; the rest go through
        // addDisposable.
        if (pendingRequest != null) {
            pendingRequest.dispose();
        }
        if (deviceSubscription != null) {
            deviceSubscription.dispose();
        }
        if (statusSubscription != null) {
            statusSubscription.dispose();
        }
        super.onCleared();
    }

    private void reportError(Throwable error) {
        LoggerFacade.error(TAG, error);
        errorMessage.setValue(error.getLocalizedMessage());
    }

    private void updatePresets(JSONObject presetsJson) throws JSONException {
        this.lastPresetsJson = presetsJson;
        // Parsing runs before the list is cleared, so a parse exception leaves the old presets in
        // place.
        List<Preset> parsed = PresetParser.INSTANCE.parsePresets(lastPresetsJson);
        presets.clear();
        presets.addAll(parsed);
        emptyState.setValue(parsed.isEmpty());
        listChanged.setValue(new Object());
    }

    /**
     * Returns a position in the list, not a preset number. Example: live flags false, true, false
     * give 1; no live preset or an empty list gives 0.
     */
    public int getSelectedIndex() {
        for (int i = 0; i < presets.size(); ++i) {
            if (presets.get(i).getLive()) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Matches the preset number from getIndex, not the position.
     */
    private Optional<Preset> findPresetById(int presetNumber) {
        return Stream.of(presets).filter(preset -> preset.getIndex() == presetNumber).next();
    }

    /**
     * Flags change only if the requested preset is still in the list after any update since the
     * request.
     */
    private void selectPreset(int presetNumber, Preset previous) {
        Optional<Preset> selected = findPresetById(presetNumber);
        if (selected.isPresent()) {
            previous.setLive(false);
            selected.get().setLive(true);
            menuChanged.setValue(true);
        }
    }

    public LiveData<String> getErrorMessage() {
        return errorMessage;
    }

    public LiveData<Object> getMenuChanged() {
        return menuChanged;
    }

    public LiveData<Object> getListChanged() {
        return listChanged;
    }

    public List<Preset> getPresets() {
        return presets;
    }

    public LiveData<Boolean> getEmptyState() {
        return emptyState;
    }

    public LiveData<String> getDeviceName() {
        return deviceName;
    }
}
