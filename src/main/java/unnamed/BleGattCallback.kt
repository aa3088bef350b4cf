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
        if (Looper.myLooper() == Looper.getMainLooper()) block() else service.mainHandler.post(block)
    }

    override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) = onMain {
        val s = service
        if (BleKeeperService.isStaleGatt(s, gatt)) {
            try { gatt.close() } catch (_: Exception) {}
            return@onMain
        }
        val address = gatt.device?.address.orEmpty()
        val state = BleKeeperService.connectionStateName(s, newState)
        if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
            s.connecting = false
            s.directConnecting = false
            s.keyConnected = true
            s.connectAttempted = true
            s.retryCount = 0
            s.appendLog("🔗 钥匙 GATT 已连接：${BleKeeperService.maskMacAddress(address)}（$state）", false)
            s.cancelFarFieldStandby("GATT 已连上钥匙", true)
            s.broadcastKeeperState(address, true)
            s.startForegroundNotification(s.describeState())
            if (s.connectTimeoutTask == null) s.connectTimeoutTask = ServiceTask(s, 11)
            if (!gatt.discoverServices()) gatt.readRemoteRssi()
        } else if (status != BluetoothGatt.GATT_SUCCESS || newState == BluetoothProfile.STATE_DISCONNECTED) {
            val wasConnected = s.keyConnected
            if (!wasConnected) s.recordGattFailure("status=$status，state=$state", false)
            s.releaseGatt()
            if (wasConnected) {
                s.clearKeyConnection(address, "钥匙 GATT 已断开（status=$status）")
                s.onKeyDisconnected(false)
            } else {
                s.clearKeyConnection(address, "钥匙 GATT 未连上（status=$status）")
                s.handleDirectConnectFailure()
            }
        }
    }

    override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) = onMain {
        if (BleKeeperService.isStaleGatt(service, gatt)) return@onMain
        val characteristic = if (status == BluetoothGatt.GATT_SUCCESS) notifyCharacteristic(gatt) else null
        val descriptor = characteristic?.getDescriptor(BleKeeperService.CCCD_UUID)
        if (characteristic != null && descriptor != null && gatt.setCharacteristicNotification(characteristic, true)) {
            service.characteristicCache[gatt] = characteristic
            val indicate = characteristic.properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY == 0
            @Suppress("DEPRECATION")
            descriptor.value = if (indicate) BluetoothGattDescriptor.ENABLE_INDICATION_VALUE else BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
            @Suppress("DEPRECATION")
            if (gatt.writeDescriptor(descriptor)) return@onMain
        }
        gatt.readRemoteRssi()
    }

    override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) = onMain {
        if (!BleKeeperService.isStaleGatt(service, gatt)) gatt.readRemoteRssi()
    }

    override fun onReadRemoteRssi(gatt: BluetoothGatt, rssi: Int, status: Int) = onMain {
        if (BleKeeperService.isStaleGatt(service, gatt)) return@onMain
        if (status == BluetoothGatt.GATT_SUCCESS) {
            service.evaluateRssi(gatt.device?.address.orEmpty(), "gatt", rssi)
        }
        service.scheduleConnectTimeout(null)
    }

    private fun notifyCharacteristic(gatt: BluetoothGatt): BluetoothGattCharacteristic? {
        val uuids = listOf(BleKeeperService.PRIMARY_SERVICE_UUID, BleKeeperService.SECONDARY_SERVICE_UUID, BleKeeperService.VEHICLE_SERVICE_UUID)
        val mask = BluetoothGattCharacteristic.PROPERTY_NOTIFY or BluetoothGattCharacteristic.PROPERTY_INDICATE
        return uuids.firstNotNullOfOrNull { uuid ->
            gatt.getService(uuid)?.characteristics?.firstOrNull { it.properties and mask != 0 }
        }
    }
}
