/*
 * Registers a receiver with Context.RECEIVER_EXPORTED and returns what registerReceiver returns:
 * the current matching sticky broadcast, or null.
 */
package unnamed

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

/** Receiver registration with the export flag that API 33+ requires (the keeper's receiver hears system broadcasts). */
object ReceiverCompat {
    @JvmStatic
    fun registerReceiverCompat(context: Context, receiver: BroadcastReceiver?, filter: IntentFilter): Intent? =
        context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED)
}
