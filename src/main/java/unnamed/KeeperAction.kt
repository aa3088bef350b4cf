package unnamed

import com.fenvevia.ocean.BleKeeperService

/** Run after a local BLE lock succeeds: powers the car off (AC off, 9009) over a new local link when enabled. */
class KeeperAction(sel: Int, private val service: BleKeeperService) : Runnable {
    override fun run() = service.turnOffAcOnLockViaLocalBle()
}
