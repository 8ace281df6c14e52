/*
 * Turns the repository's device list into a MatrixCursor and a has-devices flag, both published as
 * LiveData. The constructor injects the repository and subscribes at once. Each emitted list is
 * mapped through Device.from, converted to cursor rows, and posted with postValue, which accepts
 * calls from any thread.
 */
package app.topbar;

import android.database.Cursor;
import android.database.MatrixCursor;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.bravaren.manycam.account.DisposableViewModel;

import java.util.List;

import javax.inject.Inject;

import app.contacts.Device;
import app.contacts.DeviceRepository;
import com.annimon.stream.OptionalBoolean;
import app.functional.Optional;
import app.di2.Injector;
import io.reactivex.Observable;
import io.reactivex.Completable;

public class DeviceListViewModel extends DisposableViewModel {
  /**
   * The column order must match the row values built in toCursor.
   */
  private static String[] columns = {"device_name", "device_type", "device_id", "api_version", "is_shared"};
  @Inject DeviceRepository repository;
  private MutableLiveData<Optional<Cursor>> cursorData;
  private MutableLiveData<OptionalBoolean> hasDevices;

  public DeviceListViewModel() {
    // Must run first, because the subscription below uses repository.
    Injector.inject(this);
    cursorData = new MutableLiveData<>();
    // Starts false, so observers see no devices until the first list arrives.
    hasDevices = new MutableLiveData<>(OptionalBoolean.of(false));
    addDisposable(repository.getDevices().subscribe(this::onDevicesLoaded));
  }

  private void onDevicesLoaded(List<Device> devices) {
    Observable.fromIterable(devices)
        .map(Device::from)
        .toList()
        .subscribe(this::publishDevices);
  }

  private void publishDevices(List<Device> devices) {
    cursorData.postValue(Optional.of(toCursor(devices)));
    // An empty list still publishes an empty cursor, alongside false.
    hasDevices.postValue(OptionalBoolean.of(!devices.isEmpty()));
  }

  private static Cursor toCursor(List<Device> devices) {
    final MatrixCursor cursor = new MatrixCursor(columns);
    // is_shared is stored as 1 or 0. For example, two devices give a two-row cursor.
    for (Device device : devices)
      cursor.addRow(new Object[]{
          device.getName(),
          device.getType(),
          device.getId(),
          device.getApiVersion(),
          device.isShared() ? 1 : 0
      });
    return cursor;
  }

  public LiveData<OptionalBoolean> getHasDevices() {
    return hasDevices;
  }

  public Completable getDeviceUpdates() {
    return repository.buildReload();
  }

  public LiveData<Optional<Cursor>> getDeviceCursor() {
    return cursorData;
  }
}
