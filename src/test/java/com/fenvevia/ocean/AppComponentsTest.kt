/*
 * Exercises the app's Android components under Robolectric. It covers the background-settings
 * guide per manufacturer, the layout ids, the remote-control widget going through MainActivity to
 * a local vehicle server stub, the quick-settings tile, the accessibility keep-alive service, and
 * the keeper's notifications, lifecycle and companion parsing helpers. Tests share the
 * application's SharedPreferences. A started stub is held in a field so the @After hook stops it.
 * Started activities and services are read off the shadows in the order they were sent, so each
 * test pulls the next one right after the action that caused it.
 */
package com.fenvevia.ocean

import android.accessibilityservice.AccessibilityService
import android.app.AlarmManager
import android.app.KeyguardManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.service.quicksettings.Tile
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityEvent
import android.widget.Button
import android.widget.TextView
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import stubs.VehicleServerStub
import unnamed.AccessibilityKeepaliveService

/**
 * Prefix of the keeper's and the widget's intent actions checked below.
 */
private const val P = "com.fenvevia.ocean."

@RunWith(RobolectricTestRunner::class)
class AppComponentsTest {
    /**
     * Every component in these tests is created against this one application and its
     * SharedPreferences.
     */
    private val app = RuntimeEnvironment.getApplication()
    private val keeperName = ComponentName(app, BleKeeperService::class.java)
    /**
     * Set when a test starts the vehicle server stub, so stopStub can shut it down even after a
     * failed assertion.
     */
    private var stub: VehicleServerStub? = null

    @After
    fun stopStub() {
        stub?.stop()
    }

    /**
     * The keeper's preferences file, shared by the widget, tile and keeper tests.
     */
    private fun keeperPrefs() = app.getSharedPreferences("byd_ble_keeper", 0)

    private fun text(root: View, id: Int) = root.findViewById<TextView>(id)!!.text.toString()

    private fun guideFor(manufacturer: String): HarmonyOsGuideActivity {
        // The manufacturer is set before the activity is built, because the guide has already
        // picked its texts once setup returns.
        ShadowBuild.setManufacturer(manufacturer)
        return Robolectric.buildActivity(HarmonyOsGuideActivity::class.java).setup().get()
    }

    /**
     * Assumes MainActivity's content view holds a single TextView with the latest result.
     */
    private fun resultText(activity: MainActivity): String =
        (activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as TextView).text.toString()

