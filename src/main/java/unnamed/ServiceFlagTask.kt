package unnamed

import com.fenvevia.ocean.BleKeeperService

/** The keeper's (service, flag, selector) handler task: 0 applies a monitoring request, 1 re-posts setInactive. */
class ServiceFlagTask(private val service: BleKeeperService, private val flag: Boolean, private val sel: Int) : Runnable {
    override fun run() {
        val s = service
        when (sel) {
            0 -> {
                if (s.retryRunnable === this) s.retryRunnable = null
                if (flag) s.refreshKeeper("后台监测重试") else s.stopBackgroundMonitor()
            }
            1 -> s.setInactive(flag)
        }
    }
}
