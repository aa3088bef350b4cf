package unnamed

import com.fenvevia.ocean.BleKeeperService

/** The keeper's (service, text, selector) handler task; text is a tag, reason, origin or MAC. */
class ServiceReasonTask(private val service: BleKeeperService, private val text: String, private val sel: Int) : Runnable {
    override fun run() {
        val s = service
        when (sel) {
            0 -> {
                if (s.pollTask === this) s.pollTask = null
                s.refreshKeeper(text)
            }
            1 -> {
                if (s.unlockScanTask === this) s.unlockScanTask = null
                s.startLeScan(5000L, text, true, false)
            }
            2 -> if (!s.keyConnected && (s.gatt != null || s.connecting)) {
                s.recordGattFailure("后台主动直连 ${s.activeConnectTimeoutMs() / 1000} 秒未连上", false)
                s.releaseGatt()
                s.clearKeyConnection(text, "后台主动直连超时未收到连接回调")
                s.handleDirectConnectFailure()
            }
            3 -> s.armBackgroundAutoLock(text)
            4 -> s.connectToKeyDirect(text, "无过滤扫描发现钥匙")
            6 -> s.lockCar(text)
            7 -> s.keepAutoLockArmed(text)
            11 -> s.beginLeaveCarCheck(text)
        }
    }
}
