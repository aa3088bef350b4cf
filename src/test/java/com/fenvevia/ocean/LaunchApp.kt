/*
 * Acts as the Android system for one scenario chosen by the launch system property. It checks the
 * form and its argument, starts a VehicleServerStub and stores settings pointing at it, then
 * delivers the matching broadcast, tile click, widget press, guide activity or keeper start
 * intent. drain() prints the activities started, the services stopped and the log broadcasts sent,
 * and it runs each requested keeper start through keeper(), which creates, starts and destroys the
 * service. Each step idles the main looper so posted work finishes before anything is printed, and
 * the stub's final lock, AC, trunk and command state closes the output.
 */
package com.fenvevia.ocean

import android.app.Service
import android.appwidget.AppWidgetManager
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.os.Build
import android.os.Looper
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import stubs.VehicleServerStub
import unnamed.FeatureGate

/** The start, not a test (surefire leaves out Launch*): plays the system's part for -Dlaunch="FORM [ARG]", prints what the app did. */
@RunWith(RobolectricTestRunner::class)
class LaunchApp {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Keeper action names, each prefixed with BLE_KEEPER_ when started. The argument is
     * upper-cased and '-' becomes '_', so far-field-fallback-alarm matches
     * FAR_FIELD_FALLBACK_ALARM.
     */
    private val actions = ("REFRESH APP_FOREGROUND_SCAN BLUETOOTH_RECOVERED FOREGROUND_SCAN_ALARM PAUSE_FOREGROUND RESUME_FOREGROUND " +
        "FAR_FIELD_FALLBACK_ALARM ACCESSIBILITY_WAKE ACCESSIBILITY_KEEPALIVE ACCESSIBILITY_UNLOCK_SCAN " +
        "BACKGROUND_DISCOVERY_SCAN_RESULT WAKE_PULSE_DIAGNOSTIC_SCAN_RESULT WAKE_PULSE_TARGET_SCAN_RESULT").split(" ")
    private val buttons = mapOf("unlock" to R.id.widget_btn_unlock, "lock" to R.id.widget_btn_lock,
        "trunk" to R.id.widget_btn_trunk, "ac" to R.id.widget_btn_ac)
    /**
     * View id names are resolved at run time with getIdentifier, so a name missing from the layout
     * prints "null" instead of failing.
     */
    private val guideViews = "header_tip settings_path_text settings_search_path_text background_hint_text battery_path_text " +
        "battery_hint_text lock_hint_text guide_close_btn"

