/*
 * Exercises the keeper's local BLE commands against a Robolectric GATT shadow that plays the car.
 * car() answers the session's connect with a vehicle service that has a notify characteristic with
 * its CCCD and a write characteristic. answer() echoes the latest written frame back as a
 * notification with the reply bit set. Setup enables the adapter, routes control over ble-local,
 * turns on the experimental key flag and confirms there is no validated internet. The tests then
 * check the frames written, the log broadcasts and the service's busy, running and lock-state
 * flags.
 */
package com.fenvevia.ocean

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import android.os.Looper
import java.time.Duration
import java.util.UUID
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothGatt
import org.robolectric.shadows.ShadowSystemClock
import unnamed.BleAuthInfo
import unnamed.BleAuthSession
import unnamed.LockCallback
import unnamed.SessionListener

/** Power-off after locking and commands over local BLE: a Robolectric GATT shadow plays the car. */
@RunWith(RobolectricTestRunner::class)
class LocalBleTest {
    private val addr = "AA:BB:CC:DD:EE:FF"
    /**
     * The key material as stored; the auth frame carries it as protocol|state|key number|dk, here
     * p|1|7|DK.
     */
    private val keyJson = """{"authBluetoothProtocol":"p","authBluetoothProtocolState":1,"dk":"DK","empowerBluetoothKeyNo":7}"""
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var adapter: BluetoothAdapter
    private lateinit var svc: BleKeeperService
    private lateinit var notifyCh: BluetoothGattCharacteristic

    @Before
    fun behindTheGate() {
        shadowOf(app).grantPermissions(
            Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION,
        )
        adapter = BluetoothAdapter.getDefaultAdapter().also { it.enable() }
        svc = Robolectric.buildService(BleKeeperService::class.java).create().get()
        svc.bluetoothAdapter = adapter
        svc.prefs.edit().putString("device_address", addr).putString("control_transport", "ble-local").commit()
        app.getSharedPreferences("btkey_prefs", 0).edit().putBoolean("btkey_experimental", true).commit()
        // The failure messages asserted below are the offline ones, and they depend on this state.
        assertFalse(svc.hasValidatedInternet())
    }

    private fun storeKey(json: String?) = app.getSharedPreferences("byd_control_prefs", 0).edit().putString("ble_info", json).commit()

    /**
     * Three rounds alternate the session looper and the main looper so that each step's callback
     * can post the next; runCatching absorbs the throw from a looper that has already quit.
     */
    private fun idle(s: BleAuthSession) {
        // The session's looper quits when the session ends; idling it then throws.
        repeat(3) { runCatching { shadowOf(s.handler.looper).idle() }; shadowOf(Looper.getMainLooper()).idle() }
    }

    private fun logs(): List<String> =
        shadowOf(app).broadcastIntents.filter { it.action == "com.fenvevia.ocean.BLE_KEEPER_LOG" }.map { it.getStringExtra("message")!! }

