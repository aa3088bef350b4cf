/*
 * Runs on the main thread once the AC-off session reports, and closes the session before anything
 * else.
 */
package unnamed

import com.fenvevia.ocean.BleKeeperService

/** End of the lock power-off (AC off, 9009) session: frees it and falls back to the cloud on failure. */
@Suppress("UNUSED_PARAMETER")
class LocalSessionCallback(private val service: BleKeeperService, sel: Int, private val session: BleAuthSession) : LockCallback {
    override fun onResult(allowed: Boolean, reason: String) {
        service.mainHandler.post {
            session.close()
            // Clears the keeper's fields only while they still point at this session, so a newer
            // session opened in the meantime stays untouched.
            if (service.localBleSession === session) {
                service.localBleSession = null
                service.localBleBusy = false
            }
            if (allowed) service.appendLog("✅ 锁车下电：本地蓝牙关空调已执行", false) else service.cloudPowerOffLock(reason)
        }
    }
}
