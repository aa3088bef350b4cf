/*
 * Promotes the service to the foreground as a connected-device service, using the three-argument
 * startForeground that exists from API 29.
 */
package unnamed

import android.app.Notification
import android.app.Service
import android.content.pm.ServiceInfo

/** Typed foreground start (API 29+) for the keeper's notification 1002. */
object ServiceCompat {
    @JvmStatic
    fun startForeground(service: Service, notification: Notification) {
        service.startForeground(1002, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE)
    }
}