    /** The car: answers the session's connect with the vehicle service (notify + CCCD, write). */
    private fun car(s: BleAuthSession): ShadowBluetoothGatt {
        idle(s)
        val dev = adapter.getRemoteDevice(addr)
        // The newest GATT on this device is the session's connection, and it is the one the car
        // answers.
        val sg = shadowOf(shadowOf(dev).bluetoothGatts.last())
        val service = BluetoothGattService(BleKeeperService.VEHICLE_SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        notifyCh = BluetoothGattCharacteristic(UUID.randomUUID(), PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ)
        notifyCh.addDescriptor(BluetoothGattDescriptor(BleKeeperService.CCCD_UUID, BluetoothGattDescriptor.PERMISSION_WRITE))
        service.addCharacteristic(notifyCh)
        service.addCharacteristic(BluetoothGattCharacteristic(UUID.randomUUID(), PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE))
        sg.addDiscoverableService(service)
        sg.allowCharacteristicNotification(notifyCh)
        // Status 0 with STATE_CONNECTED reports a successful connect, after which the session
        // discovers the service and writes its first frame.
        shadowOf(dev).simulateGattConnectionChange(0, BluetoothProfile.STATE_CONNECTED)
        idle(s)
        return sg
    }

    /** The car answers its latest written frame with a notification: [type|0x80][code][status]. */
    private fun answer(s: BleAuthSession, sg: ShadowBluetoothGatt, status: Int = 0) {
        val w = sg.latestWrittenBytes
        val gatt: BluetoothGatt = shadowOf(adapter.getRemoteDevice(addr)).bluetoothGatts.last()
        // Example: the written command frame [COMMAND, 0x23, 0x29] is answered with [COMMAND|0x80,
        // 0x23, 0x29, status].
        sg.gattCallback.onCharacteristicChanged(gatt, notifyCh, byteArrayOf((w[0].toInt() or 0x80).toByte(), w[1], w[2], status.toByte()))
        idle(s)
    }

    @Test
    fun localUnlockAndLockReachTheCarAndTheLockState() {
        storeKey(keyJson)
        for ((command, code) in listOf("unlock" to byteArrayOf(0x23, 0x29), "lock" to byteArrayOf(0x23, 0x2A))) {
            // Set as a caller would before a command; the test later checks that the session
            // clears it.
            svc.remoteCommandRunning = true
            svc.triggerLocalBleCommand(command, "test", 1)
            shadowOf(Looper.getMainLooper()).idle()
            // triggerLocalBleCommand opens the session through the main looper, so the session
            // exists only after that idle.
            val s = svc.localBleSession!!
            assertTrue(svc.localBleBusy)
            val sg = car(s)
            // The key material parsed by Gson from ble_info reaches the car in the auth frame.
            val auth = sg.latestWrittenBytes
            // The first byte is the AUTH type, and the key text starts at byte 3.
            assertEquals(BleAuthSession.AUTH, auth[0].toInt())
            assertEquals("p|1|7|DK", String(auth, 3, auth.size - 3))
            answer(s, sg)
            // After the auth answer the session writes the command code: 0x23 0x29 for unlock,
            // 0x23 0x2A for lock.
            assertArrayEquals(byteArrayOf(BleAuthSession.COMMAND.toByte()) + code, sg.latestWrittenBytes)
            answer(s, sg)
            // The command's answer ends the session: the GATT is closed, and the busy, running and
            // lock-state flags reflect the command.
            assertTrue(sg.isClosed)
            assertFalse(svc.localBleBusy)
            assertFalse(svc.remoteCommandRunning)
            assertEquals(command == "lock", svc.cachedLockedResult)
            assertEquals(command == "unlock", svc.isUnlocked)
        }
        assertTrue(logs().contains("本地解锁成功，等待离车锁车"))
    }

    @Test
    fun acOffAfterLockCompletesOnceWhicheverOfResultAndTimeoutComesFirst() {
        // Power-off after lock is on and lock_require_safe is off, so turnOffAcAfterLock goes
        // straight to the AC-off command.
        svc.prefs.edit().putBoolean("lock_power_off", true).putBoolean("lock_require_safe", false).commit()
        // Run twice: once the car answers within the 8 s limit, once only after it. Either way the
        // callback must run exactly once.
        for (carAnswers in listOf(true, false)) {
            // The held pre-auth session (its start is behind the ble_local licence) stands in place.
            val s = BleAuthSession(app, SessionListener(svc, 0))
            // authOnly with a 60 s hold keeps the session open after authentication, so the AC-off
            // command can use it.
            s.start(addr, adapter, BleAuthInfo("p", "1", "DK", "7"), 9001, authOnly = true, holdMs = 60_000L)
            val sg = car(s)
            answer(s, sg)
            svc.authSession = s
            val finished = mutableListOf<String>()
            svc.turnOffAcAfterLock(LockCallback { ok, msg -> finished += "$ok:$msg" })
            idle(s)
            // The AC-off command 0x23 0x31 is written over the held session.
            assertArrayEquals(byteArrayOf(BleAuthSession.COMMAND.toByte(), 0x23, 0x31), sg.latestWrittenBytes)
            if (carAnswers) answer(s, sg)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9))
            if (!carAnswers) answer(s, sg) // a late answer after the 8 s timeout
            // Three more seconds of clock and another idle give any second completion a chance to
            // show up before the check.
            ShadowSystemClock.advanceBy(Duration.ofSeconds(3))
            idle(s)
            assertEquals(listOf("true:锁车下电流程结束"), finished)
            assertEquals(carAnswers, logs().contains("✅ 锁车下电：关空调（9009）已执行"))
            assertEquals(!carAnswers, logs().any { it.contains("本地关空调 8 秒无应答") })
            // The session is closed and the broadcasts cleared, so the second pass checks only its
            // own log lines.
            s.close()
            shadowOf(app).clearBroadcastIntents()
        }
        // Without a held session it finishes at once; with ble_local unlicensed no new link opens.
        svc.authSession = null
        var count = 0
        // With no held session the callback runs synchronously: count is 1 without any idling.
        svc.turnOffAcAfterLock(LockCallback { _, _ -> count++ })
        assertEquals(1, count)
        assertNull(svc.localBleSession)
        assertTrue(logs().any { it.contains("本地蓝牙钥匙不可用") })
    }

    // A lock over the held session powers off over that same session.
    @Test
    fun lockOverTheHeldSessionReusesItForTheAcOff() {
        svc.prefs.edit().putBoolean("lock_power_off", true).putBoolean("lock_require_safe", false).commit()
        val s = BleAuthSession(app, SessionListener(svc, 0))
        s.start(addr, adapter, BleAuthInfo("p", "1", "DK", "7"), 9001, authOnly = true, holdMs = 60_000L)
        val sg = car(s)
        answer(s, sg)
        svc.authSession = s
        // The session is held as both the auth and the ranging session, the state in which the
        // lock travels over this link.
        svc.rangingSession = s
        svc.sendViaRangingSession("lock", "test", 1)
        idle(s)
        assertArrayEquals(byteArrayOf(BleAuthSession.COMMAND.toByte(), 0x23, 0x2A), sg.latestWrittenBytes)
        answer(s, sg)
        idle(s)
        assertTrue(logs().any { it.contains("复用认证会话") && it.contains("9009") })
        // The next frame on the same link is AC off.
        assertArrayEquals(byteArrayOf(BleAuthSession.COMMAND.toByte(), 0x23, 0x31), sg.latestWrittenBytes)
        // Stopping the monitor closes the held session, so the next command opens a new link.
        svc.stopBackgroundMonitor()
        assertNull(svc.rangingSession)
    }

    // A link that drops before the car answers fails the command, which falls back and finishes.
    @Test
    fun linkLostBeforeTheAnswerFailsTheSessionCommand() {
        val s = BleAuthSession(app, SessionListener(svc, 0))
        s.start(addr, adapter, BleAuthInfo("p", "1", "DK", "7"), 9001, authOnly = true, holdMs = 60_000L)
        answer(s, car(s))
        svc.rangingSession = s
        svc.remoteCommandRunning = true
        svc.sendViaRangingSession("lock", "test", 1)
        idle(s)
        // Status 8 with STATE_DISCONNECTED drops the link while the lock waits for its answer; the
        // failure log names that status, and remoteCommandRunning clears.
        shadowOf(adapter.getRemoteDevice(addr)).simulateGattConnectionChange(8, BluetoothProfile.STATE_DISCONNECTED)
        idle(s)
        assertTrue(logs().toString(), logs().contains("⚠️ 认证会话上锁失败：链路断开 status=8，改为新建本地连接"))
        assertFalse(svc.remoteCommandRunning)
        // Stopping the monitor while a command waits on the held session fails it the same way.
        val t = BleAuthSession(app, SessionListener(svc, 0))
        t.start(addr, adapter, BleAuthInfo("p", "1", "DK", "7"), 9001, authOnly = true, holdMs = 60_000L)
        answer(t, car(t))
        svc.authSession = t
        svc.rangingSession = t
        svc.remoteCommandRunning = true
        svc.sendViaRangingSession("lock", "test", 1)
        idle(t)
        // Stopping the monitor closes the held session under the waiting command, which then fails
        // with the session-closed reason instead of a link status.
        svc.stopBackgroundMonitor()
        idle(t)
        assertTrue(logs().toString(), logs().contains("⚠️ 认证会话上锁失败：会话已关闭，改为新建本地连接"))
        assertFalse(svc.remoteCommandRunning)
    }

    @Test
    fun carThatNeverAnswersEndsAsFailedOfflineAfterTheTimeout() {
        storeKey(keyJson)
        svc.remoteCommandRunning = true
        svc.connectLocalBleCommand("unlock", "test", 1)
        val s = svc.localBleSession!!
        car(s)
        // One second short of STEP_TIMEOUT_MS the session is still busy. Two more seconds pass the
        // limit, and the unlock fails with the timeout message, leaving isUnlocked false.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(BleAuthSession.STEP_TIMEOUT_MS / 1000 - 1))
        idle(s)
        assertTrue(svc.localBleBusy)
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2))
        idle(s)
        assertFalse(svc.localBleBusy)
        assertFalse(svc.remoteCommandRunning)
        assertFalse(svc.isUnlocked)
        assertTrue(logs().contains("❌ 本地蓝牙解锁失败（无网）：认证失败：车辆无应答（超时）"))
    }

    @Test
    fun missingOrIncompleteKeyMaterialFailsWithItsMessage() {
        // No stored key and unparsable JSON give the same message, while JSON with fields missing
        // gives another; every case fails before any lock state is cached.
        for ((json, message) in listOf(
            null to "本地钥匙未同步",
            "not json" to "本地钥匙未同步",
            """{"authBluetoothProtocol":"p"}""" to "本地钥匙材料缺失",
        )) {
            storeKey(json)
            svc.remoteCommandRunning = true
            svc.connectLocalBleCommand("lock", "test", 1)
            // When no session was created, the session idle is skipped and only the main looper is
            // idled.
            svc.localBleSession?.let { idle(it) }
            shadowOf(Looper.getMainLooper()).idle()
            assertTrue(logs().toString(), logs().contains("❌ 本地蓝牙上锁失败（无网）：$message"))
            assertFalse(svc.remoteCommandRunning)
            assertFalse(svc.localBleBusy)
            assertNull(svc.cachedLockedResult)
        }
    }
}
