/*
 * Runnable wrapper that calls onCommandFinished on whatever thread runs it, for posting to a
 * handler.
 */
package unnamed

import com.fenvevia.ocean.BleKeeperService

/** Re-runs onCommandFinished on the main thread. */
class CommandEndTask(private val service: BleKeeperService, private val command: String, private val success: Boolean) : Runnable {
    override fun run() = service.onCommandFinished(command, success)
}
