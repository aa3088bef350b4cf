/*
 * Runs when the confirmation wait ends: it frees the keeper's confirmation slot and timing, then
 * either sends a lock or only logs, depending on autoLock.
 */
package unnamed

import com.fenvevia.ocean.BleKeeperService

/** The pending RSSI lock confirmation: when the weak signal has lasted its wait, sends the lock if auto-lock is on. */
class RssiLockConfirmTask(private val service: BleKeeperService, rssi: Int, private val autoLock: Boolean, private val text: String) : Runnable {
    override fun run() {
        val s = service
        if (s.lockConfirmTask === this) s.lockConfirmTask = null
        // The start time and the wait are reset even when this task was no longer the current one.
        s.lockConfirmStartedAt = 0L
        s.lockConfirmWaitMs = 0L
        if (autoLock) {
            s.appendLog("🔒 弱信号已确认（$text），发出上锁", false)
            s.handleCommand(System.currentTimeMillis(), "lock", "$text，弱信号确认离车", null)
        } else {
            s.appendLog("ℹ️ 弱信号已确认（$text），自动锁车未开启", false)
        }
    }
}
