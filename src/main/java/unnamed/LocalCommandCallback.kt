/*
 * Handles one local BLE result on the main thread, in one of two roles chosen by sel. After the
 * pre-lock check, it either sends the command through the ranging session or cancels and finishes
 * the command as failed. After a ranging-session command, it reports success, or on failure
 * retries over a new local connection.
 */
package unnamed

import com.fenvevia.ocean.BleKeeperService

/** sel 0: pre-lock safety check result (go on via the ranging session or cancel); sel 1: result of a command on the ranging session. */
class LocalCommandCallback(
    private val service: BleKeeperService,
    private val command: String,
    private val reason: String,
    private val source: Int,
    private val sel: Int,
) : LockCallback {
    override fun onResult(allowed: Boolean, reason: String) {
        service.mainHandler.post {
            val label = BleKeeperService.commandLabel(command)
            when {
                // this.reason is the command's own reason, carried on to the next step; the bare
                // reason is the result text given to onResult.
                sel == 0 && allowed -> service.sendViaRangingSession(command, this.reason, source)
                sel == 0 -> {
                    service.appendLog("🛑 本地蓝牙" + label + "已取消：" + reason, true)
                    service.finishCommand(command, false)
                }
                allowed -> BleKeeperService.onLocalCommandSucceeded(service, command)
                else -> {
                    service.appendLog("⚠️ 认证会话" + label + "失败：" + reason + "，改为新建本地连接", true)
                    service.connectLocalBleCommand(command, this.reason, source)
                }
            }
        }
    }
}
