package app.topbar;

import android.database.Cursor;
import android.database.MatrixCursor;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.bravaren.manycam.account.DisposableViewModel;

import java.util.List;

import app.contacts.Device;
import app.contacts.DeviceRepository;
import app.data.DeviceLoadState;
import app.data.Optional;
import app.di2.Injector;
import app.rx.Observable;
import app.rx.Promise;

public class DeviceListViewModel extends DisposableViewModel {
  /**
   * Column order must match the value order in toCursor rows.
   */
  private static String[] columns = {"device_name", "device_type", "device_id", "api_version", "is_shared"};
  DeviceRepository repository;
  private MutableLiveData<Optional<Cursor>> cursorData;
  private MutableLiveData<DeviceLoadState> hasDevices;

  public DeviceListViewModel() {
    Injector.inject(this);
    cursorData = new MutableLiveData<>();
    // Starts as no devices, so observers see a value before the first load.
    hasDevices = new MutableLiveData<>(DeviceLoadState.of(false));
    addDisposable(repository.getDevices().subscribe(this::onDevicesLoaded));
  }

  /**
   * Maps every device through Device.from and publishes the whole list at once.
   */
  private void onDevicesLoaded(List<Device> devices) {
    Observable.fromIterable(devices)
        .map(Device::from)
        .toList()
        .subscribe(this::publishDevices);
  }

  private void publishDevices(List<Device> devices) {
    cursorData.m(Optional.of(toCursor(devices)));
    // An empty list publishes a cursor with no rows and a state of false.
    hasDevices.m(DeviceLoadState.of(!devices.isEmpty()));
  }

  private static Cursor toCursor(List<Device> devices) {
    final MatrixCursor cursor = new MatrixCursor(columns);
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

  public LiveData<DeviceLoadState> getHasDevices() {
    return hasDevices;
  }

  /**
   * Returns the repository's reload promise; the new list arrives through the device stream.
   */
  public Promise getDeviceUpdates() {
    return repository.buildReload();
  }

  public LiveData<Optional<Cursor>> getDeviceCursor() {
    return cursorData;
  }
}
