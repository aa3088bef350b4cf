/*
 * Wraps PendingIntent.getForegroundService, which needs API 26 or later. Because the request code
 * is fixed at 1003, an equal intent yields the same PendingIntent, updated or not according to the
 * flags.
 */
package unnamed

import android.app.PendingIntent
import android.content.Context
import android.content.Intent

/** API 26+ foreground-service PendingIntent for the keeper's restart alarm (request code 1003). */
object ForegroundServiceIntents {
    @JvmStatic
    fun create(context: Context, intent: Intent, flags: Int): PendingIntent =
        PendingIntent.getForegroundService(context, 1003, intent, flags)
}
