/*
 * Drives BleKeeperService in JVM tests under Robolectric. Each test feeds in scan results, GATT
 * connection changes, receiver intents or proximity readings, then checks the service's fields,
 * the shadow scanner's scans and the log broadcasts. setUp builds a new service for every test,
 * with permissions granted, an enabled adapter and the prefs the code reads. Delayed work is
 * posted to the main looper, so tests move fake time with idle() and check state on each side of a
 * deadline. The wall clock does not move with idle(), which is why some tests reset
 * lastActiveProbeTime by hand.
 */
package com.fenvevia.ocean

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothManager
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.Context
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import unnamed.KeeperBroadcastReceiver
import java.time.Duration

/** Finding the key, the GATT link and pocket compensation: scan results, the GATT link, posted tasks and the proximity sensor reaching the keeper's state. */
@RunWith(RobolectricTestRunner::class)
class KeeperBleTest {
    /**
     * The saved key address written to prefs in setUp; scan results and GATT devices built from it
     * are the ones the service treats as its key.
     */
    private val key = "AA:BB:CC:DD:EE:FF"
    private lateinit var app: Application
    private lateinit var adapter: BluetoothAdapter
    private lateinit var svc: BleKeeperService

    @Before
    fun setUp() {
        app = RuntimeEnvironment.getApplication()
        // Granted before the service is built, so its scan and connect calls pass the runtime
        // permission checks of the shadow application.
        shadowOf(app).grantPermissions(
            Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION,
        )
        // Behind the closed licence gate: set up what onCreate would have.
        svc = Robolectric.buildService(BleKeeperService::class.java).create().get()
        adapter = (app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        // Enabled so the service sees Bluetooth as on when it scans and connects through this
        // adapter.
        adapter.enable()
        svc.bluetoothAdapter = adapter
        // Lets the background paths act; the receiver test sets it again after a gated refresh
        // clears it.
        svc.backgroundMonitoring = true
        // commit() writes synchronously, so the service reads these values at once; the 3 second
        // interval is the re-arm period that periodicConnectLoopReArmsUntilCancelled waits out.
        svc.prefs.edit().putString("device_address", key).putString("server_url", "http://127.0.0.1:1")
            .putString("pin", "1234").putInt("active_connect_interval_seconds", 3).commit()
    }

    /**
     * Runs main-looper tasks that fall due within ms of fake time; posted delays such as the 300
     * ms connect or the loop re-arm fire only through this.
     */
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * Every log line the service has broadcast so far, in send order; a missing message extra
     * becomes an empty string.
     */
    private fun logs(): List<String> = shadowOf(app).broadcastIntents
        .filter { it.action == "com.fenvevia.ocean.BLE_KEEPER_LOG" }.map { it.getStringExtra("message").orEmpty() }

    /**
     * Matches any line since the test began, so it tells whether something was ever logged, not
     * whether it was logged last.
     */
    private fun logged(part: String) = logs().any { it.contains(part) }

    /**
     * Builds the device through the enabled adapter, so results for key carry the same device that
     * the service connects to and the GATT shadows track.
     */
    private fun result(address: String, rssi: Int): ScanResult {
        val record = ScanRecord.parseFromBytes(byteArrayOf(0x02, 0x01, 0x06))
        // eventType bit 0: connectable advertisement
        return ScanResult(adapter.getRemoteDevice(address), 1, 1, 0, 0xff, 127, rssi, 0, record, 1L)
    }

    /**
     * Read again on each use; activeScans holds filtered and PendingIntent scans, scanCallbacks
     * holds callback-based ones.
     */
    private val scanner get() = shadowOf(adapter.bluetoothLeScanner)

    @Test
    fun systemTargetScanResultThenPreheatScanLeadsToColdConnect() {
        // The target scan is a PendingIntent scan, so it is the single entry in activeScans and
        // delivers its results by sending that intent.
        assertTrue(svc.registerTargetScan("测试", false))
        val scan = scanner.activeScans.single()
        val found = result(key, -66)
        // Sending the intent stands in for the system delivering a batch; the service receives it
        // as a started-service intent, which nextStartedService pops.
        scan.pendingIntent()!!.send(app, 0, Intent().putParcelableArrayListExtra(BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT, arrayListOf(found)))
        val delivered = shadowOf(app).nextStartedService
        assertEquals("com.fenvevia.ocean.BLE_KEEPER_BACKGROUND_DISCOVERY_SCAN_RESULT", delivered.action)
        val sighting = delivered.getParcelableArrayListExtra(BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT, ScanResult::class.java)!!.single()

        // What that action does: record the sighting, then a preheat scan on the target callback.
        svc.handleKeyDiscovered(sighting.device.address, sighting.rssi, "background-presence-scan", null, null)
        assertEquals(-66, svc.lastRssi)
        assertEquals("background-presence-scan", svc.prefs.getString("last_key_seen_source", null))
        // Set directly, as the discovery action would set them, so onScanResult counts only
        // results for preheatAddress.
        svc.preheatScanning = true; svc.preheatAddress = key; svc.preheatDevice = sighting.device
        svc.preheatRssi = sighting.rssi; svc.preheatResultCount = 0
        svc.targetScanCallback.onScanResult(1, result("11:22:33:44:55:66", -40)) // another device: ignored
        svc.targetScanCallback.onScanResult(1, result(key, -70))
        svc.targetScanCallback.onScanResult(1, result(key, -61))
        // Two results for the key are counted and the other device's is not.
        assertEquals(2, svc.preheatResultCount)
        assertEquals(-61, svc.preheatRssi)
        // Comes from eventType bit 0 in result().
        assertEquals(true, svc.preheatConnectable)

        // Ending the preheat logs the count of new results (2) and posts the cold connect; no
        // client exists until about 1 s of looper time has passed.
        svc.stopPreheatScan()
        assertFalse(svc.preheatScanning)
        assertTrue(logged("新广播=2条"))
        assertNull(svc.gatt)
        idle(1000)
        val gatt = svc.gatt
        assertNotNull(gatt)
        // The client uses the service's shared gattCallback, so connection changes on this device
        // reach the service.
        assertSame(svc.gattCallback, shadowOf(gatt).gattCallback)
        assertTrue(svc.directConnecting)
        assertNull(svc.pendingConnectRunnable)
        // The cold connect misses (status 133): the reconnect loop, gone since far-field standby, tries again.
        shadowOf(gatt!!.device).simulateGattConnectionChange(133, 0)
        assertNull(svc.gatt)
        idle(3500)
        // Within 3.5 s the reconnect loop, with its 3 s interval from setUp, has opened a new
        // client.
        assertNotNull(svc.gatt)
    }

    // The preheat's delayed cold connect releases the reconnect loop's open client first.
    @Test
    fun preheatConnectReleasesTheLoopsOpenClient() {
        // After 1.5 s the loop's first attempt has opened a client, which the preheat then has to
        // replace.
        svc.startBackgroundReconnect()
        idle(1500)
        val loopClient = svc.gatt!!
        svc.preheatScanning = true; svc.preheatAddress = key; svc.preheatDevice = loopClient.device
        svc.preheatRssi = -62; svc.preheatResultCount = 0
        svc.stopPreheatScan()
        idle(1000)
        // The old client is closed, not just dropped, and a different client now sits in svc.gatt.
        assertTrue(shadowOf(loopClient).isClosed)
        assertNotSame(loopClient, svc.gatt)
    }

    @Test
    fun unfilteredScanResultForTheKeyStopsTheScanAndConnectsAfter300ms() {
        // An unfiltered callback scan, so it shows up in scanCallbacks, not activeScans.
        assertTrue(svc.startLeScan(5000L, "无过滤诊断", false, false))
        val callback = scanner.scanCallbacks.single()
        assertSame(svc.unfilteredScanCallback, callback)
        callback.onScanResult(1, result("11:22:33:44:55:66", -50))
        assertTrue(svc.unfilteredScanActive)
        // A result for another device leaves the scan running and only raises the callback count.
        assertEquals(1, svc.unfilteredCallbackCount)

        // The key result stops the scan at once, records its RSSI and posts the connect as
        // connectTask; the log counts both callbacks and both devices.
        callback.onScanResult(1, result(key, -58))
        assertFalse(svc.unfilteredScanActive)
        assertTrue(scanner.scanCallbacks.isEmpty())
        assertEquals(-58, svc.lastRssi)
        assertTrue(logged("回调=2，设备=2，已扫到当前蓝牙"))
        assertNotNull(svc.connectTask)
        assertNull(svc.gatt)
        // The posted connect opens the client after 300 ms of looper time.
        idle(300)
        assertNotNull(svc.gatt)
        assertTrue(svc.connecting)
        assertTrue(logged("(无过滤扫描发现钥匙)"))
    }

    // A scan that sees the key recycles the attempt still hanging and starts a new one.
    @Test
    fun unfilteredScanHitRecyclesTheHangingAttempt() {
        // A 7 s timeout keeps attempt A pending when the scan hits the key 1 s later.
        svc.prefs.edit().putInt("active_connect_timeout_seconds", 7).commit()
        svc.connectToKeyDirect(key, "测试")
        val attemptA = svc.gatt!!
        idle(1000)
        assertTrue(svc.startLeScan(5000L, "无过滤诊断", false, false))
        scanner.scanCallbacks.single().onScanResult(1, result(key, -70))
        assertTrue(logged("回收旧 GATT 尝试"))
        // Recycling closes A before the new connect opens a client 300 ms later.
        assertTrue(shadowOf(attemptA).isClosed)
        idle(300)
        assertNotNull(svc.gatt)
        assertNotSame(attemptA, svc.gatt)
    }

    @Test
    fun shortFilteredScanEndsOnKeyHitWithConnectOrOnItsTimeout() {
        // Starts both a callback scan and a PendingIntent scan, each filtered to the saved key
        // address.
        assertTrue(svc.startShortScan(3500L, "测试短扫", false, false))
        assertTrue(svc.callbackScanStarted && svc.pendingIntentScanStarted)
        assertEquals(2, scanner.activeScans.size)
        assertTrue(scanner.activeScans.all { it.scanFilters().single().deviceAddress == key })
        idle(3500) // timeout task (ServiceTask sel 2)
        assertFalse(svc.shortScanActive)
        assertNull(svc.shortScanTimeoutTask)
        assertTrue(scanner.activeScans.isEmpty())
        // A round that ends without the key counts one miss and logs that it saw no candidate.
        assertEquals(1, svc.missedRounds)
        assertTrue(logged("无候选广播"))
        // Cancelled so that no reconnect-loop client opens before the second round's checks.
        svc.cancelBackgroundReconnect()

        assertTrue(svc.startShortScan(3500L, "测试短扫", true, false))
        scanner.scanCallbacks.single().onScanResult(1, result(key, -64))
        assertFalse(svc.shortScanActive)
        assertTrue(scanner.activeScans.isEmpty())
        // A hit on the key resets missedRounds to 0 and stops both scans at once.
        assertEquals(0, svc.missedRounds)
        assertTrue(logged("候选广播=1，命中保存钥匙"))
        assertNull(svc.gatt)
        idle(300) // ServiceTask sel 5 → tryActiveConnect
        assertNotNull(svc.gatt)
        assertTrue(svc.directConnecting)
    }

    @Test
    fun gattConnectRssiPollAndDisconnectReachTheKeeper() {
        svc.connectToKeyDirect(key, "测试")
        val gatt = svc.gatt!!
        assertTrue(svc.connecting)
        assertSame(svc.gattCallback, shadowOf(gatt).gattCallback)
        // Set before connecting, so the read made on connection returns -85.
        shadowOf(gatt).setRssi(-85)
        // newState 2 is BluetoothProfile.STATE_CONNECTED; the 0 used later is STATE_DISCONNECTED.
        shadowOf(gatt.device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, 2)
        assertTrue(svc.keyConnected)
        assertFalse(svc.connecting)
        val state = shadowOf(app).broadcastIntents.last { it.action == "com.fenvevia.ocean.BLE_KEEPER_STATE" }
        assertTrue(state.getBooleanExtra("keeper_connected", false))
        // No services to discover: the callback reads RSSI at once, into evaluateRssi.
        assertEquals(-85, svc.lastRssi)
        assertEquals("gatt", svc.keySource)
        // Each unlock sample keeps its RSSI in second; the newest one is this read.
        assertEquals(-85, svc.unlockSamples.last().second)
        // The RSSI poll task re-reads while connected.
        shadowOf(gatt).setRssi(-88)
        // Two seconds lets the poll task run at least once.
        idle(2000)
        assertEquals(-88, svc.lastRssi)

        shadowOf(gatt.device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, 0)
        assertFalse(svc.keyConnected)
        assertNull(svc.gatt)
        assertTrue(svc.keyDisconnectedAt > 0L)
        assertTrue(logged("钥匙 GATT 已断开（status=0）"))
        assertFalse(shadowOf(app).broadcastIntents.last { it.action == "com.fenvevia.ocean.BLE_KEEPER_STATE" }
            .getBooleanExtra("keeper_connected", true))
        assertNotNull(svc.connectTask) // background reconnect resumes
        // A disconnect with status 0 does not count as a GATT failure.
        assertEquals(0, svc.gattFailureCount)
    }

    @Test
    fun connectTimeoutRecordsFailureAndReleasesTheLinkAndLateCallbacksAreIgnored() {
        svc.connectToKeyDirect(key, "测试")
        val gatt = svc.gatt!!
        // At 4.9 s the 5 s timeout has not fired, so the same client is still held.
        idle(4900)
        assertSame(gatt, svc.gatt)
        idle(200) // ServiceReasonTask sel 2 after active_connect_timeout_seconds (5)
        assertNull(svc.gatt)
        assertFalse(svc.connecting)
        // One timeout counts once as a GATT failure and once as an active-connect miss; the reason
        // text carries the seconds.
        assertEquals(1, svc.gattFailureCount)
        assertTrue(svc.gattFailureReason.contains("5 秒未连上"))
        assertEquals(1, svc.activeConnectMissCount)
        assertTrue(shadowOf(gatt).isClosed)
        // A callback from the released client is stale and changes nothing.
        shadowOf(gatt.device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, 2)
        assertFalse(svc.keyConnected)
    }

    // A failed attempt's timeout belongs to that attempt and does not end the next one.
    @Test
    fun failedAttemptsTimeoutDoesNotEndTheNextAttempt() {
        // Timeline: A fails at 0.2 s, B starts at 1.5 s, and time reaches 6.1 s. That is past A's
        // 6 s deadline but short of B's 7.5 s.
        svc.prefs.edit().putInt("active_connect_timeout_seconds", 6).commit()
        svc.connectToKeyDirect(key, "测试")
        idle(200)
        // Status 133 at 0.2 s records the single failure that this test counts.
        shadowOf(svc.gatt!!.device).simulateGattConnectionChange(133, 0)
        assertNull(svc.gatt)
        idle(1300)
        svc.lastActiveProbeTime = 0L // its 2 s probe throttle reads the wall clock, which idleFor does not move
        svc.tryActiveConnect() // the loop's attempt B, 1.5 s in
        val next = svc.gatt!!
        idle(4600)
        assertSame(next, svc.gatt)
        assertFalse(shadowOf(next).isClosed)
        // Only the 133 counts; A's deadline added no second failure.
        assertEquals(1, svc.gattFailureCount)
    }

    @Test
    fun periodicConnectLoopReArmsUntilCancelled() {
        svc.startBackgroundReconnect()
        val task = svc.connectTask
        assertNotNull(task)
        // A second start while a loop is armed keeps the existing connectTask.
        svc.startBackgroundReconnect()
        assertSame(task, svc.connectTask) // one loop at a time
        idle(1500)
        val first = svc.gatt
        assertNotNull(first)
        // Drops the client but leaves the loop armed.
        svc.releaseGatt()
        assertNull(svc.gatt)
        svc.lastActiveProbeTime = 0L // its 2 s probe throttle reads the wall clock, which idleFor does not move
        idle(3000) // re-armed at active_connect_interval_seconds
        val second = svc.gatt
        assertNotNull(second)
        assertNotSame(first, second)

        svc.cancelBackgroundReconnect()
        assertNull(svc.connectTask)
        svc.releaseGatt()
        // After the cancel, 10 s of looper time opens no client.
        idle(10_000)
        assertNull(svc.gatt)
    }

    @Test
    fun proximityEventsSetTheCoveredStateAndLogOnlyChanges() {
        val sm = app.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        val prox = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY)
        // With a 5 cm range, readings of 0 and 1 count as covered and a reading of 5 does not, as
        // the distance calls below show.
        shadowOf(prox).setMaximumRange(5f)
        shadowOf(sm).addSensor(prox)
        svc.sensorManager = sm
        // Assigned by hand, like the Bluetooth fields in setUp.
        svc.proximitySensor = sm.getDefaultSensor(Sensor.TYPE_PROXIMITY)
        svc.prefs.edit().putBoolean("pocket_compensation", true).commit()
        // Sends one reading to every registered listener, the service's proximityListener
        // included.
        fun distance(cm: Float) = shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(prox, floatArrayOf(cm)).build())
        fun proximityLogs() = logs().filter { it.contains("接近传感器:") }

