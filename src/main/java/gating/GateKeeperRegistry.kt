/*
 * Keeps gate keepers per app id; each write swaps in a whole new set and each read returns a
 * copied list.
 */
package gating

import java.util.concurrent.ConcurrentHashMap

class GateKeeperRegistry {
    private val gateKeepersByApp = ConcurrentHashMap<String, ConcurrentHashMap<String, GateKeeper>>()

    fun getGateKeepers(appId: String): List<GateKeeper>? {
        // Null means the app was never set; an empty set gives an empty list.
        val gateKeepersForApp = gateKeepersByApp[appId] ?: return null

        val result = ArrayList<GateKeeper>(gateKeepersForApp.size)
        for (e in gateKeepersForApp.entries) {
            result.add(e.value)
        }
        return result
    }

    fun setGateKeepers(appId: String, gateKeeperList: List<GateKeeper>) {
        // The map is filled before the swap, so readers never see a partial set; repeated names
        // keep the last entry.
        val gateKeepersForApp = ConcurrentHashMap<String, GateKeeper>()
        for (gk in gateKeeperList) {
            gateKeepersForApp[gk.name] = gk
        }
        gateKeepersByApp[appId] = gateKeepersForApp
    }
}
