/*
 * On the main thread, copies the keeper's current authSession into rangingSession, whichever
 * session that is at the moment, and logs the masked address.
 */
package unnamed

import com.fenvevia.ocean.BleKeeperService

/** Pre-auth ranging session authenticated: it becomes the ranging session that later commands reuse. */
@Suppress("UNUSED_PARAMETER")
class SessionStartCallback(private val service: BleKeeperService, sel: Int, private val address: String) : () -> Unit {
    override fun invoke() {
        service.mainHandler.post {
            service.rangingSession = service.authSession
            service.appendLog("🔐 认证测距会话已建立：" + BleKeeperService.maskMacAddress(address), false)
        }
    }
}
