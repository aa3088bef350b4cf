/*
 * Holds the details of an RSSI reading that asked for the opposite action while a command was
 * running. After the command finishes, it logs those details and passes the raw reading back into
 * evaluateRssi, so the held condition is judged again.
 */
package unnamed

import com.fenvevia.ocean.BleKeeperService

/** After a command ends, rechecks the opposite-action RSSI reading that evaluateRssi held back while it ran. */
class CommandResultTask(
    private val service: BleKeeperService,
    private val command: String,
    private val success: Boolean,
    private val action: String?,
    private val rawRssi: Int?,
    private val adjustedRssi: Int?,
    private val address: String?,
    private val count: Int,
    private val seenAt: Long,
) : Runnable {
    override fun run() {
        // Nothing is logged or checked unless the action, the address and the raw RSSI are all
        // present.
        val pendingAction = action ?: return
        val target = address ?: return
        val rssi = rawRssi ?: return
        service.appendLog(
            "🔁 " + BleKeeperService.commandLabel(command) + (if (success) "已完成" else "未成功") +
                "，复查执行期间出现的" + BleKeeperService.commandLabel(pendingAction) + "条件：RSSI=" + rssi +
                "dBm（补偿后 " + (adjustedRssi ?: rssi) + "dBm，" + count + " 次，" +
                BleKeeperService.formatDuration(System.currentTimeMillis() - seenAt) + "前）",
            false
        )
        // The raw reading is checked again, tagged "post-action-recheck". adjustedRssi only
        // appears in the log text.
        service.evaluateRssi(target, "post-action-recheck", rssi)
    }
}
