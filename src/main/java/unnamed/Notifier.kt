/*
 * Concatenates three parts with no separator and logs the result through the keeper.
 */
package unnamed

import com.fenvevia.ocean.BleKeeperService

/** Logs a message given in three parts. */
object Notifier {
    @JvmStatic
    fun logJoined(a: String, b: String, c: String, service: BleKeeperService, force: Boolean) = service.appendLog(a + b + c, force)
}
