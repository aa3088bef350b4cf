/*
 * Builds foreground-service PendingIntents, available from API 26, that start the service when
 * fired; the fixed request codes keep the two from replacing each other.
 */
package unnamed

import android.app.PendingIntent
import android.content.Context
import android.content.Intent

/** API 26+ foreground-service PendingIntents for the keeper's alarm (1004) and wake-pulse scan (1005). */
object PendingIntentApi26 {
    @JvmStatic
    fun foregroundScanAlarm(context: Context, intent: Intent, flags: Int): PendingIntent =
        PendingIntent.getForegroundService(context, 1004, intent, flags)

    @JvmStatic
    fun wakePulseScanResult(context: Context, intent: Intent, flags: Int): PendingIntent =
        PendingIntent.getForegroundService(context, 1005, intent, flags)
}
