/*
 * Reacts to the one-shot significant-motion sensor by trying a direct connect, and re-arms the
 * sensor only if that attempt fails while far-field standby still holds.
 */
package unnamed

import android.hardware.TriggerEvent
import android.hardware.TriggerEventListener
import com.fenvevia.ocean.BleKeeperService

/** Significant-motion trigger: walking ends far-field standby with an immediate direct connect. */
class MotionTriggerListener(private val service: BleKeeperService) : TriggerEventListener() {
    override fun onTrigger(event: TriggerEvent?) {
        service.motionTriggerEnabled = false
        if (!service.tryDirectConnect(15_000L, "检测到走动", true) && service.farFieldStandby) {
            service.armSensorTrigger()
        }
    }
}
