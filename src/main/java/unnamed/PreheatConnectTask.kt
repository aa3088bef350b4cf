/*
 * A single Runnable with three jobs picked by sel. Job 2 posts a command over HTTP and logs the
 * outcome; it is called off the main thread because the call blocks. Job 0 opens a fresh GATT
 * connection. Job 1 re-posts itself on the main handler for as long as it remains the keeper's
 * connect task.
 */
package unnamed

import android.bluetooth.BluetoothDevice
import com.fenvevia.ocean.BleKeeperService

// Three keeper tasks: a lock/unlock call to the remote API server (worker thread), the delayed cold GATT
// connect after the preheat scan (sel 0), and the periodic active-connect tick (sel 1).
class PreheatConnectTask private constructor(
    private val service: BleKeeperService,
    private val sel: Int,
    private val device: BluetoothDevice?,
    private val address: String,
    private val label: String,
    private val baseUrl: String,
    private val pin: String,
    private val command: String,
) : Runnable {
    /**
     * Server-command form: sel is fixed at 2 and the device fields stay empty.
     */
    constructor(baseUrl: String, pin: String, command: String, service: BleKeeperService) :
        this(service, 2, null, "", "", baseUrl, pin, command)

    /**
     * Connect form, used with sel 0; device, address and label are passed to connectDirect.
     */
    constructor(service: BleKeeperService, device: BluetoothDevice, address: String, label: String, sel: Int) :
        this(service, sel, device, address, label, "", "", "")

    constructor(service: BleKeeperService, sel: Int) : this(service, sel, null, "", "", "", "", "")

    override fun run() {
        when (sel) {
            0 -> {
                // Any existing GATT or in-progress connect is released before the new direct
                // connect starts.
                if (service.gatt != null || service.connecting) service.releaseGatt()
                service.connectDirect(device!!, address, System.currentTimeMillis(), service.activeConnectTimeoutMs(), label)
                // Clears the pending slot only if it still holds this task.
                if (service.pendingConnectRunnable === this) service.pendingConnectRunnable = null
            }
            1 -> {
                // Replacing or clearing connectTask is what ends this loop: a stale instance
                // returns without acting.
                if (service.connectTask !== this) return
                service.tryActiveConnect()
                // Checked again because tryActiveConnect may have swapped the task; while this
                // task stays current, the tick repeats every activeConnectIntervalMs.
                if (service.connectTask === this) service.mainHandler.postDelayed(this, service.activeConnectIntervalMs())
            }
            else -> sendCommand()
        }
    }

    private fun sendCommand() {
        val label = BleKeeperService.commandLabel(command)
        try {
            val (code, body) = RemoteCommands.serverCommand(baseUrl, pin, command)
            val ok = BleKeeperService.isSuccessResponse(code, body)
            val summary = "HTTP $code，" + BleKeeperService.summarizeReport(body)
            // Failures are logged with the force flag set; the HTTP code and the summarized body
            // are included in either case.
            service.appendLog((if (ok) "✅ 云端${label}已发送: " else "⚠️ 云端${label}失败: ") + summary, !ok)
        } catch (e: Exception) {
            service.appendLog("⚠️ 云端${label}失败: 网络错误: ${e.message}", true)
        }
    }
}
