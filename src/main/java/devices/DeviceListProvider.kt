/*
 * Exposes the available sources both as a collection and as a reactive stream.
 */
package devices

import app.source.ActiveSource
import io.reactivex.Observable

interface DeviceListProvider {
    val stateFlow: Observable<ActiveSource>
    val devices: Collection<ActiveSource>
}
