package unnamed

import android.content.Context
import android.content.Intent
import android.os.Build

/** The tile's companion holder, and the keeper start that uses a foreground start where the platform requires it. */
@Suppress("UNUSED_PARAMETER")
class ServiceController(id: Int, flags: Int) {
    companion object {
        @JvmStatic
        fun startKeeperService(context: Context, intent: Intent) {
            if (Build.VERSION.SDK_INT >= 26) context.startForegroundService(intent) else context.startService(intent)
        }
    }
}
