/*
 * Posted to the main looper so that a keeper command entry point is called there with the same
 * command, reason and source it was given.
 */
package unnamed

import com.fenvevia.ocean.BleKeeperService

/** Re-runs a keeper command entry point on the main thread (0 background, 1 local BLE, 4 new local BLE link). */
class MainThreadCommandRunnable(
    private val service: BleKeeperService,
    private val command: String,
    private val reason: String,
    private val source: Int,
    private val sel: Int,
) : Runnable {
    override fun run() {
        // Any other sel value does nothing.
        when (sel) {
            0 -> service.triggerBackgroundCommand(command, reason, source)
            1 -> service.triggerLocalBleCommand(command, reason, source)
            4 -> service.connectLocalBleCommand(command, reason, source)
        }
    }
}
