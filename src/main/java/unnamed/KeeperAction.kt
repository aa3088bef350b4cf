/*
 * Runnable for a lock follow-up. It starts the AC-off step and discards both of its results. The
 * sel argument is not used.
 */
package unnamed

import com.fenvevia.ocean.BleKeeperService

/** Run after a local BLE lock succeeds: powers the car off (AC off, 9009) over the held session, a new local link or the cloud. */
class KeeperAction(sel: Int, private val service: BleKeeperService) : Runnable {
    override fun run() = service.turnOffAcAfterLock { _, _ -> }
}
