/*
 * Sends blocking HTTP requests, so callers must be off the main thread. send() turns a reply or an
 * exception into a verdict, and finish() logs it and then updates keeper state on the main thread.
 */
package unnamed

import android.content.Context
import com.fenvevia.ocean.BleKeeperService
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

// HTTP calls to the remote API server and the account cloud, and the end of a background remote command.
object RemoteCommands {
    /**
     * Returns the status code and the body text; connect and read time out after 5 s and 8 s, and
     * I/O errors propagate to the caller.
     */
    fun call(method: String, url: String, pin: String, token: String?, body: String?): Pair<Int, String> {
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = method
            connection.connectTimeout = 5000
            connection.readTimeout = 8000
            // A blank pin or token leaves out its header.
            if (pin.isNotBlank()) connection.setRequestProperty("X-Api-Pin", pin)
            if (!token.isNullOrBlank()) connection.setRequestProperty("Authorization", "Bearer $token")
            // With a null body, no output is written and no content type is set.
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                connection.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            }
            val code = connection.responseCode
            // Non-2xx replies are read from the error stream, and a missing stream gives an empty
            // body.
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            return code to (stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: "")
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Trailing slashes are trimmed, so a base ending in / and command lock still give a single
     * slash before api/command/lock, posted with an empty JSON object.
     */
    fun serverCommand(serverUrl: String, pin: String, command: String): Pair<Int, String> =
        call("POST", "${serverUrl.trimEnd('/')}/api/command/$command", pin, null, "{}")

    fun accountCommand(context: Context, command: String, pin: String): Pair<Int, String> {
        val config = AccountSettings(context).getConfig()
        // Without a saved account, no request is made: the code is 0 and the body is an ok=false
        // JSON.
        if (!config.optBoolean("configured", false)) {
            return 0 to JSONObject().put("ok", false).put("stderr", "直连账号未保存").toString()
        }
        val body = JSONObject().put("command", command).toString()
        return call("POST", config.optString("baseUrl") + "/account/command", pin, config.optString("token"), body)
    }

    /** Runs [call] (off the main thread) and ends the background command with its verdict and the reply's summary. */
    fun send(service: BleKeeperService, command: String, source: Int, mode: String, reason: String, call: () -> Pair<Int, String>) {
        val (ok, detail) = try {
            val (code, body) = call()
            BleKeeperService.isSuccessResponse(code, body) to "HTTP $code，" + BleKeeperService.summarizeReport(body)
        } catch (e: Exception) {
            false to "网络错误: ${e.message}"
        }
        // The caller's reason is appended in full-width parentheses after the HTTP or network
        // detail.
        finish(service, command, source, mode, ok, "$detail（$reason）")
    }

    fun finish(service: BleKeeperService, command: String, source: Int, mode: String, ok: Boolean, detail: String) {
        val label = BleKeeperService.commandLabel(command)
        service.appendLog((if (ok) "✅ 后台$mode${label}成功: " else "⚠️ 后台$mode${label}失败: ") + detail, !ok)
        // State changes run on the main thread; only the log line is written on the calling
        // thread.
        service.mainHandler.post {
            if (ok && command == "lock") {
                service.updateLockedState(true)
                service.stopAutoLock("后台$mode${label}成功")
            }
            if (ok && command == "unlock") {
                service.updateLockedState(false)
                service.armDoorOpenPowerOn()
            }
            if (source == 1) service.notifyAutoBleResult(command, "$mode$label: $detail", ok)
            // remoteCommandRunning is cleared before onCommandFinished, and an unlock releases the
            // BLE link last, whether it succeeded or not.
            service.remoteCommandRunning = false
            service.onCommandFinished(command, ok)
            if (command == "unlock") service.releaseBleLink()
        }
    }
}
