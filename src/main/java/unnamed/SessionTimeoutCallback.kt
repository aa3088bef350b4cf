/*
 * On the main thread, logs and then clears authSession, rangingSession and the active flag,
 * without comparing them to any particular session or closing one.
 */
package unnamed

import com.fenvevia.ocean.BleKeeperService

/** The pre-auth session's hold time ran out: clears the keeper's auth-session fields. */
@Suppress("UNUSED_PARAMETER")
class SessionTimeoutCallback(sel: Int, private val service: BleKeeperService) : () -> Unit {
    override fun invoke() {
        service.mainHandler.post {
            service.appendLog("⌛ 认证测距会话保持时间已到，释放会话", false)
            service.authSession = null
            service.rangingSession = null
            service.authSessionActive = false
        }
    }
}
