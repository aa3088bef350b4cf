/*
 * Turns the car's AC off after a lock, over one network path chosen by directAccountMode. The
 * account path passes the pin to the account call, and the server path uses the URL and pin. Both
 * outcomes are written to the service log.
 */
package unnamed

import com.fenvevia.ocean.BleKeeperService

// Power-off after locking: turns the AC off over the remote API server or the account cloud and logs the result.
class CloudPowerOffTask(
    private val service: BleKeeperService,
    private val serverUrl: String,
    private val pin: String,
    private val directAccountMode: Boolean,
) : Runnable {
    override fun run() {
        try {
            val (code, body) = if (directAccountMode) {
                RemoteCommands.accountCommand(service, "ac-off", pin)
            } else {
                RemoteCommands.serverCommand(serverUrl, pin, "ac-off")
            }
            // Success is judged from the code and the body together. A 2xx reply whose body is
            // judged unsuccessful is logged as a failure, with the summary.
            val ok = BleKeeperService.isSuccessResponse(code, body)
            val summary = "HTTP $code，" + BleKeeperService.summarizeReport(body)
            service.appendLog((if (ok) "✅ 锁车下电云端关空调成功: " else "⚠️ 锁车下电云端关空调失败: ") + summary, !ok)
        } catch (e: Exception) {
            service.appendLog("⚠️ 锁车下电云端关空调失败: 网络错误: ${e.message}", true)
        }
    }
}