    /** Waits (at most 5 s) for MainActivity's worker thread to post the command's outcome. */
    private fun awaitOutcome(activity: MainActivity): String {
        // Each round drains the main looper so the worker's posted result reaches the view, then
        // sleeps 20 ms.
        val deadline = System.currentTimeMillis() + 5000
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            val t = resultText(activity)
            // A leading ✅ or ❌ marks a finished command; on timeout, the last text is returned so
            // the assertion can show it.
            if (t.startsWith("✅") || t.startsWith("❌")) return t
            Thread.sleep(20)
        }
        return resultText(activity)
    }

    // The guide shows brand-specific steps, marks guide_shown and closes on its button.
    @Test
    fun guideShowsHuaweiStepsMarksShownAndClosesOnItsButton() {
        val guide = guideFor("HUAWEI")
        val root = guide.window.decorView
        assertEquals("\ud83d\udd0b 华为后台运行设置", text(root, R.id.header_tip))
        assertEquals("设置 → 应用和服务 → 应用启动管理", text(root, R.id.settings_path_text))
        assertEquals("找到「林枢」，选择「手动管理」", text(root, R.id.settings_search_path_text))
        assertTrue(text(root, R.id.background_hint_text).contains("允许后台活动"))
        assertTrue(text(root, R.id.battery_hint_text).contains("关闭「自动管理」"))
        assertTrue(text(root, R.id.lock_hint_text).contains("下拉或长按"))
        // Opening the guide is enough to record guide_shown; no button press is needed.
        assertTrue(app.getSharedPreferences("background_guide", 0).getBoolean("guide_shown", false))
        assertFalse(guide.isFinishing)
        guide.findViewById<View>(R.id.guide_close_btn)!!.performClick()
        assertTrue(guide.isFinishing)
    }

    // Brand rules: substring match; samsung gets its own steps under the default title; others are generic.
    @Test
    fun guideMapsManufacturersToBrands() {
        // Each call builds a fresh guide after changing the manufacturer, and the root is read
        // from the new window.
        var root = guideFor("Redmi").window.decorView
        assertEquals("\ud83d\udd0b 小米后台运行设置", text(root, R.id.header_tip))
        root = guideFor("samsung").window.decorView
        // This brand keeps the default title but has its own settings path and lock hint.
        assertEquals("\ud83d\udd0b 后台运行设置", text(root, R.id.header_tip))
        assertEquals("设置 → 应用程序 → 林枢", text(root, R.id.settings_path_text))
        assertTrue(text(root, R.id.lock_hint_text).contains("锁定此应用"))
        // An unlisted manufacturer falls back to the generic path and the common lock hint.
        root = guideFor("Google").window.decorView
        assertEquals("设置 → 应用管理 → 林枢", text(root, R.id.settings_path_text))
        assertTrue(text(root, R.id.lock_hint_text).contains("下拉或长按"))
    }

    // The numeric layout ids the code uses hold every view it looks up.
    @Test
    fun numericLayoutsHoldEveryViewTheCodeLooksUp() {
        val inflater = LayoutInflater.from(app)
        val guide = inflater.inflate(R.layout.activity_harmony_os_guide, null)
        // Every id must resolve to a TextView; an absent id gives null and fails the is check.
        for (id in listOf(R.id.header_tip, R.id.settings_path_text, R.id.settings_search_path_text,
                R.id.background_hint_text, R.id.battery_path_text, R.id.battery_hint_text, R.id.lock_hint_text)) {
            assertTrue(guide.findViewById<View>(id) is TextView)
        }
        assertNotNull(guide.findViewById<View>(R.id.guide_close_btn))
        // Widget buttons are checked by label, so a swapped id shows up as the wrong text.
        val widget = inflater.inflate(R.layout.widget_remote_control, null)
        val words = mapOf(R.id.widget_btn_unlock to "解锁", R.id.widget_btn_lock to "上锁",
            R.id.widget_btn_trunk to "后备箱", R.id.widget_btn_ac to "空调")
        for ((id, word) in words) assertEquals(word, widget.findViewById<Button>(id)!!.text.toString())
    }

    // Widget button → provider → MainActivity with widget_remote_action → server stand-in → summary shown.
    @Test
    fun widgetButtonSendsTheCommandThroughMainActivityToTheServer() {
        // The stub is built with 1234, the same value saved as pin below; saving 9999 later makes
        // it refuse.
        val server = VehicleServerStub("1234", "").also { stub = it }
        server.start(0)
        keeperPrefs().edit().putString("server_url", server.baseUrl() + "/").putString("pin", "1234").commit()
        // Marks the guide as shown, so MainActivity does not start it and the next started
        // activity is the widget's.
        app.getSharedPreferences("background_guide", 0).edit().putBoolean("guide_shown", true).commit()

        val swm = shadowOf(AppWidgetManager.getInstance(app))
        // createWidget runs the provider for a fresh widget, and getViewFor returns its inflated
        // view to click.
        val widgetId = swm.createWidget(RemoteControlWidgetProvider::class.java, R.layout.widget_remote_control)
        swm.getViewFor(widgetId).findViewById<Button>(R.id.widget_btn_unlock)!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The click goes through the provider, which starts MainActivity with the action name as
        // an extra.
        val started = shadowOf(app).nextStartedActivity
        assertEquals(ComponentName(app, MainActivity::class.java), started.component)
        assertEquals("unlock", started.getStringExtra("widget_remote_action"))

        // The activity is built from the widget's intent and sends the command on a worker thread.
        val controller = Robolectric.buildActivity(MainActivity::class.java, started).setup()
        val shown = awaitOutcome(controller.get())
        assertTrue(shown, shown.startsWith("✅ 解锁 成功：ok=true, completed=true"))
        // res=1 comes from the stub's reply and is passed through the summary.
        assertTrue(shown, shown.contains("res=1"))
        // The unlock reached the stub, which no longer reports locked.
        assertFalse(server.isLocked())

        // A later press reaches the open (singleTop) activity through onNewIntent; "ac" is sent as "ac-on".
        swm.getViewFor(widgetId).findViewById<Button>(R.id.widget_btn_ac)!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val acIntent = shadowOf(app).nextStartedActivity
        assertEquals("ac", acIntent.getStringExtra("widget_remote_action"))
        // The same activity receives the second intent through onNewIntent rather than as a new
        // instance.
        controller.newIntent(acIntent)
        val acShown = awaitOutcome(controller.get())
        assertTrue(acShown, acShown.startsWith("✅ 开空调 成功"))
        assertTrue(server.isAcOn())
        // Exactly two commands so far; the refused lock and the gated lock below must not add to
        // this list.
        assertEquals(listOf("unlock", "ac-on"), server.getCommands())

        // Error path: with a wrong PIN the server refuses the lock; the failure is shown and the car stays unlocked.
        keeperPrefs().edit().putString("pin", "9999").commit()
        // The provider is driven directly with the lock action broadcast, without a widget view.
        RemoteControlWidgetProvider().onReceive(app, Intent(P + "ACTION_LOCK"))
        controller.newIntent(shadowOf(app).nextStartedActivity)
        val refused = awaitOutcome(controller.get())
        // The stub's HTTP 401 appears in the failure line.
        assertTrue(refused, refused.startsWith("❌ 上锁 失败 (HTTP 401)：ok=false"))
        assertFalse(server.isLocked())
        assertEquals(2, server.getCommands().size)

        // The account cloud asks the remote-control licence first: refused behind the closed gate, nothing is sent.
        keeperPrefs().edit().putString("connection_mode", "direct-account").commit()
        // The account settings point at the same stub with a token, so only the licence check
        // stops the lock.
        app.getSharedPreferences("byd_direct_account", 0).edit().putString("base_url", server.baseUrl()).putString("token", "t").commit()
        RemoteControlWidgetProvider().onReceive(app, Intent(P + "ACTION_LOCK"))
        controller.newIntent(shadowOf(app).nextStartedActivity)
        // The outcome is a not-executed line rather than a failure reported by the server.
        assertEquals("❌ 上锁 未执行：远控授权不可用", awaitOutcome(controller.get()))
        assertFalse(server.isLocked())
        assertEquals(2, server.getCommands().size)
    }

    // MainActivity opens the guide until it has been shown, and on resume asks the keeper for a foreground scan.
    @Test
    fun mainActivityOpensGuideOnceAndWakesKeeperOnResume() {
        // First launch: guide_shown is unset in a fresh application, so the guide is the next
        // started activity.
        val first = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val guideIntent = shadowOf(first).nextStartedActivity
        assertEquals(ComponentName(app, HarmonyOsGuideActivity::class.java), guideIntent.component)
        // Resume also started the keeper with the foreground-scan action and its reason extra.
        val scan = shadowOf(app).nextStartedService
        assertEquals(keeperName, scan.component)
        assertEquals(P + "BLE_KEEPER_APP_FOREGROUND_SCAN", scan.action)
        assertEquals("App 打开", scan.getStringExtra("reason"))

        // Running the guide records guide_shown, so the second MainActivity starts no activity but
        // still wakes the keeper.
        Robolectric.buildActivity(HarmonyOsGuideActivity::class.java, guideIntent).setup()
        val second = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertNull(shadowOf(second).nextStartedActivity)
        assertEquals(P + "BLE_KEEPER_APP_FOREGROUND_SCAN", shadowOf(app).nextStartedService.action)
    }

    // The tile (and Companion.start/stop) shows background_enabled; a tap toggles it and stops/starts the keeper.
    @Test
    fun tileShowsAndTogglesBackgroundMonitoring() {
        // setupService runs onCreate; the test then calls the listening and click callbacks by
        // hand.
        val svc = Robolectric.setupService(BleMonitoringTileService::class.java)
        val tile = svc.qsTile
        svc.onStartListening()   // unset counts as enabled
        assertEquals(Tile.STATE_ACTIVE, tile.state)
        assertEquals("蓝牙保活", tile.label.toString())
        assertEquals("后台保活已开启", tile.contentDescription.toString())
        assertEquals(R.drawable.ic_tile, tile.icon.resId)

        svc.onClick()
        // The first tap turns background_enabled off, which stops the keeper and starts nothing.
        assertFalse(keeperPrefs().getBoolean("background_enabled", true))
        assertEquals(Tile.STATE_INACTIVE, tile.state)
        assertEquals("后台保活已关闭", tile.contentDescription.toString())
        assertEquals(keeperName, shadowOf(app).nextStoppedService.component)
        assertNull(shadowOf(app).nextStartedService)

        // The second tap turns it back on and starts the keeper again.
        svc.onClick()
        assertTrue(keeperPrefs().getBoolean("background_enabled", false))
        assertEquals(Tile.STATE_ACTIVE, tile.state)
        assertEquals(keeperName, shadowOf(app).nextStartedService.component)
    }

    // The accessibility keep-alive sender: records its time and sends the keeper keep-alive, wake and unlock-scan.
    @Test
    fun accessibilityServiceRecordsItsTimeAndWakesTheKeeper() {
        val svc = Robolectric.buildService(AccessibilityKeepaliveService::class.java).create().get()
        // Each call delivers a window-state change event to the service.
        val windowChanged = { svc.onAccessibilityEvent(AccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED)) }
        val before = System.currentTimeMillis()
        // onServiceConnected is protected, so it is called through reflection.
        AccessibilityService::class.java.getDeclaredMethod("onServiceConnected").apply { isAccessible = true }.invoke(svc)
        // The recorded time is no earlier than the time taken just before connecting.
        val recorded = app.getSharedPreferences("ble_wake_accessibility", 0).getLong("last_keepalive_at", 0L)
        assertTrue(recorded >= before)
        val keepalive = shadowOf(app).nextStartedService
        assertEquals(keeperName, keepalive.component)
        assertEquals(P + "BLE_KEEPER_ACCESSIBILITY_KEEPALIVE", keepalive.action)
        assertEquals("无障碍保活已连接", keepalive.getStringExtra("reason"))

        // A window change wakes the keeper, at most once a minute.
        windowChanged()
        assertEquals(P + "BLE_KEEPER_ACCESSIBILITY_WAKE", shadowOf(app).nextStartedService.action)
        val km = app.getSystemService(KeyguardManager::class.java)!!
        // A second window change within the minute, with the keyguard locked, starts no service.
        shadowOf(km).setKeyguardLocked(true)
        windowChanged()
        assertNull(shadowOf(app).nextStartedService)
        // The phone being unlocked sends the unlock scan even within the minute.
        shadowOf(km).setKeyguardLocked(false)
        // With the keyguard unlocked, the unlock-scan action goes out despite the recent wake.
        windowChanged()
        val unlock = shadowOf(app).nextStartedService
        assertEquals(P + "BLE_KEEPER_ACCESSIBILITY_UNLOCK_SCAN", unlock.action)
        assertEquals("无障碍手机解锁", unlock.getStringExtra("reason"))

        // The keeper's self-check reads that time: a keep-alive that ran and is now disabled is reported.
        val keeper = Robolectric.buildService(BleKeeperService::class.java).create().get()
        // With the keep-alive time already recorded, the self-check sets accessibility_expected
        // and logs through a BLE_KEEPER_LOG broadcast.
        keeper.checkAccessibilityKeepalive("测试")
        assertTrue(keeper.prefs.getBoolean("accessibility_expected", false))
        assertTrue(shadowOf(app).broadcastIntents.any {
            it.action == P + "BLE_KEEPER_LOG" && it.getStringExtra("message")!!.contains("无障碍保活已被系统关闭")
        })
    }

    /**
     * Reads a notification extra as a string, such as its title or text.
     */
    private fun Notification.text(key: String) = extras.getCharSequence(key).toString()

    // The foreground notification carries the status text; action results post on their own channel.
    @Test
    fun keeperPostsForegroundAndActionResultNotifications() {
        val svc = Robolectric.buildService(BleKeeperService::class.java).create().get()
        val nm = app.getSystemService(NotificationManager::class.java)!!
        // onCreate stopped at the gate before creating the channels: create them as it would.
        nm.createNotificationChannel(NotificationChannel(BleKeeperService.CHANNEL_ID, "keeper", NotificationManager.IMPORTANCE_LOW))
        nm.createNotificationChannel(NotificationChannel(BleKeeperService.ALARM_CHANNEL_ID, "action", NotificationManager.IMPORTANCE_HIGH))

        // Returns true once the notification is posted; it goes out as foreground notification id
        // 1002 on the keeper channel.
        assertTrue(svc.startForegroundNotification("钥匙已连接 -60dBm"))
        val fg = shadowOf(svc).lastForegroundNotification
        assertEquals(1002, shadowOf(svc).lastForegroundNotificationId)
        assertEquals("byd_ble_keeper", fg.channelId)
        assertEquals("钥匙已连接 -60dBm", fg.text(Notification.EXTRA_TEXT))
        assertEquals("BYD 蓝牙钥匙监测", fg.text(Notification.EXTRA_TITLE))
        // The foreground notification carries FLAG_ONGOING_EVENT, so it cannot be swiped away.
        assertTrue(fg.flags and Notification.FLAG_ONGOING_EVENT != 0)
        assertEquals(R.drawable.ic_notification, fg.smallIcon.resId)

        // Two results, one success and one failure, both on the action channel.
        svc.notifyAutoBleResult("unlock", "远程API解锁: ok=true", true)
        svc.notifyAutoBleResult("lock", "蓝牙本地上锁失败", false)
        val results = shadowOf(nm).allNotifications.filter { it.channelId == "byd_ble_action" }
        assertEquals(2, results.size)   // distinct ids: the second does not replace the first
        val titles = results.map { it.text(Notification.EXTRA_TITLE) }.toSet()
        assertEquals(setOf("✅ 蓝牙自动解锁成功", "❌ 蓝牙自动上锁失败"), titles)
        val ok = results.first { it.text(Notification.EXTRA_TITLE).startsWith("✅") }
        assertEquals("远程API解锁: ok=true", ok.text(Notification.EXTRA_TEXT))
        // Result notifications cancel themselves when tapped.
        assertTrue(ok.flags and Notification.FLAG_AUTO_CANCEL != 0)
    }

    // Keeper lifecycle behind the gate: no restart alarm for a gated keeper's removed task; destroy copes with its null fields.
    @Test
    fun gatedKeeperTaskRemovalAndDestroy() {
        val controller = Robolectric.buildService(BleKeeperService::class.java).create()
        val svc = controller.get()
        // Device, server and pin are saved so that onTaskRemoved sees a configured keeper, and yet
        // it must schedule no alarm.
        svc.prefs.edit().putString("device_address", "AA:BB:CC:DD:EE:FF").putString("server_url", "http://127.0.0.1:1")
            .putString("pin", "1234").commit()
        svc.onTaskRemoved(Intent())
        assertNull(shadowOf(app.getSystemService(AlarmManager::class.java)).nextScheduledAlarm)
        // Destroying the gated keeper must not throw and must clear the static instance.
        controller.destroy()
        assertNull(BleKeeperService.instance)
    }

    // The companion's parsing rules, at the edges that would catch a fault.
    @Test
    fun companionHelpersParseServerRepliesAtTheirEdges() {
        // The helpers are called on the companion object directly, with no service instance.
        val k = BleKeeperService.Companion
        // isSuccessResponse: non-2xx always fails; "ok" wins over "completed"; a non-JSON 2xx body succeeds.
        assertFalse(k.isSuccessResponse(500, "{\"ok\":true}"))
        // A 2xx reply with an empty body counts as success.
        assertTrue(k.isSuccessResponse(204, ""))
        assertTrue(k.isSuccessResponse(200, "{\"ok\":true,\"completed\":false}"))
        assertFalse(k.isSuccessResponse(200, "{\"completed\":false}"))
        // ok must be a JSON true; the string yes does not count.
        assertFalse(k.isSuccessResponse(200, "{\"ok\":\"yes\"}"))

        // Summaries: only the first error line; report error, then stderr (report) or error (result) as fallback.
        assertEquals("ok=false，error=boom", k.summarizeReport("{\"ok\":false,\"report\":{\"error\":\"boom\\nstack\"}}"))
        // There is no report object here, so stderr supplies the error and status joins ok at the
        // head of the summary.
        assertEquals("ok=false, status=500，error=crash", k.summarizeReport("{\"ok\":false,\"status\":500,\"stderr\":\"crash\"}"))
        // A body that is not JSON is summarized by its length: the 9 characters of <html/>ok.
        assertEquals("body=9字节", k.summarizeReport("<html/>ok"))
        assertEquals("ok=false，error=x", k.summarizeResult(JSONObject("{\"ok\":false,\"error\":\"x\"}")))

        // doorLockState: any locked door (1) wins; all 2 (also as strings) is unlocked; mixes or nothing is unknown.
        fun locks(vararg v: Any) = JSONObject().put("vehicleInfo", JSONObject().apply {
            // Pairs the door keys with the given values in order; with fewer values the remaining
            // doors are left out, so locks(2, 3) sets only the two front doors.
            listOf("leftFrontDoorLock", "rightFrontDoorLock", "leftRearDoorLock", "rightRearDoorLock").zip(v).forEach { (k, x) -> put(k, x) }
        })
        assertEquals(true, k.doorLockState(locks(2, 2, 1, 2)))
        // Values are trimmed and may be strings, so all four doors at 2 read as unlocked.
        assertEquals(false, k.doorLockState(locks("2", 2, " 2 ", 2)))
        // Only two doors are given, one of them 3, so the result is unknown.
        assertNull(k.doorLockState(locks(2, 3)))
        assertNull(k.doorLockState(JSONObject()))

        // Driving: speed strictly above 0.5; an unparseable speed key falls through to the next; D gear is 4.
        assertNull(k.drivingReason(JSONObject("{\"speed\":0.5,\"powerGear\":1}")))
        // speed does not parse, so vehicleSpeed 30 is used and shown as 30.0.
        assertEquals("当前车速 30.0km/h，车辆正在行驶", k.drivingReason(JSONObject("{\"speed\":\"abc\",\"vehicleSpeed\":\"30\"}")))
        assertEquals("当前处于 D 档，车辆可能正在行驶", k.drivingReason(JSONObject("{\"Dydw\":\"4\"}")))
        // Offline: the first non-blank state key decides, trimmed and lowercased.
        assertNotNull(k.offlineReason(JSONObject("{\"onlineState\":\" Offline \"}")))
        // The first key, 1, is not blank and decides: the car is not offline, despite onlineStatus
        // 0.
        assertNull(k.offlineReason(JSONObject("{\"onlineState\":1,\"onlineStatus\":0}")))
        // Active: gear 1 (off) with no speed is parked; any other positive gear, or motion, is active.
        assertFalse(k.isVehicleActive(JSONObject("{\"powerGear\":1,\"speed\":0}")))
        assertTrue(k.isVehicleActive(JSONObject("{\"powerGear\":2}")))
        // Gear 1 with speed 20 is active because the car is moving.
        assertTrue(k.isVehicleActive(JSONObject("{\"powerGear\":1,\"speed\":20}")))

        // Negative durations clamp to 0 seconds.
        assertEquals("0秒", k.formatDuration(-5000))
        // 125 000 ms is 2 min 5 s.
        assertEquals("2分5秒", k.formatDuration(125_000))
        // 3 725 000 ms is 1 h 2 min 5 s; once hours are shown, the seconds are dropped.
        assertEquals("1小时2分", k.formatDuration(3_725_000))
        assertEquals("-127dBm", k.rssiLabel(-127))
        // -128 and 0 fall outside the labelled range and read as unknown.
        assertEquals("未知", k.rssiLabel(-128))
        assertEquals("未知", k.rssiLabel(0))
    }
}
