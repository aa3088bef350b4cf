/*
 * Runs a remote car command passed in by a widget intent and shows the outcome in a single
 * TextView. onCreate and onNewIntent both pass the current intent to runWidgetAction. That method
 * reads the saved connection settings, does the authorisation check for account mode, and then
 * sends the command on a worker thread. The verdict is posted back to the UI thread. Every
 * onResume also starts the keeper service with a foreground-scan action.
 */
package com.fenvevia.ocean

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import unnamed.AuthStatusReader
import unnamed.RemoteCommands

/** Launcher screen: sends the widget's remote action and shows its result, opens the guide once, wakes the keeper on resume. */
class MainActivity : Activity() {
    private lateinit var resultView: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        resultView = TextView(this)
        setContentView(resultView)
        // The flag defaults to false, so the guide opens on every create until guide_shown is
        // stored as true.
        if (!getSharedPreferences("background_guide", MODE_PRIVATE).getBoolean("guide_shown", false)) {
            startActivity(Intent(this, HarmonyOsGuideActivity::class.java))
        }
        runWidgetAction(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replacing the stored intent keeps getIntent in step with the intent being handled, so
        // the extra removed below is removed from the intent the activity keeps.
        setIntent(intent)
        runWidgetAction(intent)
    }

    override fun onResume() {
        super.onResume()
        startService(
            Intent(this, BleKeeperService::class.java)
                .setAction("com.fenvevia.ocean.BLE_KEEPER_APP_FOREGROUND_SCAN")
                .putExtra("reason", "App 打开")
        )
    }

    private fun runWidgetAction(intent: Intent?) {
        val action = intent?.getStringExtra("widget_remote_action") ?: return
        // Removing the extra means a recreated activity, which gets the same intent again in
        // onCreate, does not resend the command.
        intent.removeExtra("widget_remote_action")
        // Only "ac" is renamed, so "ac" becomes "ac-on". Every other action string is sent
        // unchanged as the command name.
        val command = if (action == "ac") "ac-on" else action
        val prefs = getSharedPreferences("byd_ble_keeper", MODE_PRIVATE)
        // A missing URL becomes "". Whitespace and trailing slashes are removed, so "host// "
        // becomes "host" before a path is appended.
        val serverUrl = prefs.getString("server_url", null).orEmpty().trim().trimEnd('/')
        val pin = prefs.getString("pin", null).orEmpty().trim()
        val label = BleKeeperService.commandLabel(command)
        resultView.text = "$label…"
        val directAccount = prefs.getString("connection_mode", "remote-api") == "direct-account"
        // The account cloud needs the remote-control authorisation, as the keeper asks before its own account commands.
        val refusal = if (directAccount) AuthStatusReader(this).read("remote")?.optString("error") else null
        if (refusal != null) {
            resultView.text = "❌ $label 未执行：$refusal"
            return
        }
        // The network call runs off the main thread. Both success and exception end as a string
        // that runOnUiThread puts into the view.
        Thread {
            val text = try {
                val (code, body) = if (directAccount) RemoteCommands.accountCommand(this, command, pin)
                else RemoteCommands.serverCommand(serverUrl, pin, command)
                // Success is judged from the HTTP code and the body together. The HTTP code is
                // shown only in the failure text.
                val verdict = if (BleKeeperService.isSuccessResponse(code, body)) "✅ $label 成功" else "❌ $label 失败 (HTTP $code)"
                "$verdict：${BleKeeperService.summarizeReport(body)}"
            } catch (e: Exception) {
                "❌ $label 失败：${e.message}"
            }
            runOnUiThread { resultView.text = text }
        }.start()
    }
}
