/*
 * Decides what follows a failed local BLE command. Offline, it logs the failure and finishes the
 * command as failed. Online, it falls back to account-direct mode, or else starts a
 * CloudCommandTask thread to the saved server. A missing server URL ends the command as failed.
 */
package unnamed

import com.fenvevia.ocean.BleKeeperService

/** A local BLE command failed: online it falls back to the network path, offline it is logged and finished. */
class LocalBleFailureHandler(
    private val online: Boolean,
    private val service: BleKeeperService,
    private val command: String,
    private val reason: String,
    private val source: Int,
) {
    fun fail(message: String) {
        val label = BleKeeperService.commandLabel(command)
        // Without a network connection there is no fallback. The command is finished as failed at
        // once.
        if (!online) {
            service.appendLog("❌ 本地蓝牙" + label + "失败（无网）：" + message, true)
            service.finishCommand(command, false)
            return
        }
        service.appendLog("⚠️ 本地蓝牙" + label + "失败：" + message + "，改走网络", true)
        // Account mode takes priority, and the server URL is not read in that case.
        if (service.isDirectAccountMode()) return service.triggerAccountDirectCommand(command, reason, source)
        // Only trailing slashes are removed here, and whitespace is kept. An all-slash or empty
        // value is treated as missing.
        val serverUrl = service.prefs.getString("server_url", null)?.trimEnd('/')
        if (serverUrl.isNullOrBlank()) {
            service.appendLog("⚠️ 后台云端" + label + "未执行：服务器地址为空", true)
            service.finishCommand(command, false)
            return
        }
        // The fallback runs on a new thread. A missing pin is sent as an empty string.
        Thread(CloudCommandTask(service, serverUrl, service.prefs.getString("pin", null) ?: "", command, source, reason)).start()
    }
}
