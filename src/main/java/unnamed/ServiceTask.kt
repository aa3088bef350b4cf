/*
 * A single Runnable per keeper job, chosen by sel and run on the main handler. Several jobs clear
 * their slot in the keeper only while it still points at this instance, and two jobs re-post
 * themselves for as long as they stay current.
 */
package unnamed

import com.fenvevia.ocean.BleKeeperService

/** The keeper's (service, selector) handler task: runs the service member its selector stands for. */
class ServiceTask(private val service: BleKeeperService, private val sel: Int) : Runnable {
    override fun run() {
        // Selectors without a branch (12, 15, 17 and any others) do nothing.
        when (sel) {
            // Flushes the log buffer while holding the keeper's stateLock.
            0 -> synchronized(service.stateLock) { service.flushLogs() }
            1 -> {
                if (service.autoLockRunnable === this) service.autoLockRunnable = null
                // Fallback lock after a disconnect, skipped if the key has come back.
                if (!service.keyConnected) {
                    service.handleCommand(System.currentTimeMillis(), "lock", "断连兜底锁车：钥匙断开后未重连", null)
                    // A lock skipped by in-car protection is left to the disconnect check to retry.
                    if (service.inCarProtectionReason() != null) {
                        service.pendingAutoLock = true
                        service.scheduleLockRecheck("车内强信号保护")
                    }
                }
            }
            2 -> service.stopShortScan()
            3 -> {
                service.checkServiceAlive("通知前台服务定时保活（15分钟）", true)
                // Repeats every 15 min (900 000 ms) until keepAliveAlarmTask points elsewhere.
                if (service.keepAliveAlarmTask === this) service.mainHandler.postDelayed(this, 900_000L)
            }
            4 -> {
                service.checkServiceAlive("服务保活自检", false)
                // Self-check every 60 s, ended the same way through keepAliveTask.
                if (service.keepAliveTask === this) service.mainHandler.postDelayed(this, 60_000L)
            }
            5, 7 -> service.tryActiveConnect()
            6 -> service.registerTargetScan("系统托管目标扫描回调失败后重建", true)
            8 -> service.flushGattFailureSummary("5分钟统计窗口结束")
            9 -> {
                if (service.periodicCheckTask === this) service.periodicCheckTask = null
                service.checkServiceAlive("定时检查", false)
            }
            10 -> service.stopPreheatScan()
            11 -> if (service.keyConnected) {
                // Errors from the RSSI read are swallowed, and a null gatt reads nothing.
                try { service.gatt?.readRemoteRssi() } catch (_: Exception) {}
            }
            13 -> {
                if (service.pendingLockRunnable === this) service.pendingLockRunnable = null
                service.checkKeyDisconnectTimeout()
            }
            14 -> {
                if (service.periodicRunnable === this) service.periodicRunnable = null
                // Records the run time before rebuilding the foreground notification from
                // describeState().
                service.lastPeriodicRunAt = System.currentTimeMillis()
                service.startForegroundNotification(service.describeState())
            }
            16 -> service.updateDoorOpenMonitor()
            18 -> service.onUnlockAttemptsExhausted()
        }
    }
}
