package unnamed

import com.fenvevia.ocean.BleKeeperService

// A background command sent through the account cloud (POST {account base}/account/command).
class AccountDirectCommandTask(
    private val service: BleKeeperService,
    private val command: String,
    private val source: Int,
    private val pin: String,
    private val reason: String,
) : Runnable {
    override fun run() {
        val (ok, detail) = try {
            val (code, body) = RemoteCommands.accountCommand(service, command, pin)
            BleKeeperService.isSuccessResponse(code, body) to "HTTP $code，" + BleKeeperService.summarizeReport(body)
        } catch (e: Exception) {
            false to "网络错误: ${e.message}"
        }
        RemoteCommands.finish(service, command, source, "账号直连", ok, "$detail（$reason）")
    }
}
