/*
 * GATT callback for the keeper's key link. Every event is moved to the main thread. Events from a
 * gatt the service reports as stale are ignored, and on a connection change that gatt is also
 * closed. A connection goes connect, then service discovery, then optional notification
 * subscription, then RSSI reads. Each RSSI result is handed to evaluateRssi, and the next read is
 * scheduled, which keeps a polling loop running. Disconnects and failed connects update the
 * service's flags and pass control back to it for recovery.
 */
package unnamed

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothProfile
import android.os.Looper
import com.fenvevia.ocean.BleKeeperService

/** GATT client callback of the keeper's link to the saved key; handles every event on the main thread. */
class BleGattCallback(private val service: BleKeeperService) : BluetoothGattCallback() {

    private fun onMain(block: () -> Unit) {
        // Runs inline when already on the main looper, so main-thread callers see the effects at
        // once. Otherwise the block is posted.
        if (Looper.myLooper() == Looper.getMainLooper()) block() else service.mainHandler.post(block)
    }

    override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) = onMain {
        // An old gatt's connection events are closed and dropped, so they cannot clear the state
        // of the current link.
        if (BleKeeperService.isStaleGatt(service, gatt)) {
            try { gatt.close() } catch (_: Exception) {}
            return@onMain
        }
        val address = gatt.device?.address.orEmpty()
        val state = BleKeeperService.connectionStateName(service, newState)
        // Only GATT_SUCCESS together with STATE_CONNECTED counts as a connect. Any failed status
        // goes to the disconnect branch, even if the state is connected.
        if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
            service.connecting = false
            service.directConnecting = false
            service.keyConnected = true
            service.connectAttempted = true
            service.activeConnectMissCount = 0
            service.appendLog("🔗 钥匙 GATT 已连接：${BleKeeperService.maskMacAddress(address)}（$state）", false)
            service.cancelFarFieldStandby("GATT 已连上钥匙", true)
            service.broadcastKeeperState(address, true)
            service.startForegroundNotification(service.describeState())
            // The RSSI task is created only once and is kept across reconnects.
            if (service.rssiReadTask == null) service.rssiReadTask = ServiceTask(service, 11)
            // If discovery cannot start, the RSSI loop starts directly.
            if (!gatt.discoverServices()) gatt.readRemoteRssi()
        } else if (status != BluetoothGatt.GATT_SUCCESS || newState == BluetoothProfile.STATE_DISCONNECTED) {
            // Read before releaseGatt and clearKeyConnection, so the branch reflects the link as
            // it was when the event arrived.
            val wasConnected = service.keyConnected
            // Only attempts that never connected are recorded as GATT failures. A dropped live
            // link goes through onKeyDisconnected instead.
            if (!wasConnected) service.recordGattFailure("status=$status，state=$state", false)
            service.releaseGatt()
            if (wasConnected) {
                service.clearKeyConnection(address, "钥匙 GATT 已断开（status=$status）")
                service.onKeyDisconnected(false)
            } else {
                service.clearKeyConnection(address, "钥匙 GATT 未连上（status=$status）")
                service.handleDirectConnectFailure()
            }
        }
    }

    override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) = onMain {
        if (BleKeeperService.isStaleGatt(service, gatt)) return@onMain
        val characteristic = if (status == BluetoothGatt.GATT_SUCCESS) notifyCharacteristic(gatt) else null
        val descriptor = characteristic?.getDescriptor(BleKeeperService.CCCD_UUID)
        // Notifications are enabled only when the characteristic, its CCCD and the local enable
        // call all succeed. The characteristic is then cached for this gatt.
        if (characteristic != null && descriptor != null && gatt.setCharacteristicNotification(characteristic, true)) {
            service.characteristicCache[gatt] = characteristic
            // Indication is used only when the notify bit is absent.
            val indicate = characteristic.properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY == 0
            @Suppress("DEPRECATION")
            descriptor.value = if (indicate) BluetoothGattDescriptor.ENABLE_INDICATION_VALUE else BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
            @Suppress("DEPRECATION")
            if (gatt.writeDescriptor(descriptor)) return@onMain
        }
        gatt.readRemoteRssi()
    }

    override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) = onMain {
        // The write status is not checked. Success or failure both start RSSI polling.
        if (!BleKeeperService.isStaleGatt(service, gatt)) gatt.readRemoteRssi()
    }

    override fun onReadRemoteRssi(gatt: BluetoothGatt, rssi: Int, status: Int) = onMain {
        if (BleKeeperService.isStaleGatt(service, gatt)) return@onMain
        if (status == BluetoothGatt.GATT_SUCCESS) {
            service.evaluateRssi(gatt.device?.address.orEmpty(), "gatt", rssi)
        }
        // The next read is scheduled even after a failed read, so polling goes on until the link
        // is released.
        service.scheduleRssiRead(null)
    }

    private fun notifyCharacteristic(gatt: BluetoothGatt): BluetoothGattCharacteristic? {
        // Services are tried in the order primary, secondary, vehicle. The first service with a
        // notify or indicate characteristic wins.
        val uuids = listOf(BleKeeperService.PRIMARY_SERVICE_UUID, BleKeeperService.SECONDARY_SERVICE_UUID, BleKeeperService.VEHICLE_SERVICE_UUID)
        val mask = BluetoothGattCharacteristic.PROPERTY_NOTIFY or BluetoothGattCharacteristic.PROPERTY_INDICATE
        return uuids.firstNotNullOfOrNull { uuid ->
            gatt.getService(uuid)?.characteristics?.firstOrNull { it.properties and mask != 0 }
        }
    }
}
