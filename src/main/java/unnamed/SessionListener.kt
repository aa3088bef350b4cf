/*
 * Prefixes each session step message with the selector in brackets and logs it without forcing.
 */
package unnamed

import com.fenvevia.ocean.BleKeeperService

/** Log sink for a local BLE session's steps; sel is the keeper path that opened it (0 pre-auth, 1 AC off, 2 command). */
class SessionListener(private val service: BleKeeperService, private val sel: Int) {
    fun onEvent(message: String) = service.appendLog("🔐 蓝牙会话[$sel] $message", false)
}
