/*
 * Drives BleKeeperService's automation rules by calling its members directly, because onCreate
 * stops behind the closed licence gate and never reaches them. Each test builds a fresh service
 * whose prefs point at a local VehicleServerStub. It then feeds in RSSI readings, disconnects,
 * sensor events or failures, and checks the commands the stub received, the service's flags and
 * the broadcast log lines. The delayed lock, absence, far-field and summary timers are posted on
 * the main looper, so the tests advance time with idleFor and those timers fire deterministically.
 * Remote commands run on a worker thread, so the tests wait for them by polling. withBluetooth is
 * needed wherever scans or GATT connects are expected, because the monitoring gates refuse them
 * otherwise.
 */
package com.fenvevia.ocean

import android.Manifest
import android.app.AlarmManager
import android.bluetooth.BluetoothManager
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Build
import android.os.Environment
import android.os.Looper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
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
import org.robolectric.util.ReflectionHelpers
import stubs.VehicleServerStub
import java.io.File
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Date
import java.util.Locale

/** The keeper's automation rules (background monitoring, auto-unlock, auto-lock, pocket compensation, far-field standby, pause/resume, logging, GATT failure summary), behind the closed licence gate. */
@RunWith(RobolectricTestRunner::class)
class KeeperRulesTest {
    /**
     * Its shadow records the broadcasts that logs() reads and the permissions that withBluetooth
     * grants.
     */
    private val app = RuntimeEnvironment.getApplication()
    private val addr = "AA:BB:CC:DD:EE:FF"
    /**
     * Rebuilt for every test, so server.commands and the lock state never carry over from an
     * earlier test.
     */
    private lateinit var server: VehicleServerStub

    @Before
    fun startServer() {
        // Uses the same PIN value that keeper() stores in the prefs.
        server = VehicleServerStub("1234", "")
        server.start(0)
    }

    @After
    fun stopServer() = server.stop()

    /** A keeper created behind the gate, with the user's remote-API settings and [extra] prefs. */
    private fun keeper(vararg extra: Pair<String, Any>): BleKeeperService {
        // The service is built only as far as onCreate, which stops itself behind the gate (see
        // LicenceGateTest), so the prefs written next are all the configuration its rules read.
        val svc = Robolectric.buildService(BleKeeperService::class.java).create().get()
        val e = svc.prefs.edit().putString("device_address", addr).putString("server_url", server.baseUrl())
            .putString("pin", "1234").putString("connection_mode", "remote-api")
        // Extra prefs may only be Boolean or Int; any other type fails the cast, so a Long value
        // would throw ClassCastException.
        for ((k, v) in extra) if (v is Boolean) e.putBoolean(k, v) else e.putInt(k, v as Int)
        // commit() finishes the write before returning, so the first evaluateRssi call already
        // sees these values.
        e.commit()
        return svc
    }

    /** What onCreate would have set up past the gate: Bluetooth on, permissions, monitoring running. */
    private fun withBluetooth(svc: BleKeeperService): BleKeeperService {
        // Without these permissions backgroundBlockReason reports the missing scan permission, as
        // monitoringGatesThenTargetScanAndReconnectLoop shows.
        shadowOf(app).grantPermissions(
            Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION
        )
        // The adapter is enabled before it is handed over, because otherwise backgroundBlockReason
        // reports Bluetooth as off.
        svc.bluetoothAdapter = app.getSystemService(BluetoothManager::class.java)!!.adapter.also { it.enable() }
        svc.backgroundMonitoring = true
        return svc
    }

