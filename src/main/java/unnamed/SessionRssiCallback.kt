/*
 * Moves each RSSI value to the main thread and evaluates it as a gatt reading, dropping it once
 * authSession no longer is this session.
 */
package unnamed

import com.fenvevia.ocean.BleKeeperService

/** RSSI read on the held pre-auth session, fed into the keeper's RSSI evaluation. */
class SessionRssiCallback(private val service: BleKeeperService, private val session: BleAuthSession, private val address: String) : (Int) -> Unit {
    override fun invoke(rssi: Int) {
        service.mainHandler.post { if (service.authSession === session) service.evaluateRssi(address, "gatt", rssi) }
    }
}
