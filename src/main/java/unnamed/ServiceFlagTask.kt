/*
 * Runs on the keeper's handler. Selector 0 frees the retry slot if it still holds this task, then
 * retries or stops monitoring according to flag; selector 1 passes flag to setInactive.
 */
package unnamed

import com.fenvevia.ocean.BleKeeperService

/** The keeper's (service, flag, selector) handler task: 0 applies a monitoring request, 1 re-posts setInactive. */
class ServiceFlagTask(private val service: BleKeeperService, private val flag: Boolean, private val sel: Int) : Runnable {
    override fun run() {
        when (sel) {
            0 -> {
                if (service.retryRunnable === this) service.retryRunnable = null
                if (flag) service.refreshKeeper("后台监测重试") else service.stopBackgroundMonitor()
            }
            1 -> service.setInactive(flag)
        }
    }
}