    /**
     * Moves the main looper's clock forward and runs every delayed task that falls due in that
     * span; all the rule timers are posted there.
     */
    private fun idle(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    /**
     * Each log line also goes out as a BLE_KEEPER_LOG broadcast, so counting those broadcasts
     * observes logging without reading any file.
     */
    private fun logs(): List<String> = shadowOf(app).broadcastIntents
        .filter { it.action == "com.fenvevia.ocean.BLE_KEEPER_LOG" }.map { it.getStringExtra("message").orEmpty() }

    private fun logged(text: String) = logs().count { it.contains(text) }

    /** Waits (bounded) for the worker-thread command to come back to the main thread. */
    private fun awaitCommand(svc: BleKeeperService) {
        // Polls for at most 5 s, sleeping 20 ms and then draining the main looper each round,
        // because remoteCommandRunning only clears once the posted result has run there.
        val end = System.currentTimeMillis() + 5000
        while (svc.remoteCommandRunning && System.currentTimeMillis() < end) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
        // A hung command fails here with a clear message instead of surfacing in a later,
        // unrelated assertion.
        assertFalse("command did not finish", svc.remoteCommandRunning)
    }

    /**
     * Only scans whose PendingIntent carries the background-discovery action are counted, so other
     * scans the service holds do not change the counts.
     */
    private fun activeTargetScans(svc: BleKeeperService) =
        shadowOf(svc.bluetoothAdapter!!.bluetoothLeScanner).activeScans.filter {
            it.pendingIntent()?.let { pi -> shadowOf(pi).savedIntent.action } == "com.fenvevia.ocean.BLE_KEEPER_BACKGROUND_DISCOVERY_SCAN_RESULT"
        }

    /**
     * Filters the scheduled alarms by their intent action, so only the far-field fallback alarm is
     * counted.
     */
    private fun farFieldAlarms() = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms
        .filter { shadowOf(it.operation).savedIntent.action == "com.fenvevia.ocean.BLE_KEEPER_FAR_FIELD_FALLBACK_ALARM" }

    // A rising RSSI crosses unlock_threshold, the trend confirms it and the unlock reaches the server.
    @Test
    fun approachingKeyUnlocksThroughTheRemoteApi() {
        VehicleServerStub.LOCKS.forEach { server.set(it, 1) }
        val svc = keeper("unlock_threshold" to -70)
        // Trace with unlock_threshold -70: -78 alone is below. After -68 the two-reading median is
        // -73, still below. After -66 the readings -78, -68, -66 have median -68, which is above
        // -70, so only the third reading starts the command.
        svc.evaluateRssi(addr, "gatt", -78)
        svc.evaluateRssi(addr, "gatt", -68) // above the threshold, but the window's median is not yet
        assertFalse(svc.remoteCommandRunning)
        svc.evaluateRssi(addr, "gatt", -66)
        assertTrue(svc.remoteCommandRunning)
        // remoteCommandRunning acts as the busy flag: readings during the command start nothing,
        // which the single "unlock" in server.commands then confirms.
        svc.evaluateRssi(addr, "gatt", -60) // while the unlock runs, no second command
        awaitCommand(svc)
        assertEquals(listOf("unlock"), server.commands)
        assertFalse(server.isLocked)
        assertTrue(svc.isUnlocked)
        // Exactly one success line, so the extra reading during the command produced no second
        // one.
        assertEquals(1, logged("后台云端解锁成功"))
    }

    // A key that was already strong on the previous reading never left the car: no repeat unlock.
    @Test
    fun keyThatStayedInsideIsNotUnlockedAgain() {
        val svc = keeper()
        // Three equal strong readings: the previous reading was already strong, so the rule skips
        // the unlock, sets autoLockOverride and sends nothing.
        listOf(-60, -60, -60).forEach { svc.evaluateRssi(addr, "gatt", it) }
        assertFalse(svc.remoteCommandRunning)
        assertEquals(1, logged("后台自动解锁已跳过：上次钥匙信号"))
        assertTrue(svc.autoLockOverride)
        assertTrue(server.commands.isEmpty())
    }

    // With the phone in a pocket (proximity covered) the same weak readings unlock (+10 dB, limit -5 dB).
    @Test
    fun pocketCoverLetsAWeakerKeyUnlock() {
        val sm = app.getSystemService(SensorManager::class.java)
        // The sensor's maximum range is 5 cm; a 5 cm event reads as uncovered and a 0 cm event as
        // covered, as the proximityCovered assertions below show.
        val prox = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY).also { shadowOf(it).setMaximumRange(5f) }
        shadowOf(sm).addSensor(prox)
        // Builds a fresh service for each case, so the two runs share no RSSI window or command
        // state and differ only in the sensor event.
        fun approach(distanceCm: Float): BleKeeperService {
            val svc = keeper("pocket_compensation" to true, "unlock_threshold" to -70)
            svc.sensorManager = sm
            svc.proximitySensor = prox
            svc.backgroundMonitoring = true
            // backgroundMonitoring and keyConnected are set first, and the assertion below
            // confirms that compensation started from this state.
            svc.keyConnected = true
            svc.startPocketCompensation()
            assertTrue(svc.pocketCompensating)
            shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(prox, floatArrayOf(distanceCm)).build(), prox)
            // The readings stay at or below -80, so the in-hand run sends nothing, while the
            // pocket run unlocks and its log reports the widened -75 dBm limit, five below the
            // configured -70.
            listOf(-85, -80, -80).forEach { svc.evaluateRssi(addr, "gatt", it) }
            return svc
        }
        val inHand = approach(5f)
        assertFalse(inHand.proximityCovered)
        assertFalse(inHand.remoteCommandRunning)
        val inPocket = approach(0f)
        assertTrue(inPocket.proximityCovered)
        assertTrue(inPocket.remoteCommandRunning)
        awaitCommand(inPocket)
        // server.commands holds only the pocket run's unlock, which proves the in-hand run sent
        // nothing.
        assertEquals(listOf("unlock"), server.commands)
        assertTrue(logs().any { it.contains("后台触发云端解锁") && it.contains("口袋直连宽限至 -75dBm") })
    }

    // handleCommand: the same action within 45 s is dropped; the other skip reasons log and send nothing.
    @Test
    fun handleCommandRepeatWindowAndSkipReasons() {
        val svc = keeper()
        // Every handleCommand call takes an explicit timestamp, so the repeat window is tested at
        // exact offsets from t rather than in real time.
        val t = System.currentTimeMillis()
        svc.handleCommand(t, "lock", "test", null)
        awaitCommand(svc)
        // 44 999 ms after the first lock is dropped and 45 000 ms is accepted, so a repeat is
        // refused only while the gap is under 45 000 ms.
        svc.handleCommand(t + 44_999, "lock", "again", null)
        assertFalse(svc.remoteCommandRunning)
        svc.handleCommand(t + 45_000, "lock", "after window", null)
        assertTrue(svc.remoteCommandRunning)
        // An unlock that arrives while the second lock runs is refused with its own log line and
        // is not queued: server.commands ends with two locks and no unlock.
        svc.handleCommand(t + 46_000, "unlock", "while lock runs", null)
        assertEquals(1, logged("后台解锁已跳过：已有远控指令进行中"))
        awaitCommand(svc)
        assertEquals(listOf("lock", "lock"), server.commands)

        // The fourth argument is a skip reason; when one is given, the unlock is logged as skipped
        // with that reason and autoLockOverride is set.
        svc.handleCommand(t + 100_000, "unlock", "near", "仍在车内")
        assertEquals(1, logged("后台自动解锁已跳过：仍在车内"))
        assertTrue(svc.autoLockOverride)
        // Without a reason, the unlock 100 s later still sends nothing and logs a different skip
        // line.
        svc.handleCommand(t + 200_000, "unlock", "near", null)
        assertEquals(1, logged("钥匙一直在附近"))

        // A strong reading stamped now brings in-car protection: the lock is logged as skipped,
        // autoLockArmed stays true and no third lock is sent.
        svc.insideSeenAt = System.currentTimeMillis() // a strong reading just now
        svc.insideSeenRssi = -60
        svc.handleCommand(t + 300_000, "lock", "weak", null)
        assertEquals(1, logged("后台锁车已跳过：车内强信号保护"))
        assertTrue(svc.autoLockArmed)
        assertFalse(svc.remoteCommandRunning)
        assertEquals(listOf("lock", "lock"), server.commands)
    }

    // A weak reading arms a lock confirmation; a stronger one cancels it; a lasting weak one locks.
    @Test
    fun weakSignalLocksAfterConfirmationUnlessTheKeyComesBack() {
        VehicleServerStub.LOCKS.forEach { server.set(it, 2) }
        // auto_unlock is off so the stronger -74 reading cannot start an unlock; with
        // lock_threshold at -80, -85 counts as weak and -74 as strong.
        val svc = keeper("auto_lock" to true, "auto_unlock" to false, "lock_threshold" to -80)
        svc.updateLockedState(false)
        svc.evaluateRssi(addr, "gatt", -85)
        assertTrue(svc.autoLockArmed)
        assertNotNull(svc.lockConfirmTask)
        svc.evaluateRssi(addr, "gatt", -74)
        assertNull(svc.lockConfirmTask)
        assertEquals(1, logged("后台已取消待执行锁车"))
        // Ten seconds with no command prove that the cancelled confirmation does not fire late.
        idle(10)
        assertTrue(server.commands.isEmpty())

        // Trace: this reading posts a new confirmation. After 4 s nothing has been sent; after 5 s
        // the task has run and cleared lockConfirmTask, so the delay lies between 4 and 5 s.
        svc.evaluateRssi(addr, "gatt", -85)
        idle(4)
        assertTrue(server.commands.isEmpty())
        idle(1)
        assertNull(svc.lockConfirmTask)
        awaitCommand(svc)
        assertEquals(listOf("lock"), server.commands)
        assertTrue(server.isLocked)
    }

    // A successful remote lock disarms auto-lock, so a weak key that stays connected is not locked again.
    @Test
    fun remoteLockDisarmsAutoLock() {
        VehicleServerStub.LOCKS.forEach { server.set(it, 2) }
        val svc = keeper("auto_lock" to true, "auto_unlock" to false)
        svc.updateLockedState(false)
        // -88 is weak enough to arm the lock and, after 5 s, send it.
        svc.evaluateRssi(addr, "gatt", -88)
        idle(5)
        awaitCommand(svc)
        assertFalse(svc.autoLockArmed)
        // Moving lastActionSentAt back 46 s rules out the repeat window, so the missing second
        // lock can only come from the disarmed auto-lock.
        svc.lastActionSentAt -= 46_000 // past the 45 s repeat window
        svc.evaluateRssi(addr, "gatt", -88)
        idle(5)
        assertFalse(svc.remoteCommandRunning)
        assertEquals(listOf("lock"), server.commands)
    }

    // After a disconnect the absence period ends in a lock, unless the key was strong within 30 s.
    @Test
    fun disconnectTimeoutLocksUnlessTheKeyWasJustInsideTheCar() {
        // The absence timer starts at clearKeyConnection: with 20 s configured, nothing has
        // happened at 19 s and the lock is sent by 21 s.
        val svc = keeper("auto_lock" to true, "absence_lock_seconds" to 20)
        svc.keyConnected = true
        svc.clearKeyConnection(addr, "钥匙断开")
        idle(19)
        assertTrue(server.commands.isEmpty())
        idle(2)
        awaitCommand(svc)
        assertEquals(listOf("lock"), server.commands)

        val inCar = keeper("auto_lock" to true, "absence_lock_seconds" to 20)
        // A -60 discovery records a strong in-car reading. The absence lock then finds it within
        // 30 s and skips, so server.commands still holds only the first service's lock.
        inCar.handleKeyDiscovered(addr, -60, "gatt") // strong, inside the car
        inCar.keyConnected = true
        inCar.clearKeyConnection(addr, "钥匙断开")
        idle(21)
        assertFalse(inCar.remoteCommandRunning)
        assertEquals(1, logged("后台锁车已跳过：车内强信号保护"))
        assertEquals(listOf("lock"), server.commands)
    }

    // The disconnect check withholds a pending lock while in-car protection holds, and its recheck locks later.
    @Test
    fun disconnectCheckPostponesForInCarProtectionThenLocks() {
        val svc = keeper("auto_lock" to true)
        // The state that checkKeyDisconnectTimeout acts on is set directly: monitoring on,
        // auto-lock armed, a lock pending, and a disconnect 60 s ago.
        svc.backgroundMonitoring = true
        svc.autoLockArmed = true
        svc.pendingAutoLock = true // a lock skipped earlier, to be retried by the disconnect check
        svc.keyDisconnectedAt = System.currentTimeMillis() - 60_000
        // The strong reading is 5 s old, inside the 30 s protection, so the check posts
        // pendingLockRunnable instead of locking.
        svc.insideSeenAt = System.currentTimeMillis() - 5_000
        svc.insideSeenRssi = -58
        svc.checkKeyDisconnectTimeout()
        assertEquals(1, logged("钥匙断开锁车暂缓：车内强信号保护"))
        assertFalse(svc.remoteCommandRunning)
        assertNotNull(svc.pendingLockRunnable)

        // Once the reading is 31 s old, the recheck within the next 10 s clears pendingAutoLock
        // and sends the lock.
        svc.insideSeenAt = System.currentTimeMillis() - 31_000 // that reading is now older than 30 s
        idle(10)
        assertFalse(svc.pendingAutoLock)
        assertEquals(1, logged("判定离车并触发自动上锁"))
        awaitCommand(svc)
        assertEquals(listOf("lock"), server.commands)
    }

    // A disconnect lock skipped by in-car protection is retried by the disconnect check.
    @Test
    fun disconnectLockSkippedInsideTheCarIsRetried() {
        val svc = withBluetooth(keeper("auto_lock" to true, "auto_unlock" to false))
        svc.keyConnected = true
        // -57 marks the key as inside the car; the following -86 is the weak last reading that
        // brings the disconnect's fallback lock within 8 s.
        svc.evaluateRssi(addr, "gatt", -57) // inside the car
        svc.evaluateRssi(addr, "gatt", -86)
        svc.clearKeyConnection(addr, "钥匙断开")
        idle(8) // the fallback lock, brought forward by the weak last reading
        assertEquals(1, logged("后台锁车已跳过：车内强信号保护"))
        assertTrue(svc.pendingAutoLock)
        // Ageing the in-car reading past 30 s lets the disconnect check retry the pending lock
        // within the next 10 s.
        svc.insideSeenAt -= 31_000 // that reading is now older than 30 s
        idle(10)
        awaitCommand(svc)
        assertEquals(listOf("lock"), server.commands)
    }

    // Five active-connect misses enter far-field standby; motion or a rediscovery leaves it.
    @Test
    fun farFieldStandbyAfterRepeatedMissesAndItsExits() {
        val svc = withBluetooth(keeper())
        fun missFiveTimes() {
            // The first four misses return false and leave standby off. The fifth returns true,
            // enters standby and registers exactly one target scan and one fallback alarm.
            repeat(4) { assertFalse(svc.handleDirectConnectFailure()) }
            assertFalse(svc.farFieldStandby)
            assertTrue(svc.handleDirectConnectFailure())
            assertTrue(svc.farFieldStandby)
            assertEquals(1, activeTargetScans(svc).size)
            assertEquals(1, farFieldAlarms().size)
        }
        missFiveTimes()
        assertEquals(1, logged("已进入远场省电待命：连续 5 次主动连接未命中"))
        val alarm = farFieldAlarms().single()
        // The alarm is due about 300 s after it was scheduled; the 1 s range allows for the
        // elapsed-realtime clock having moved since then.
        assertTrue(alarm.triggerAtTime - android.os.SystemClock.elapsedRealtime() in 299_000L..300_000L)

        // A significant-motion trigger leaves standby, cancels the alarm, resets the miss count
        // and starts connecting at once, so connectTask and gatt are both present.
        svc.motionTriggerListener.onTrigger(null) // significant motion
        assertFalse(svc.farFieldStandby)
        assertTrue(farFieldAlarms().isEmpty())
        assertEquals(0, svc.activeConnectMissCount)
        assertNotNull(svc.connectTask)
        assertNotNull(svc.gatt)

        // Standby is entered again from the reset count, and then a presence-scan discovery leaves
        // it and cancels the alarm.
        missFiveTimes()
        svc.handleKeyDiscovered(addr, -72, "background-presence-scan")
        assertFalse(svc.farFieldStandby)
        assertTrue(farFieldAlarms().isEmpty())
    }

    // GATT failures within 5 minutes: only the first is logged, then one summary with the count, and the window resets.
    @Test
    fun gattFailuresAreSummarisedAfterFiveMinutes() {
        val svc = keeper()
        // Two failures fall in one window: only the first writes a per-failure line, and the
        // second only raises the count and replaces the latest reason.
        svc.recordGattFailure("连接超时A", false)
        svc.recordGattFailure("连接超时B", false)
        assertEquals(1, logged("GATT 连接失败："))
        // Trace: the summary falls due 300 s after the first failure, so there is none at 299 s
        // and one at 301 s, giving a count of 2 and reason B. The count and the task are then
        // cleared.
        idle(299)
        assertEquals(0, logged("GATT 连接失败汇总"))
        idle(2)
        assertEquals(1, logs().count { it.contains("GATT 连接失败汇总") && it.contains("共 2 次，最近原因=连接超时B") })
        assertEquals(0, svc.gattFailureCount)
        assertNull(svc.gattFailureSummaryTask)

        svc.recordGattFailure("连接超时C", false) // a new window; a single failure gives no summary
        assertEquals(2, logged("GATT 连接失败："))
        // The summary total stays at one after this window closes.
        idle(301)
        assertEquals(1, logged("GATT 连接失败汇总"))
    }

    // Log lines are broadcast at once and reach files/logs after 5 s or a flush; the state broadcast.
    @Test
    fun logLinesReachTheDayFileAndStateIsBroadcast() {
        val svc = keeper()
        // The expected day file is files/logs, a fixed prefix and today's date as yyyy-MM-dd.
        val file = File(svc.filesDir, "logs/ls-蓝牙日志-" + SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date()) + ".log")
        svc.appendLog("第一行", false)
        assertEquals(1, logged("第一行"))
        // The line is broadcast at once but not yet written; the file appears only after the 5 s
        // delay.
        assertFalse(file.exists())
        idle(5)
        assertTrue(file.readText().contains("] 第一行\n"))
        svc.appendLog("第二行", false)
        // flushLogs writes the buffered lines immediately, without waiting for the delay.
        svc.flushLogs()
        assertTrue(file.readText().contains("第一行"))
        assertTrue(file.readText().contains("第二行"))
        // With the second argument true, the line reaches the file without any flushLogs call.
        svc.appendLog("强制行", true)
        assertTrue(file.readText().contains("强制行"))
        // Before Android 10 the day's export in Downloads/ls-logs keeps every flush as well.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 28)
        try {
            svc.appendLog("旧版一", true)
            svc.appendLog("旧版二", true)
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 35)
        }
        // The export has the day file's name with .txt in place of .log, under Downloads/ls-logs.
        val export = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "ls-logs/" + file.name.replace(".log", ".txt"))
        assertTrue(export.readText().contains("旧版一"))

        // The -62 from this discovery is what the connected state broadcast carries as
        // keeper_rssi; the disconnected broadcast carries no RSSI extra.
        svc.handleKeyDiscovered(addr, -62, "gatt")
        svc.broadcastKeeperState(addr, true)
        svc.broadcastKeeperState(addr, false)
        val states = shadowOf(app).broadcastIntents.filter { it.action == "com.fenvevia.ocean.BLE_KEEPER_STATE" }
        assertEquals(listOf(true, false), states.map { it.getBooleanExtra("keeper_connected", false) })
        assertEquals(addr, states[0].getStringExtra("keeper_address"))
        assertEquals(-62, states[0].getIntExtra("keeper_rssi", 0))
        assertFalse(states[1].hasExtra("keeper_rssi"))
        // The state broadcast is addressed to the app's own package.
        assertEquals(app.packageName, states[0].`package`)
    }

    // The pause's teardown leaves no loop, GATT or pending lock, and while the foreground
    // holds Bluetooth nothing restarts them (onStartCommand's PAUSE branch itself is behind the gate).
    @Test
    fun foregroundBusyPausesAndBlocksRestarts() {
        val svc = withBluetooth(keeper("auto_lock" to true))
        // The reconnect loop plus 2 s of looper time opens a GATT; it is kept here to check that
        // the teardown closes it.
        svc.startBackgroundReconnect()
        idle(2)
        val gatt = svc.gatt
        assertNotNull(gatt)
        svc.updateLockedState(false)
        // -90 arms a lock confirmation, which is the pending lock the teardown has to cancel.
        svc.evaluateRssi(addr, "gatt", -90)
        assertNotNull(svc.lockConfirmTask)

        svc.foregroundBusy = true // what PAUSE sets first, then its teardown members:
        svc.stopLeScan(); svc.cancelBackgroundReconnect(); svc.stopBackgroundMonitor(); svc.stopShortScan()
        svc.stopUnfilteredScan(true); svc.releaseGatt(); svc.cancelPendingLock()
        assertNull(svc.gatt)
        assertTrue(shadowOf(gatt).isClosed)
        assertNull(svc.connectTask)
        assertNull(svc.lockConfirmTask)
        assertFalse(svc.backgroundMonitoring)

        // Monitoring is switched back on, so only foregroundBusy can explain the refusals that
        // follow.
        svc.backgroundMonitoring = true
        assertEquals("前台正在接管蓝牙", svc.backgroundBlockReason())
        assertFalse(svc.registerTargetScan("test", false))
        assertFalse(svc.handleDirectConnectFailure())
        assertEquals(0, svc.activeConnectMissCount)
        // With the probe throttle cleared, tryActiveConnect is refused only by the block; 60 s of
        // looper time show that no connection appears later either.
        svc.lastActiveProbeTime = 0L // past the 2 s probe throttle
        svc.tryActiveConnect()
        idle(60)
        assertNull(svc.gatt)
        // Even in far-field standby and with a motion reason, the direct connect is refused and no
        // target scan is registered.
        svc.farFieldStandby = true
        assertFalse(svc.tryDirectConnect(0, "检测到走动", true))
        assertNull(svc.gatt)
        assertTrue(activeTargetScans(svc).isEmpty())
    }

    // Each monitoring gate gives its reason and the system-held scan stays off; refreshKeeper
    // behind the closed licence stops everything; with every gate met the target scan and the loop run.
    @Test
    fun monitoringGatesThenTargetScanAndReconnectLoop() {
        val svc = keeper()
        // With the gate closed, refreshKeeper logs the expired-licence stop with the caller's
        // reason appended and turns monitoring off.
        svc.refreshKeeper("test")
        assertEquals(1, logged("后台直连已停止：授权或体验期已过期 (test)"))
        assertFalse(svc.backgroundMonitoring)

        fun blockedBy(reason: String) {
            assertEquals(reason, svc.backgroundBlockReason())
            assertFalse(svc.registerTargetScan("gate", false))
        }
        svc.backgroundMonitoring = true
        // The gates are met one at a time: incomplete config first, with both missing items in a
        // single reason, then the scan permission, then Bluetooth off. Each refusal keeps
        // registerTargetScan false.
        svc.prefs.edit().putBoolean("background_enabled", false).remove("pin").commit()
        blockedBy("配置不完整：PIN 未保存、后台常驻监测已关闭")
        svc.prefs.edit().putBoolean("background_enabled", true).putString("pin", "1234").commit()
        blockedBy("缺少蓝牙扫描权限")
        shadowOf(app).grantPermissions(
            Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION
        )
        // The adapter is handed over still disabled, so the Bluetooth-off gate is the one reached.
        svc.bluetoothAdapter = app.getSystemService(BluetoothManager::class.java)!!.adapter
        blockedBy("手机蓝牙未开启")

        svc.bluetoothAdapter!!.enable()
        assertNull(svc.backgroundBlockReason())
        assertTrue(svc.registerTargetScan("test", false))
        val scan = activeTargetScans(svc).single()
        // The target scan filters on the configured device address.
        assertEquals(addr, scan.scanFilters().single().deviceAddress)
        svc.startBackgroundReconnect()
        val loop = svc.connectTask
        assertNotNull(loop)
        idle(2)
        assertEquals(addr, svc.gatt?.device?.address)
        // After 2 s the loop has opened a GATT to the configured address, and connectTask is still
        // the same object, so connecting did not replace the loop.
        assertTrue(svc.connectTask === loop)
    }
}
