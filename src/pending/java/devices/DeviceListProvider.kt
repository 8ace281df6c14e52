package devices

import app.source.ActiveSource
import g7.g_2

/**
 * Supplies the active sources both as a snapshot list and as an observable state.
 */
interface DeviceListProvider {
    fun getStateFlow(): g_2<ActiveSource>
    fun getDevices() : Collection<ActiveSource>
}
