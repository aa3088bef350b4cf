/*
 * Finishes a local BLE lock or unlock session on the main thread. It clears the busy flag first,
 * then reports success to the keeper or hands the reason to the failure handler.
 */
package unnamed

import com.fenvevia.ocean.BleKeeperService

/** End of a local BLE unlock/lock session: success to onLocalCommandSucceeded, failure to the failure handler. */
@Suppress("UNUSED_PARAMETER")
class LocalBleResultCallback(private val service: BleKeeperService, private val command: String, private val failure: LocalBleFailureHandler, sel: Int) : LockCallback {
    override fun onResult(allowed: Boolean, reason: String) {
        service.mainHandler.post {
            service.localBleBusy = false
            if (allowed) BleKeeperService.onLocalCommandSucceeded(service, command) else failure.fail(reason)
        }
    }
}