        svc.connectToKeyDirect(key, "测试") // a connect under way starts pocket compensation
        assertTrue(svc.pocketCompensating)
        // Pocket compensation registers the service's listener with the sensor manager.
        assertTrue(shadowOf(sm).hasListener(svc.proximityListener))
        distance(0f)
        assertTrue(svc.proximityCovered)
        assertEquals(listOf("📱 接近传感器: 被遮挡 (0.0cm)，口袋补偿已触发，仅解锁判定按口袋状态补偿 RSSI"), proximityLogs())
        distance(1f) // still covered: no new line
        assertEquals(1, proximityLogs().size)
        distance(5f)
        assertFalse(svc.proximityCovered)
        assertEquals("📱 接近传感器: 无遮挡 (5.0cm)，口袋补偿未触发", proximityLogs().last())

        svc.releaseGatt()
        svc.startPocketCompensation() // no key activity any more: listener removed
        assertFalse(shadowOf(sm).hasListener(svc.proximityListener))
    }

    @Test
    fun receiverRestoresAfterBluetoothOnAndConnectsOnScreenOnInStandby() {
        // The receiver is driven by calling onReceive directly, not by registering it.
        val receiver = KeeperBroadcastReceiver(1, svc)
        // Bluetooth turning off schedules no restore.
        receiver.onReceive(app, Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF))
        assertNull(svc.bluetoothRestoreTask)
        // Turning on schedules bluetoothRestoreTask; a second STATE_ON while the task is pending
        // is ignored and only logged.
        receiver.onReceive(app, Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON))
        assertNotNull(svc.bluetoothRestoreTask)
        assertTrue(logged("蓝牙恢复后重建系统托管目标扫描"))
        receiver.onReceive(app, Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON))
        assertTrue(logged("忽略重复触发 (手机蓝牙已开启)"))
        idle(1500) // ServiceReasonTask sel 0 → refreshKeeper, which meets the closed gate
        // The task handle is cleared once it has run.
        assertNull(svc.bluetoothRestoreTask)
        assertTrue(logged("授权或体验期已过期 (手机蓝牙已开启)"))

        svc.backgroundMonitoring = true // the gated refresh stopped monitoring; set it up again
        receiver.onReceive(app, Intent(Intent.ACTION_SCREEN_ON))
        assertNull(svc.gatt) // not in standby: nothing to do
        // Preset to 4 so that one more failure reaches five without four real connects.
        svc.activeConnectMissCount = 4
        svc.handleDirectConnectFailure() // fifth miss: far-field standby
        assertTrue(svc.farFieldStandby)
        receiver.onReceive(app, Intent(Intent.ACTION_SCREEN_ON))
        // Screen-on during standby leaves standby and opens a client at once, with no scan delay
        // first.
        assertFalse(svc.farFieldStandby)
        assertNotNull(svc.gatt)
        assertTrue(logged("亮屏：立即主动直连钥匙"))
    }

    // A key that connects during the screen-on short scan keeps its link when the scan ends.
    @Test
    fun keyConnectedDuringTheScreenOnScanKeepsItsLink() {
        svc.activeConnectMissCount = 4
        svc.handleDirectConnectFailure() // fifth miss: far-field standby
        // In standby, screen-on opens a client at once and starts a 300 ms short scan.
        KeeperBroadcastReceiver(1, svc).onReceive(app, Intent(Intent.ACTION_SCREEN_ON))
        val link = svc.gatt!!
        idle(100)
        shadowOf(link.device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, 2)
        assertTrue(svc.keyConnected)
        idle(300) // the 300 ms short scan ends
        // The end of the scan leaves a connected link open and in place.
        assertSame(link, svc.gatt)
        assertFalse(shadowOf(link).isClosed)
    }
}
