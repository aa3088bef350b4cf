/*
 * Starts the keeper with startForegroundService from API 26, which obliges the service to call
 * startForeground soon after; older versions use startService.
 */
package unnamed

import android.content.Context
import android.content.Intent
import android.os.Build

/** The keeper start that uses a foreground start where the platform requires it. */
object ServiceController {
    @JvmStatic
    fun startKeeperService(context: Context, intent: Intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) context.startForegroundService(intent) else context.startService(intent)
    }
}
