/*
 * Turns each proximity reading into a covered flag, and records the change time and notifies the
 * keeper only when that flag flips.
 */
package unnamed

import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import com.fenvevia.ocean.BleKeeperService

/** Proximity sensor listener for pocket compensation: records the covered state and logs each change. */
class ProximitySensorListener(sel: Int, private val service: BleKeeperService) : SensorEventListener {
    override fun onSensorChanged(event: SensorEvent) {
        val distance = event.values.firstOrNull() ?: return
        // Counts as near when the distance is below the sensor's range capped at 5 (or 5 with no
        // sensor). With range 8, distance 3 is covered; with range 1, distance 1 is not.
        val covered = distance < minOf(event.sensor?.maximumRange ?: 5f, 5f)
        val changed = service.proximityNear != covered
        service.proximityCovered = covered
        service.proximityNear = covered
        if (changed) {
            val now = System.currentTimeMillis()
            service.proximityChangedAt = now
            service.onProximityEvent(distance, now)
        }
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) = Unit
}
