/*
 * Races the AC-off result for the shared flag. If the timeout wins, it powers off through the
 * cloud and then calls the finish action.
 */
package unnamed

import com.fenvevia.ocean.BleKeeperService
import java.util.concurrent.atomic.AtomicBoolean

/** 8 s timeout of the AC-off command on the auth session; only the first of it and the result finishes. */
@Suppress("UNUSED_PARAMETER")
class TimeoutTask(private val holder: AtomicBoolean, private val service: BleKeeperService, private val finishAction: LockFinishAction, sel: Int) : Runnable {
    override fun run() {
        if (!holder.compareAndSet(false, true)) return
        service.cloudPowerOffLock("本地关空调 8 秒无应答")
        finishAction.finish()
    }
}
