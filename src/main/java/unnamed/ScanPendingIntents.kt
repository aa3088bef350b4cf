/*
 * Builds the PendingIntent that returns the wake-pulse target scan's results to the keeper, tagged
 * with what started the scan and when.
 */
package unnamed

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import com.fenvevia.ocean.BleKeeperService

/** PendingIntent of the wake-pulse target scan, carrying its source and start time to the keeper. */
object ScanPendingIntents {
    @JvmStatic
    fun buildScanIntent(context: Context, source: String, startedAt: Long): PendingIntent {
        val intent = Intent(context, BleKeeperService::class.java)
            .setAction("com.fenvevia.ocean.BLE_KEEPER_WAKE_PULSE_TARGET_SCAN_RESULT")
            .putExtra("wake_pulse_source", source)
            .putExtra("wake_pulse_started_at", startedAt)
        // With FLAG_UPDATE_CURRENT, request code 1008 keeps a single PendingIntent, and each new
        // build overwrites its source and start-time extras, so results always carry the latest
        // ones.
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0)
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            PendingIntent.getForegroundService(context, 1008, intent, flags)
        } else {
            PendingIntent.getService(context, 1008, intent, flags)
        }
    }
}
