/*
 * Turns each Device list from the repository's stream into a MatrixCursor and posts it as
 * main-thread LiveData, and it forwards reload requests to the repository. Each emitted list
 * replaces the whole cursor, and DeviceListFragment reads its three columns by index.
 */
package ui.settings

import android.database.Cursor
import android.database.MatrixCursor
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.contacts.Device
import app.contacts.DeviceRepository
import app.di2.Injector
import com.bravaren.manycam.account.DisposableViewModel
import io.reactivex.Completable
import io.reactivex.android.schedulers.AndroidSchedulers
import javax.inject.Inject

class DeviceListViewModel: DisposableViewModel() {

    @Inject
    lateinit var mDeviceListStorage: DeviceRepository

    private val devicesLiveData: MutableLiveData<Cursor> = MutableLiveData()

    init {
        // Injection comes first, because the subscription below reads the lateinit repository
        // field.
        Injector.injectDeviceListViewModel(this)
        addDisposable(mDeviceListStorage.getDevices().observeOn(AndroidSchedulers.mainThread())
            .subscribe { devicesToCursor(it) })
    }

    fun getDevices(): LiveData<Cursor> {
        return devicesLiveData
    }

    private fun devicesToCursor(devices: List<Device>) {
        val cursor = MatrixCursor(arrayOf(
            "device_name",
            "device_type",
            "is_self"
        ))
        devices.forEach {
            // The type is stored as its toString text and isSelf as 1 or 0, which matches how
            // DeviceListFragment parses rows back with valueOf and an equality test against 1.
            cursor.addRow(arrayOf(
                it.name,
                it.type.toString(),
                if (it.isSelf) 1 else 0
            ))
        }
        devicesLiveData.value = cursor
    }

    fun reloadDeviceList(): Completable {
        return mDeviceListStorage.buildReload()
    }
}