    @Test
    fun launch() {
        // An unset property gives an empty string, which splits into one empty form and falls
        // through to the usage message.
        val args = System.getProperty("launch", "").trim().split(Regex("\\s+"))
        val (form, arg) = args[0] to args.getOrNull(1)
        val action = arg?.uppercase()?.replace('-', '_')
        // Each form accepts a fixed argument count: boot, bluetooth-on and tile take none, widget
        // and keeper exactly one known name, and guide an optional manufacturer.
        val ok = when (form) {
            "boot", "bluetooth-on", "tile" -> args.size == 1
            "widget" -> args.size == 2 && arg in buttons
            "guide" -> args.size <= 2
            "keeper" -> args.size == 2 && action in actions
            else -> false
        }
        if (!ok) {
            return println("usage: -Dlaunch=\"boot | bluetooth-on | tile | widget unlock|lock|trunk|ac | guide [MANUFACTURER] | keeper ACTION\"\n" +
                "  ACTION: ${actions.joinToString(" ")}")
        }
        // The stub is stopped in finally, even when a step throws.
        val stub = VehicleServerStub("1234", "demo-token")
        stub.start(0)
        try {
            settings(stub.baseUrl())
            when (form) {
                "boot" -> system(Intent(Intent.ACTION_BOOT_COMPLETED))
                "bluetooth-on" -> {
                    // The adapter shadow is switched on before the broadcast, so anything that
                    // reads the adapter state sees it on.
                    shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_ON)
                    system(Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON))
                }
                "tile" -> tile()
                "widget" -> widget(arg!!)
                "guide" -> guide(arg)
                "keeper" -> keeper(Intent(app, BleKeeperService::class.java).setAction("com.fenvevia.ocean.BLE_KEEPER_$action"))
            }
            // tile() already drains after each tap, so it is not drained again here.
            if (form != "tile") drain()
            println("stand-in: locked=${stub.isLocked()} acOn=${stub.isAcOn()} trunkLid=${stub.get("trunkLid")} commands=${stub.getCommands()}")
            println("stand-in vehicleInfo: ${stub.vehicleInfo()}")
        } finally {
            stub.stop()
        }
    }

    /** The user's settings, as the app's settings screen would store them. */
    private fun settings(url: String) {
        val prefs = app.getSharedPreferences("byd_ble_keeper", 0)
        prefs.edit().putString("server_url", url).putString("pin", "1234").putString("device_address", "AA:BB:CC:DD:EE:01")
            .putString("connection_mode", "remote-api").putBoolean("background_enabled", true).putBoolean("auto_unlock", true)
            .putBoolean("auto_lock", true).putBoolean("driver_door_power", true).commit()
        // A second preferences file holds the same URL and the token the stub was created with.
        app.getSharedPreferences("byd_direct_account", 0).edit().putString("base_url", url).putString("token", "demo-token").commit()
        println("settings byd_ble_keeper: ${prefs.all.toSortedMap()}")
        println("licence gate ble_keeper open=${FeatureGate(app).isEnabled("ble_keeper")}")
    }

    private fun system(intent: Intent) {
        println("system broadcast: ${intent.action}")
        // Limited to the app's package, so only its own receivers get the broadcast.
        app.sendBroadcast(intent.setPackage(app.packageName))
        idle()
    }

    private fun tile() {
        val tile = Robolectric.setupService(BleMonitoringTileService::class.java)
        tile.onStartListening()
        for (tap in 0..2) {
            if (tap > 0) tile.onClick()
            val t = tile.qsTile
            // The tile state indexes this list: 0 unavailable, 1 inactive, 2 active, matching the
            // Tile.STATE_* values.
            println("tile ${if (tap == 0) "shown" else "tap $tap"}: state=${listOf("unavailable", "inactive", "active")[t.state]} " +
                "label=${t.label} description=${t.contentDescription} " +
                "background_enabled=${app.getSharedPreferences("byd_ble_keeper", 0).getBoolean("background_enabled", true)}")
            if (tap > 0) drain()
        }
    }

    private fun widget(button: String) {
        val awm = AppWidgetManager.getInstance(app)
        // Plays the launcher's part: a widget instance is created from the provider's layout, and
        // one of its buttons is then pressed.
        val id = shadowOf(awm).createWidget(RemoteControlWidgetProvider::class.java, R.layout.widget_remote_control)
        val view = shadowOf(awm).getViewFor(id).findViewById<TextView>(buttons.getValue(button))!!
        println("widget: press '${view.text}'")
        view.performClick()
        idle()
        // The press is expected to start an activity; if none was started, the scenario ends here.
        val started = shadowOf(app).nextStartedActivity ?: return println("widget: no activity started")
        println("started activity: ${describe(started)}")
        val activity = Robolectric.buildActivity(MainActivity::class.java, started).setup().get()
        val result = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as TextView
        // Polls up to 300 times at 50 ms, about 15 s, while the text still ends with an ellipsis,
        // idling the looper so the worker's posted result can appear.
        for (i in 1..300) if (result.text.endsWith("…")) { Thread.sleep(50); idle() }  // the result arrives from a worker thread
        println("MainActivity result: ${result.text}")
    }

    private fun guide(manufacturer: String?) {
        // Without an argument, Robolectric's default manufacturer is kept.
        manufacturer?.let { ShadowBuild.setManufacturer(it) }
        val a = Robolectric.buildActivity(HarmonyOsGuideActivity::class.java).setup().get()
        println("guide for MANUFACTURER=${Build.MANUFACTURER}")
        for (name in guideViews.split(" ")) {
            val view = a.findViewById<TextView>(a.resources.getIdentifier(name, "id", a.packageName))
            println("  $name: ${view?.text.toString().replace("\n", " / ")}")
        }
        println("guide_shown=${app.getSharedPreferences("background_guide", 0).getBoolean("guide_shown", false)}")
        a.findViewById<TextView>(R.id.guide_close_btn)!!.performClick()
        println("close pressed: finishing=${a.isFinishing}")
    }

    /** The system creates the keeper for a start intent, starts it, destroys it once stopped. */
    private fun keeper(intent: Intent) {
        println("keeper start: ${describe(intent)}")
        // create() runs onCreate; whether the service stopped itself is printed, and
        // onStartCommand is delivered either way.
        val controller = Robolectric.buildService(BleKeeperService::class.java, intent).create()
        val svc = controller.get()
        println("keeper onCreate: stopped itself=${shadowOf(svc).isStoppedBySelf}")
        // Flags 0 and startId 1, as for a first start.
        val r = svc.onStartCommand(intent, 0, 1)
        println("keeper onStartCommand: ${if (r == Service.START_NOT_STICKY) "START_NOT_STICKY" else r}")
        controller.destroy()
        idle()
        println("keeper destroyed")
    }

    /** What the app asked of the system since the last call; keeper starts are carried out. */
    private fun drain() {
        val sh = shadowOf(app)
        // Each next* call removes the entry it returns, so these sequences empty the queues and
        // the next drain reports only new requests.
        generateSequence { sh.nextStartedActivity }.forEach { println("started activity: ${describe(it)}") }
        generateSequence { sh.nextStoppedService }.forEach { println("stopped service: ${describe(it)}") }
        val starts = generateSequence { sh.nextStartedService }.toList()
        if (starts.isEmpty()) println("started services: none")
        // Keeper starts run only after the queues are emptied, and the log lines they broadcast
        // are printed further down in the same pass.
        starts.forEach { keeper(it) }
        val logs = sh.broadcastIntents.filter { it.action == "com.fenvevia.ocean.BLE_KEEPER_LOG" }
        println("keeper log lines: ${logs.size}")
        logs.forEach { println("  log: ${it.getStringExtra("message")}") }
        // Cleared so that the next drain does not print the same log lines again.
        sh.clearBroadcastIntents()
    }

    /**
     * Extras are read with the deprecated Bundle.get, which is why the warning is suppressed.
     */
    @Suppress("DEPRECATION")
    private fun describe(i: Intent) = "${i.component?.shortClassName ?: "-"} action=${i.action} " +
        "extras=${i.extras?.let { b -> b.keySet().associateWith { b.get(it) } } ?: "{}"}"

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
}
