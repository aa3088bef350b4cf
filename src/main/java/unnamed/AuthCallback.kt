/*
 * Handles the answer to the AC-off command. It shares an AtomicBoolean with a timeout task, so
 * only one of the two acts. The winner logs success, or falls back to the cloud with the refusal
 * reason, and then runs finishAction on the main handler. The sel argument is accepted but not
 * used.
 */
package unnamed

import com.fenvevia.ocean.BleKeeperService
import java.util.concurrent.atomic.AtomicBoolean

/** Result of the AC-off (9009) command on the auth session; only the first of it and the timeout finishes. */
@Suppress("UNUSED_PARAMETER")
class AuthCallback(
    private val service: BleKeeperService,
    private val holder: AtomicBoolean,
    private val timeoutTask: TimeoutTask,
    private val finishAction: LockFinishAction,
    sel: Int,
) : LockCallback {
    override fun onResult(allowed: Boolean, reason: String) {
        // If the timeout has already set the flag, this answer is dropped without logging.
        if (!holder.compareAndSet(false, true)) return
        // Cancels the pending timeout, so finish runs only once.
        service.mainHandler.removeCallbacks(timeoutTask)
        service.mainHandler.post {
            if (allowed) service.appendLog("✅ 锁车下电：关空调（9009）已执行", false) else service.cloudPowerOffLock(reason)
            finishAction.finish()
        }
    }
}
