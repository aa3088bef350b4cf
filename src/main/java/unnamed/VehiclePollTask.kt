/*
 * Polls every 5 s on the main handler. Each tick reads the vehicle status on a new thread and
 * handles the result back on the main thread.
 */
package unnamed

import com.fenvevia.ocean.BleKeeperService
import org.json.JSONObject

// Driver's-door poll: while it is the door monitor task and isDriverDoorPowerEnabled holds, reads the vehicle
// status off the main thread and hands a closed→open driver's door to handleDoorOpen.
@Suppress("UNUSED_PARAMETER")
class VehiclePollTask(private val service: BleKeeperService, sel: Int) : Runnable {
    override fun run() {
        if (service.doorMonitorTask !== this) return
        Thread {
            val info = service.fetchVehicleStatus()
            service.mainHandler.post { onStatus(info) }
        }.start()
    }

    private fun onStatus(info: JSONObject?) {
        // Checked again after the read, since the monitor may have been replaced while the read
        // ran.
        if (service.doorMonitorTask !== this) return
        if (!service.isDriverDoorPowerEnabled()) return service.updateDoorOpenMonitor()
        // The state is taken from the first driver's-door key whose value parses as an int; a null
        // status gives null.
        val state = info?.let { v -> BleKeeperService.DRIVER_DOOR_KEYS.firstNotNullOfOrNull { BleKeeperService.asInt(v.opt(it)) } }
        if (state == null) {
            service.logDriverDoorWarning("车况读取失败或缺少主驾门状态")
        } else {
            val open = state == 1
            // An opening needs a previous value of false, so a 1 that follows another 1 does not
            // fire again.
            val opened = open && service.driverDoorOpen == false
            // A door opening that meets a running command stays "closed" so the next poll confirms it again.
            if (!(opened && service.remoteCommandRunning)) service.driverDoorOpen = open
            if (opened) service.handleDoorOpen()
        }
        // Re-posted even after a failed read, so polling goes on until the task is replaced or the
        // feature is disabled.
        service.mainHandler.postDelayed(this, POLL_INTERVAL_MS)
    }

    companion object {
        const val POLL_INTERVAL_MS = 5000L
    }
}
