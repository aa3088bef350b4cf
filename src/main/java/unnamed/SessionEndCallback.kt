/*
 * Works on the main thread and compares identities, so a session that has already been replaced
 * leaves the new session's fields alone.
 */
package unnamed

import com.fenvevia.ocean.BleKeeperService

/** The pre-auth session ended: closes it, clears the keeper's fields and, on failure, pauses pre-auth for 60 s. */
@Suppress("UNUSED_PARAMETER")
class SessionEndCallback(private val service: BleKeeperService, private val session: BleAuthSession, private val address: String, sel: Int) : LockCallback {
    override fun onResult(allowed: Boolean, reason: String) {
        service.mainHandler.post {
            session.close()
            if (service.authSession === session) {
                service.authSession = null
                service.authSessionActive = false
            }
            if (service.rangingSession === session) service.rangingSession = null
            // A failed end blocks pre-auth for 60 s: ending at time t sets preAuthBlockedUntil to
            // t + 60 000.
            if (!allowed) service.preAuthBlockedUntil = System.currentTimeMillis() + 60_000L
            service.appendLog("🔐 认证测距会话结束（" + BleKeeperService.maskMacAddress(address) + "）：" + reason, !allowed)
        }
    }
}
