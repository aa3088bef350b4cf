/*
 * Robolectric tests run BleKeeperService's remote unlock, lock and AC commands, its lock-state
 * reads, the driver's-door poll and the pre-lock safety check against a loopback HTTP vehicle
 * server. Each test then checks the server's vehicle state and its recorded commands, the keeper's
 * log broadcasts, the notification titles and the cached lock result. Commands run on worker
 * threads, so await() keeps pumping the main looper and polling until remoteCommandRunning clears
 * or another condition holds. The door-poll tests move the main looper's clock forward with
 * idleFor so the scheduled polls fire.
 */
package com.fenvevia.ocean

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNetworkCapabilities
import stubs.VehicleServerStub
import unnamed.AccountDirectCommandTask
import java.net.ServerSocket
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList

/** The driver's-door poll and the remote commands (and the lock-state read before unlocking) against the server stand-in on loopback. */
@RunWith(RobolectricTestRunner::class)
class RemoteCommandTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * JUnit builds a new test instance for each test, so every test starts with a fresh vehicle:
     * all locks locked, doors closed, online. The server expects the PIN "1234" and, on account
     * paths, the bearer token "tok".
     */
    private val stub = VehicleServerStub("1234", "tok")
    private lateinit var svc: BleKeeperService

    @Before
    fun setUp() {
        // Port 0 takes any free port. The server must be running before keeperPrefs, because
        // baseUrl() reads the bound port.
        stub.start(0)
        // Behind the closed licence gate: onCreate stopped early, prefs and instance are set.
        svc = Robolectric.buildService(BleKeeperService::class.java).create().get()
        keeperPrefs(stub.baseUrl(), "1234", "remote-api")
    }

    @After
    fun tearDown() = stub.stop()

    /**
     * commit() writes synchronously, so the worker threads started right afterwards already see
     * the new server URL, PIN and mode.
     */
    private fun keeperPrefs(serverUrl: String, pin: String, mode: String) {
        svc.prefs.edit().putString("server_url", serverUrl).putString("pin", pin)
            .putString("connection_mode", mode).putString("control_transport", "network").commit()
    }

    /**
     * Returns every log broadcast since the test began, not only the latest one, so the tests
     * match with any/contains over the whole history.
     */
    private fun logs(): List<String> = shadowOf(app).broadcastIntents
        .filter { it.action == "com.fenvevia.ocean.BLE_KEEPER_LOG" }.map { it.getStringExtra("message").orEmpty() }

    /**
     * Takes the EXTRA_TITLE of each notification the manager holds; the failure test compares the
     * whole list of three titles.
     */
    private fun notificationTitles(): List<String> =
        shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
            .map { it.extras.getCharSequence(Notification.EXTRA_TITLE).toString() }

    /** Waits (bounded) for worker threads, running what they post to the main looper. */
    private fun await(what: String, done: () -> Boolean) {
        // Gives up after 5 s. Each pass idles the main looper before calling done(), so results
        // the workers post there land first; a condition that already holds returns without
        // sleeping.
        val deadline = System.currentTimeMillis() + 5000
        while (true) {
            ShadowLooper.idleMainLooper()
            if (done()) return
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < deadline)
            Thread.sleep(20)
        }
    }

    private fun runCommand(command: String) {
        svc.triggerBackgroundCommand(command, "测试", 1)
        // The running flag must already be set when triggerBackgroundCommand returns. A command
        // refused up front leaves it false, as the account-path test shows.
        assertTrue(svc.remoteCommandRunning)
        await("$command to finish") { !svc.remoteCommandRunning }
    }

    /**
     * This matches the reply the server gives to an accepted command: control code 0 "accepted",
     * latest code 0 "success" and res "1".
     */
    private val successSummary = "HTTP 200，ok=true, completed=true，control=0/accepted, poll=0/success, res=1"

    @Test
    fun unlockAndLockOverTheRemoteApiChangeTheVehicleAndLogTheSummary() {
        runCommand("unlock")
        assertFalse(stub.isLocked())
        assertTrue(logs().any { it.startsWith("✅ 后台云端解锁成功: $successSummary") && it.endsWith("（测试）") })
        assertTrue("unlock schedules its 20 s recheck in onCommandFinished", svc.pendingCheckTask != null)
        assertTrue(notificationTitles().contains("✅ 蓝牙自动解锁成功"))
        // The cached lock state follows the command's outcome: false after unlock, true after
        // lock.
        assertEquals(false, svc.cachedLockedResult)

        runCommand("lock")
        assertTrue(stub.isLocked())
        assertTrue(logs().any { it.startsWith("✅ 后台云端上锁成功: $successSummary") })
        assertEquals(listOf("unlock", "lock"), stub.getCommands())
        assertEquals(true, svc.cachedLockedResult)
    }

    @Test
    fun accountCloudCommandsChangeTheVehicleWhileTheKeepersOwnAccountPathIsRefusedBehindTheGate() {
        svc.prefs.edit().putString("connection_mode", "direct-account").commit()
        // No account saved yet: the reason reaches the summary.
        svc.remoteCommandRunning = true
        Thread(AccountDirectCommandTask(svc, "lock", 1, "1234", "测试")).start()
        await("unsaved account") { !svc.remoteCommandRunning }
        // No account prefs are saved yet, so the failure comes with HTTP 0 and no request reaches
        // the server.
        assertTrue(logs().any { it.startsWith("⚠️ 后台账号直连上锁失败: HTTP 0，ok=false，error=直连账号未保存") })
        app.getSharedPreferences("byd_direct_account", Context.MODE_PRIVATE).edit()
            .putString("base_url", stub.baseUrl() + "/").putString("token", "tok").commit()

        // The keeper's own path asks AuthStatusReader, which follows the closed licence gate.
        svc.triggerBackgroundCommand("unlock", "测试", 1)
        // The keeper's own path refuses before starting a worker, so the flag stays false and the
        // server records no command.
        assertFalse(svc.remoteCommandRunning)
        assertTrue(logs().contains("⚠️ 后台账号直连解锁未执行：远控授权不可用"))
        assertTrue(stub.getCommands().isEmpty())

        // Unlock runs first, then lock, so after each step isLocked() is true only for "lock".
        for ((command, label) in listOf("unlock" to "解锁", "lock" to "上锁")) {
            svc.remoteCommandRunning = true
            Thread(AccountDirectCommandTask(svc, command, 1, "1234", "测试")).start()
            await("account $command") { !svc.remoteCommandRunning }
            assertEquals(command == "lock", stub.isLocked())
            assertTrue(logs().any { it.startsWith("✅ 后台账号直连${label}成功: $successSummary") })
        }
        assertEquals(listOf("unlock", "lock"), stub.getCommands())
    }

    @Test
    fun wrongPinUnreachableServerAndOkFalseReportEachEndTheCommandAsFailed() {
        // With a wrong PIN the server answers 401 before it records the command.
        keeperPrefs(stub.baseUrl(), "0000", "remote-api")
        runCommand("unlock")
        assertTrue(logs().any { it.startsWith("⚠️ 后台云端解锁失败: HTTP 401，ok=false") })

        // This binds a free port and closes it at once, so the connection is refused and the
        // keeper takes its network-error path.
        val closedPort = ServerSocket(0).use { it.localPort }
        keeperPrefs("http://127.0.0.1:$closedPort", "1234", "remote-api")
        runCommand("lock")
        assertTrue(logs().any { it.startsWith("⚠️ 后台云端上锁失败: 网络错误: ") })

        keeperPrefs(stub.baseUrl(), "1234", "remote-api")
        // While the vehicle is offline the server still replies HTTP 200, but with ok=false. The
        // keeper must treat that reply as a failure.
        stub.set("onlineState", 0)
        runCommand("unlock")
        assertTrue(logs().any {
            it.startsWith("⚠️ 后台云端解锁失败: HTTP 200，ok=false, completed=false，error=vehicle offline")
        })

        // The vehicle started locked and none of the three commands changed it.
        assertTrue("no command changed the vehicle", stub.isLocked())
        assertEquals(listOf("❌ 蓝牙自动解锁失败", "❌ 蓝牙自动上锁失败", "❌ 蓝牙自动解锁失败"), notificationTitles())
        assertEquals(null, svc.cachedLockedResult)
    }

    @Test
    fun statusReadGivesTheLockStateAndAnOpeningDriversDoorSendsAcOn() {
        assertTrue(svc.isVehicleLockedRemote(stub.baseUrl(), "1234"))
        // The direct-account read of the same vehicle, with the 15 s cache cleared.
        svc.cachedLockedResult = null
        app.getSharedPreferences("byd_direct_account", Context.MODE_PRIVATE).edit()
            .putString("base_url", stub.baseUrl()).putString("token", "tok").commit()
        // Code 2 is unlocked, so with all four locks at 2 the direct-account read reports
        // unlocked.
        for (k in VehicleServerStub.LOCKS) stub.set(k, 2)
        assertFalse(svc.isVehicleLockedLocal())

        // Driver's-door poll: key near, driver_door_power on.
        svc.prefs.edit().putBoolean("driver_door_power", true).commit()
        // The poll starts only while the key is connected and driver_door_power is on; the test
        // sets the key flag directly.
        svc.keyConnected = true
        svc.updateDoorOpenMonitor()
        // Moving the clock 2 s lets the first scheduled poll fire. await then waits for its worker
        // to record a closed door, which sends no command.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        await("first poll") { svc.driverDoorOpen == false }
        assertTrue(stub.getCommands().isEmpty())

        // The door going from closed to open is what triggers ac-on. await waits for the command
        // to finish too, so its log lines are present.
        stub.set("leftFrontDoor", 1)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        await("ac-on") { stub.isAcOn() && !svc.remoteCommandRunning }
        assertEquals(listOf("ac-on"), stub.getCommands())
        assertTrue(logs().contains("🚪 检测到主驾门打开，自动发送上电命令"))
        assertTrue(logs().any { it.startsWith("✅ 后台云端开空调成功: ") && it.endsWith("（主驾门由关闭变为打开）") })
    }

    // Once the key has gone the poll stops, and a door that opens then sends nothing.
    @Test
    fun driversDoorPollStopsOnceTheKeyHasGone() {
        svc.prefs.edit().putBoolean("driver_door_power", true).commit()
        svc.keyConnected = true
        svc.updateDoorOpenMonitor()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        await("first poll") { svc.driverDoorOpen == false }
        // This clears the flag directly, without going through the link callback.
        svc.keyConnected = false // the key's link drops
        stub.set("leftFrontDoor", 1)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        // The next poll sees no key and clears doorMonitorTask, so the open door sends nothing.
        await("the poll to stop") { svc.doorMonitorTask == null }
        assertTrue(stub.getCommands().isEmpty())
    }

    @Test
    fun safetyCheckBeforeALocalLockRefusesWhileDrivingAndAllowsWhenParked() {
        // These Robolectric shadows mark the active network as having INTERNET and VALIDATED, so
        // hasValidatedInternet() returns true before the safety check runs.
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        assertTrue(svc.hasValidatedInternet())

        // The callback may run off the test thread while await polls the list, so a thread-safe
        // list is used.
        val results = CopyOnWriteArrayList<Pair<Boolean, String>>()
        // The server writes speed into its JSON as given. An integer 30 therefore comes back in
        // the refusal as "30.0km/h".
        fun check(speed: Any, gear: Int): Pair<Boolean, String> {
            stub.set("speed", speed)
            stub.set("powerGear", gear)
            results.clear()
            svc.requestLocalLock { allowed, reason -> results.add(allowed to reason) }
            await("safety check") { results.isNotEmpty() }
            return results[0]
        }
        // The gear is off here (1), so the speed alone refuses the lock.
        assertEquals(false to "当前车速 30.0km/h，车辆正在行驶", check(30, 1))
        // At speed 0, gear 4 (D) still refuses, and the refusal is also broadcast as a log line.
        assertEquals(false to "当前处于 D 档，车辆可能正在行驶", check(0, 4))
        assertTrue(logs().contains("🚗 本地蓝牙锁车已拒绝：当前处于 D 档，车辆可能正在行驶"))
        // Only speed 0 with the gear off (1) lets the lock go ahead.
        assertEquals(true to "车况校验通过", check(0, 1))
    }
}
