/*
 * Reads the vehicle status on whatever thread runs this task and answers through cb exactly once,
 * with a verdict and a reason text.
 */
package unnamed

import com.fenvevia.ocean.BleKeeperService

// Safety check before a local BLE lock: reads the vehicle status and refuses while the car drives, is on or is offline.
@Suppress("UNUSED_PARAMETER")
class LockSafetyCheckTask(private val service: BleKeeperService, sel: Int, private val cb: LockCallback) : Runnable {
    override fun run() {
        val info = service.fetchVehicleStatus()
        // Without a status, only the in-car RSSI protection can refuse; otherwise the lock goes
        // ahead with a warning logged.
        if (info == null) {
            val nearby = service.inCarProtectionReason()
            if (nearby != null) {
                service.appendLog("🪑 本地蓝牙锁车已跳过（车况读取失败）：$nearby", false)
                cb.onResult(false, "车况读取失败且$nearby")
            } else {
                service.appendLog("⚠️ 本地蓝牙锁车安全预检：车况读取失败，仅保留 RSSI 车内保护", true)
                cb.onResult(true, "车况读取失败，继续本地蓝牙控制")
            }
            return
        }
        // The checks run in order (driving, offline, then engine on) and the first non-null reason
        // wins, so a car that is both moving and offline reports the driving reason.
        val reason = BleKeeperService.drivingReason(info)
            ?: BleKeeperService.offlineReason(info)
            ?: if (BleKeeperService.isVehicleActive(info)) "车辆未熄火" else null
        if (reason != null) {
            service.appendLog("🚗 本地蓝牙锁车已拒绝：$reason", false)
            cb.onResult(false, reason)
        } else {
            cb.onResult(true, "车况校验通过")
        }
    }
}
