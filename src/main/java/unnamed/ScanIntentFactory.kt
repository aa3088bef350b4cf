/*
 * Builds the PendingIntent that a system-run scan fires at the keeper with the discovery-result
 * action, under request code 1006.
 */
package unnamed

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import com.fenvevia.ocean.BleKeeperService

/** PendingIntent of the system-held target-MAC scan, delivering its results to the keeper. */
object ScanIntentFactory {
    @JvmStatic
    fun createTargetScanIntent(context: Context): PendingIntent {
        val intent = Intent(context, BleKeeperService::class.java)
            .setAction("com.fenvevia.ocean.BLE_KEEPER_BACKGROUND_DISCOVERY_SCAN_RESULT")
        // FLAG_UPDATE_CURRENT reuses one PendingIntent per code, and FLAG_MUTABLE on API 31+ lets
        // the system add scan results as extras.
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0)
        // Uses foreground-service delivery from API 26 and a plain service start before that.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            PendingIntent.getForegroundService(context, 1006, intent, flags)
        } else {
            PendingIntent.getService(context, 1006, intent, flags)
        }
    }
}
