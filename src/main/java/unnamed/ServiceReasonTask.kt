/*
 * Dispatches to one keeper action per selector and passes text through; selectors without a branch
 * do nothing.
 */
package unnamed

import com.fenvevia.ocean.BleKeeperService

/** The keeper's (service, text, selector) handler task; text is a tag, reason, origin or MAC. */
class ServiceReasonTask(private val service: BleKeeperService, private val text: String, private val sel: Int) : Runnable {
    override fun run() {
        when (sel) {
            0 -> {
                // Slots are cleared only if they still hold this task, so a newer task stored
                // there is kept.
                if (service.bluetoothRestoreTask === this) service.bluetoothRestoreTask = null
                service.refreshKeeper(text)
            }
            1 -> {
                if (service.unlockScanTask === this) service.unlockScanTask = null
                service.startLeScan(5000L, text, true, false)
            }
            // Connect timeout: acts only if no key is connected and a GATT or connect is still
            // pending. A 30000 ms timeout is logged as 30 seconds, since the division is integer.
            2 -> if (!service.keyConnected && (service.gatt != null || service.connecting)) {
                service.recordGattFailure("后台主动直连 ${service.activeConnectTimeoutMs() / 1000} 秒未连上", false)
                service.releaseGatt()
                service.clearKeyConnection(text, "后台主动直连超时未收到连接回调")
                service.handleDirectConnectFailure()
            }
            3 -> service.armBackgroundAutoLock(text)
            4 -> service.connectToKeyDirect(text, "无过滤扫描发现钥匙")
            6 -> service.onAlreadyLocked(text)
            7 -> service.keepAutoLockArmed(text)
            11 -> service.beginLeaveCarCheck(text)
        }
    }
}
