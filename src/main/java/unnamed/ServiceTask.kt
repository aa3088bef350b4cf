package unnamed

import com.fenvevia.ocean.BleKeeperService

/** The keeper's (service, selector) handler task: runs the service member its selector stands for. */
class ServiceTask(private val service: BleKeeperService, private val sel: Int) : Runnable {
    override fun run() {
        val s = service
        when (sel) {
            0 -> synchronized(s.stateLock) { s.flushLogs() }
            1 -> {
                if (s.autoLockRunnable === this) s.autoLockRunnable = null
                if (!s.keyConnected) {
                    s.handleCommand(System.currentTimeMillis(), "lock", "断连兜底锁车：钥匙断开后未重连", null)
                    // A lock skipped by in-car protection is left to the disconnect check to retry.
                    if (s.inCarProtectionReason() != null) {
                        s.pendingAutoLock = true
                        s.scheduleLockRecheck("车内强信号保护")
                    }
                }
            }
            2 -> s.stopShortScan()
            3 -> {
                s.checkServiceAlive("通知前台服务定时保活（15分钟）", true)
                if (s.keepAliveAlarmTask === this) s.mainHandler.postDelayed(this, 900_000L)
            }
            4 -> {
                s.checkServiceAlive("服务保活自检", false)
                if (s.keepAliveTask === this) s.mainHandler.postDelayed(this, 60_000L)
            }
            5, 7 -> s.tryActiveConnect()
            6 -> s.registerTargetScan("系统托管目标扫描回调失败后重建", true)
            8 -> s.flushGattFailureSummary("5分钟统计窗口结束")
            9 -> {
                if (s.periodicCheckTask === this) s.periodicCheckTask = null
                s.checkServiceAlive("定时检查", false)
            }
            10 -> s.stopPreheatScan()
            11 -> if (s.keyConnected) {
                try { s.gatt?.readRemoteRssi() } catch (_: Exception) {}
            }
            13 -> {
                if (s.pendingLockRunnable === this) s.pendingLockRunnable = null
                s.checkKeyDisconnectTimeout()
            }
            14 -> {
                if (s.periodicRunnable === this) s.periodicRunnable = null
                s.lastPeriodicRunAt = System.currentTimeMillis()
                s.startForegroundNotification(s.describeState())
            }
            16 -> s.updateDoorOpenMonitor()
            18 -> s.onUnlockAttemptsExhausted()
        }
    }
}
