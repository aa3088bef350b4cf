/*
 * Keeps the keeper service awake from an accessibility service. On connect, and on window-state
 * events, it starts BleKeeperService with one of three actions. Every send first stores
 * last_keepalive_at in prefs. Unlocks are found by comparing the keyguard state between two
 * successive window events. Other events count as plain wakes, throttled to one every 60 seconds.
 */
package unnamed

import android.accessibilityservice.AccessibilityService
import android.app.KeyguardManager
import android.content.Intent
import android.view.accessibility.AccessibilityEvent
import com.fenvevia.ocean.BleKeeperService

/** Accessibility keep-alive: records its time and wakes the keeper on connect, on window changes and on phone unlock. */
class AccessibilityKeepaliveService : AccessibilityService() {
    /**
     * Starts at 0, so the first window event after connecting always sends a wake.
     */
    private var lastWakeAt = 0L
    /**
     * Starts false, so the first event can never count as an unlock.
     */
    private var wasLocked = false

    override fun onServiceConnected() {
        super.onServiceConnected()
        send("com.fenvevia.ocean.BLE_KEEPER_ACCESSIBILITY_KEEPALIVE", "无障碍保活已连接")
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {
        if (event?.eventType != AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) return
        val locked = getSystemService(KeyguardManager::class.java)?.isKeyguardLocked == true
        // An unlock is a locked-to-unlocked change between two window events. It is sent with no
        // throttle and leaves lastWakeAt unchanged.
        val unlocked = wasLocked && !locked
        wasLocked = locked
        val now = System.currentTimeMillis()
        if (unlocked) {
            send("com.fenvevia.ocean.BLE_KEEPER_ACCESSIBILITY_UNLOCK_SCAN", "无障碍手机解锁")
        } else if (now - lastWakeAt >= 60_000L) {
            lastWakeAt = now
            send("com.fenvevia.ocean.BLE_KEEPER_ACCESSIBILITY_WAKE", "无障碍唤醒")
        }
    }

    override fun onInterrupt() {}

    private fun send(action: String, reason: String) {
        getSharedPreferences("ble_wake_accessibility", MODE_PRIVATE).edit()
            .putLong("last_keepalive_at", System.currentTimeMillis()).apply()
        // The timestamp is already saved when startService is called. If the platform refuses a
        // start from the background with IllegalStateException, the exception is swallowed.
        try {
            startService(Intent(this, BleKeeperService::class.java).setAction(action).putExtra("reason", reason))
        } catch (_: IllegalStateException) {
        }
    }
}
