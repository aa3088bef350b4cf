package com.fenvevia.ocean

import android.annotation.SuppressLint
import android.app.PendingIntent
import android.app.Service
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.hardware.Sensor
import android.hardware.SensorManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PowerManager

import com.fenvevia.ocean.btkey.model.WatchBlueToothKeyStatInfo
import java.text.SimpleDateFormat

import org.json.JSONObject
import unnamed.AccountDirectCommandTask
import unnamed.AuthStatusReader
import unnamed.BleDirectSession
import unnamed.BleKeyAuth
import unnamed.BleScanHelper
import unnamed.CloudCommandTask
import unnamed.ConnectionWatcher
import unnamed.IoDispatcherHolder
import unnamed.JsonCodec
import unnamed.KeeperCallback
import unnamed.KeeperRunnable
import unnamed.LocalBleFailureHandler
import unnamed.LocalBleResultCallback
import unnamed.LocalCommandCallback
import unnamed.LocalSessionCallback
import unnamed.MainDispatcherHolder
import unnamed.MainThreadCommandRunnable
import unnamed.ParentJob
import unnamed.PendingIntentApi26
import unnamed.PermissionChecks
import unnamed.SessionCommandTask
import unnamed.SessionListener
import unnamed.StateTracker
import unnamed.StdlibSupport

@SuppressLint("MissingPermission")
class BleKeeperService : Service() {
    var lastActivityAt = 0L
    var gattAttemptWakeLock: PowerManager.WakeLock? = null
    var lastReportedState: Boolean? = null
    // Set once a disconnect-triggered lock was skipped and should be retried by the disconnect check.
    var pendingAutoLock = false
    /**
     * Volatile so writes from worker threads are seen by the main thread without extra locking.
     */
    @Volatile var backgroundCommandInterrupted = false
    var deferredTask: Runnable? = null
    var departureLogged = false
    var disconnectCheckHandled = false
    var disconnectCheckArmed = false
    var disconnectCheckSuppressed = false
    var rssiLockConfirmTask: SessionCommandTask? = null
    var keyDisconnectedAt = 0L
    var scanActive = false
    var lastScanStartAt = 0L
    var lastFailureAt = 0L
    var lastSuccessAt = 0L
    var scanHelper: BleScanHelper? = null
    var foregroundStarted = false
    var lastCommand: String? = null
    var lastIntentData: Uri? = null
    var lastAlarmAt = 0L
    lateinit var prefs: SharedPreferences
    var retryCount = 0
    var bluetoothAdapter: BluetoothAdapter? = null
    var sensorManager: SensorManager? = null
    var sensorsRegistered = false
    var accelerometer: Sensor? = null
    var gatt: BluetoothGatt? = null
    var keyNearby = false
    var stepDetector: Sensor? = null
    @Volatile var localBleBusy = false
    /**
     * Deadline for localBleBusy, set 35 s ahead whenever a new local session starts.
     */
    var localBleBusyUntil = 0L
    var pendingCheckTask: KeeperRunnable? = null
    var lastPeriodicRunAt = 0L
    var periodicRunnable: KeeperRunnable? = null
    @Volatile var destroyed = false
    @Volatile var scanning = false
    var lastBluetoothEnabled: Boolean? = null
    var lastRssiAt = 0L
    var rssiPollMode: String? = null
    var lastLogMessage: String? = null
    var lastAcceleration = 0f
    var rssiPollTask: Runnable? = null
    var lastKeyPresent: Boolean? = null
    var lastMotionAt = 0L
    @Volatile var remoteCommandRunning = false
    var lastRssi: Int? = null
    var localBleSession: BleDirectSession? = null
    var lastStatus: String? = null
    var wakePulseTask: KeeperRunnable? = null
    var rangingSession: BleDirectSession? = null
    var wakePulseWakeLock: PowerManager.WakeLock? = null
    val mainHandler = Handler(Looper.getMainLooper())
    val keeperCallback = KeeperCallback(this, 0)
    val timeFormat: SimpleDateFormat
    val stateLock: Any
    val recentEvents: ArrayList<Any?>
    var lastLockReason: String? = null
    var scanFailureCount = 0
    val stateTracker: StateTracker
    var wakePulseCount = 0
    val connectionWatcher: ConnectionWatcher

    companion object {
        @JvmField
        val VEHICLE_STATUS_KEYS: List<String> = listOf("powerGear", "Dydw")
    }

    // On lock, opens a fresh local BLE connection and sends the air-conditioning-off command (9009).
    fun turnOffAcOnLockViaLocalBle() {
        // Returns silently when the feature is off; nothing is logged or reported.
        if (!isAcOffOnLockEnabled()) {
            return
        }
        val adapter = bluetoothAdapter
        val address = prefs.getString("device_address", null)?.trim() ?: ""
        // Key data comes only from the stored "ble_info" JSON, and only when BLE transport and the
        // local key are enabled. Missing or unparsable JSON, or any exception, leaves it null.
        val keyAuth: BleKeyAuth? = if (isBleTransport() && isLocalKeyEnabled()) {
            try {
                val context = applicationContext
                context.getSharedPreferences("byd_control_prefs", 0)
                val keyPrefs = context.getSharedPreferences("byd_control_prefs", 0)
                val codec = JsonCodec()
                JsonCodec()
                JsonCodec()
                IoDispatcherHolder.dispatcher
                StdlibSupport.newScope(StdlibSupport.plusContext(MainDispatcherHolder.dispatcher, ParentJob(null)))
                val json = keyPrefs.getString("ble_info", null)
                val info = if (json != null) {
                    runCatching {
                        codec.fromJson(WatchBlueToothKeyStatInfo::class.java, json) as WatchBlueToothKeyStatInfo?
                    }.getOrNull()
                } else {
                    null
                }
                if (info != null) {
                    BleKeyAuth(
                        info.authBluetoothProtocol,
                        info.authBluetoothProtocolState,
                        info.dk,
                        info.empowerBluetoothKeyNo,
                    )
                } else {
                    null
                }
            } catch (e: Exception) {
                null
            }
        } else {
            null
        }
        var problem: String? = null
        // Problems are checked in order: no key first, then Bluetooth off, no adapter or missing
        // permissions, and last a blank MAC.
        if (keyAuth == null) {
            problem = "\u672c\u5730\u84dd\u7259\u94a5\u5319\u4e0d\u53ef\u7528"
        } else if (hasBluetoothPermissions() && adapter != null && adapter.isEnabled) {
            if (address.isBlank()) {
                problem = "\u65e0\u8f66\u8f86 MAC"
            }
        } else {
            problem = "\u84dd\u7259\u4e0d\u53ef\u7528/\u7f3a\u6743\u9650"
        }
        if (problem == null && adapter != null) {
            appendLog(
                "\u26a1 \u9501\u8f66\u4e0b\u7535\u8d70\u672c\u5730\u84dd\u7259\u65b0\u5efa\u76f4\u8fde\uff1a\u5173\u7a7a\u8c03\uff089009\uff09",
                false,
            )
            // Same busy window and single-session rule as connectLocalBleCommand.
            localBleBusy = true
            localBleBusyUntil = System.currentTimeMillis() + 35000L
            releaseBleLink()
            localBleSession?.close()
            val session = BleDirectSession(applicationContext, SessionListener(this, 1))
            localBleSession = session
            BleDirectSession.start(session, address, adapter, keyAuth, 9009, false, null, LocalSessionCallback(this, 0, session), 992)
            return
        }
        // Any problem is reported through onAcOffFailed and no connection is attempted.
        onAcOffFailed(problem ?: "\u84dd\u7259\u4e0d\u53ef\u7528")
    }

    fun foregroundScanAlarmIntent(): PendingIntent {
        val intent = Intent(this, BleKeeperService::class.java)
        intent.action = "com.fenvevia.ocean.BLE_KEEPER_FOREGROUND_SCAN_ALARM"
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        val pendingIntent: PendingIntent? = if (Build.VERSION.SDK_INT >= 26) {
            PendingIntentApi26.foregroundScanAlarm(this, intent, flags)
        } else {
            PendingIntent.getService(this, 1004, intent, flags)
        }
        return pendingIntent!!
    }

    // source == 1 marks a command raised by the background keeper itself.
    fun triggerBackgroundCommand(command: String, reason: String, source: Int) {
        // Work after this check only runs on the main thread. Calls from other threads are posted
        // to the main handler and return at once.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(MainThreadCommandRunnable(this, command, reason, source, 0))
            return
        }
        // Only keeper-raised commands are dropped while another remote command runs; other sources
        // go ahead and take the flag too.
        if (source == 1 && remoteCommandRunning) {
            appendLog(
                "\u2139\ufe0f \u540e\u53f0" + commandLabel(command) +
                    "\u5df2\u8df3\u8fc7\uff1a\u5df2\u6709\u8fdc\u63a7\u6307\u4ee4\u8fdb\u884c\u4e2d",
                false,
            )
            return
        }
        // Set before dispatch. Every path that ends without starting a worker must clear it and
        // call onCommandFinished, or later keeper commands stay skipped.
        remoteCommandRunning = true
        if (source == 1) {
            backgroundCommandInterrupted = false
        }
        // Only keeper-raised lock or unlock uses local BLE. Every other command or source goes
        // account-direct or to the cloud server, even with BLE transport selected.
        if (source == 1 && (command == "unlock" || command == "lock") && isBleTransport() && isLocalKeyEnabled()) {
            triggerLocalBleCommand(command, reason, source)
            return
        }
        if (isDirectAccountMode()) {
            triggerAccountDirectCommand(command, reason, source)
            return
        }
        // Trailing slashes are trimmed. A missing or blank URL means nothing is sent.
        val serverUrl = prefs.getString("server_url", null)?.trimEnd('/')
        if (serverUrl != null && !serverUrl.isBlank()) {
            val pin = prefs.getString("pin", null) ?: ""
            appendLog("\u26a1 \u540e\u53f0\u89e6\u53d1\u4e91\u7aef" + commandLabel(command) + ": " + reason, false)
            Thread(CloudCommandTask(this, serverUrl, pin, command, source, reason)).start()
        } else {
            appendLog(
                "\u26a0\ufe0f \u540e\u53f0\u4e91\u7aef" + commandLabel(command) +
                    "\u672a\u6267\u884c\uff1a\u670d\u52a1\u5668\u5730\u5740\u4e3a\u7a7a",
                true,
            )
            remoteCommandRunning = false
            onCommandFinished()
            // An unlock that cannot be sent still releases the BLE link; a lock leaves it as it
            // is.
            if (command == "unlock") {
                releaseBleLink()
            }
        }
    }

    fun triggerAccountDirectCommand(command: String, reason: String, source: Int) {
        val status: JSONObject? = AuthStatusReader(this).read("remote")
        // org.json optString returns "" for a missing key, and blank becomes the fallback message.
        // So any non-null status blocks the command; only a null status lets it proceed.
        val error = status?.optString("error")?.let {
            if (it.isBlank()) "\u8fdc\u63a7\u6388\u6743\u4e0d\u53ef\u7528" else it
        }
        // This early exit must undo what triggerBackgroundCommand set: clear remoteCommandRunning
        // and call onCommandFinished, as the blank-server path does.
        if (error != null) {
            appendLog(
                "\u26a0\ufe0f \u540e\u53f0\u8d26\u53f7\u76f4\u8fde" + commandLabel(command) + "\u672a\u6267\u884c\uff1a" + error,
                true,
            )
            remoteCommandRunning = false
            onCommandFinished()
            if (command == "unlock") {
                releaseBleLink()
            }
            return
        }
        val pin = prefs.getString("pin", null)?.trim() ?: ""
        appendLog("\u26a1 \u540e\u53f0\u89e6\u53d1\u8d26\u53f7\u76f4\u8fde" + commandLabel(command) + ": " + reason, false)
        Thread(AccountDirectCommandTask(this, command, source, pin, reason)).start()
    }

    // Decides what to do once the key has stayed disconnected past the grace period.
    fun checkKeyDisconnectTimeout() {
        if (!disconnectCheckSuppressed && !isAutoLockSuppressed() && disconnectCheckArmed && !disconnectCheckHandled) {
            // Example: disconnected 47.8 s ago gives 47; under 1 s gives 1. With no disconnect
            // time recorded, the grace period in whole seconds is used.
            val seconds = if (keyDisconnectedAt > 0L) {
                ((System.currentTimeMillis() - keyDisconnectedAt) / 1000L).coerceAtLeast(1L)
            } else {
                disconnectGraceMs() / 1000
            }
            val postponeReason: String
            // A running remote command or a pending RSSI lock confirmation postpones the check
            // instead of locking.
            if (!remoteCommandRunning && rssiLockConfirmTask == null) {
                val protection = inCarProtectionReason()
                if (protection == null) {
                    // The departure is recorded even when auto_lock is off or no lock is pending.
                    // A lock is sent only when both are set.
                    recordDeparture("\u94a5\u5319\u65ad\u5f00 " + seconds + " \u79d2\u672a\u91cd\u8fde")
                    if (prefs.getBoolean("auto_lock", false) && pendingAutoLock) {
                        // Cleared before sending, so a repeated check cannot send a second lock
                        // for the same disconnect.
                        pendingAutoLock = false
                        appendLog(
                            "\ud83d\udeb6 \u94a5\u5319\u5df2\u65ad\u5f00 " + seconds +
                                " \u79d2\u4ecd\u672a\u91cd\u8fde\uff0c\u5224\u5b9a\u79bb\u8f66\u5e76\u89e6\u53d1\u81ea\u52a8\u4e0a\u9501",
                            false,
                        )
                        handleCommand(
                            System.currentTimeMillis(),
                            "lock",
                            "\u94a5\u5319\u65ad\u5f00 " + seconds + " \u79d2\u672a\u91cd\u8fde",
                            null,
                        )
                    }
                    // Returns without postponing, so no further check is scheduled from here.
                    return
                }
                appendLog("\ud83e\ude91 \u94a5\u5319\u65ad\u5f00\u9501\u8f66\u6682\u7f13\uff1a" + protection, false)
                postponeReason = "\u8f66\u5185\u5f3a\u4fe1\u53f7\u4fdd\u62a4"
            } else {
                postponeReason = "\u8fdc\u63a7\u6216 RSSI \u9501\u8f66\u786e\u8ba4\u8fdb\u884c\u4e2d"
            }
            postponeDisconnectCheck(postponeReason)
            return
        }
    }

    fun triggerLocalBleCommand(command: String, reason: String, source: Int) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(MainThreadCommandRunnable(this, command, reason, source, 1))
            return
        }
        // A lock first goes through beforeLocalLock. An unlock goes straight to the ranging
        // session or a new connection.
        if (command == "lock") {
            beforeLocalLock(LocalCommandCallback(this, command, reason, source, 0))
            return
        }
        sendViaRangingSession(command, reason, source)
    }

    fun wakePulseScanResultIntent(): PendingIntent {
        val intent = Intent(this, BleKeeperService::class.java)
        intent.action = "com.fenvevia.ocean.BLE_KEEPER_WAKE_PULSE_DIAGNOSTIC_SCAN_RESULT"
        val sdk = Build.VERSION.SDK_INT
        // Mutable on API 31+ so the system can add extras when the intent is sent. The foreground
        // alarm intent stays immutable.
        val flags = (if (sdk >= 31) PendingIntent.FLAG_MUTABLE else 0) or PendingIntent.FLAG_UPDATE_CURRENT
        val pendingIntent: PendingIntent? = if (sdk >= 26) {
            PendingIntentApi26.wakePulseScanResult(this, intent, flags)
        } else {
            PendingIntent.getService(this, 1005, intent, flags)
        }
        return pendingIntent!!
    }

    fun hasBluetoothPermissions(): Boolean {
        val scanPermission: String
        val connectPermission: String
        if (Build.VERSION.SDK_INT >= 31) {
            scanPermission = "android.permission.BLUETOOTH_SCAN"
            connectPermission = "android.permission.BLUETOOTH_CONNECT"
        } else {
            scanPermission = "android.permission.BLUETOOTH"
            connectPermission = "android.permission.BLUETOOTH_ADMIN"
        }
        // All three permissions are required, fine location included. Any one not granted (a check
        // result other than PERMISSION_GRANTED, 0) gives false.
        val permissions = arrayOf(scanPermission, connectPermission, "android.permission.ACCESS_FINE_LOCATION")
        for (permission in permissions) {
            if (PermissionChecks.checkSelf(this, permission) != 0) {
                return false
            }
        }
        return true
    }

    // Reuses the authenticated ranging session when one is open; otherwise falls back to a new connection.
    fun sendViaRangingSession(command: String, reason: String, source: Int) {
        val session = rangingSession
        if (session != null) {
            // Any command other than "lock" sends 9001.
            val code = if (command == "lock") 9002 else 9001
            appendLog(
                "\u26a1 \u590d\u7528\u8ba4\u8bc1\u6d4b\u8ddd\u4f1a\u8bdd\u76f4\u63a5" + commandLabel(command) +
                    "\uff08\u79d2\u53d1\uff09: " + reason,
                false,
            )
            val callback = LocalCommandCallback(this, command, reason, source, 1)
            // The command runs on the session's own handler, not the main thread.
            session.handler.post(SessionCommandTask(session, callback, true, code))
            return
        }
        connectLocalBleCommand(command, reason, source)
    }

    fun isSetupComplete(): Boolean {
        return setupProblem() == null
    }

    // Opens a new local BLE connection to the car and sends unlock (9001) or lock (9002).
    fun connectLocalBleCommand(command: String, reason: String, source: Int) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(MainThreadCommandRunnable(this, command, reason, source, 4))
            return
        }
        val online = isNetworkAvailable()
        val failure = LocalBleFailureHandler(online, this, command, reason, source)
        val adapter = bluetoothAdapter
        if (hasBluetoothPermissions() && adapter != null && adapter.isEnabled) {
            val address = prefs.getString("device_address", null)?.trim() ?: ""
            if (address.isBlank()) {
                failure.fail("\u65e0\u8f66\u8f86 MAC")
                return
            }
            val keyAuth: BleKeyAuth? = try {
                val context = applicationContext
                context.getSharedPreferences("byd_control_prefs", 0)
                val keyPrefs = context.getSharedPreferences("byd_control_prefs", 0)
                val codec = JsonCodec()
                JsonCodec()
                JsonCodec()
                IoDispatcherHolder.dispatcher
                StdlibSupport.newScope(StdlibSupport.plusContext(MainDispatcherHolder.dispatcher, ParentJob(null)))
                val json = keyPrefs.getString("ble_info", null)
                val info = if (json != null) {
                    runCatching {
                        codec.fromJson(WatchBlueToothKeyStatInfo::class.java, json) as WatchBlueToothKeyStatInfo?
                    }.getOrNull()
                } else {
                    null
                }
                if (info != null) {
                    BleKeyAuth(
                        info.authBluetoothProtocol,
                        info.authBluetoothProtocolState,
                        info.dk,
                        info.empowerBluetoothKeyNo,
                    )
                } else {
                    null
                }
            } catch (e: Exception) {
                null
            }
            if (keyAuth == null) {
                failure.fail("\u672c\u5730\u94a5\u5319\u672a\u540c\u6b65")
                return
            }
            // Only offline locks run the in-car check here. With a protection reason the lock is
            // skipped and pendingAutoLock is set, so the disconnect check can retry it. With no
            // reason it logs a warning and goes ahead.
            if (command == "lock" && !online) {
                val protection = inCarProtectionReason()
                if (protection != null) {
                    appendLog(
                        "\ud83e\ude91 \u672c\u5730\u9501\u8f66\u5df2\u8df3\u8fc7\uff08\u65e0\u7f51\uff09\uff1a" + protection,
                        false,
                    )
                    pendingAutoLock = true
                    finishCommand(command, false)
                    return
                }
                appendLog(
                    "\u26a0\ufe0f \u672c\u5730\u9501\u8f66\uff08\u65e0\u7f51\uff09\uff1a\u8bfb\u4e0d\u5230\u8f66\u51b5\u5feb\u7167\uff0c\u5df2\u6309\u8bbe\u7f6e\u8df3\u8fc7\u6321\u4f4d/\u5728\u8f66\u5b89\u5168\u68c0\u67e5",
                    true,
                )
            }
            val code = if (command == "lock") 9002 else 9001
            appendLog(
                "\u26a1 \u540e\u53f0\u89e6\u53d1\u672c\u5730\u84dd\u7259" + commandLabel(command) + ": " + reason +
                    '\uff08' + (if (online) "\u6709\u7f51" else "\u65e0\u7f51") + '\uff09',
                false,
            )
            // Marks local BLE busy for 35 s, e.g. a start at t gives a deadline of t + 35000 ms.
            // The old link and any previous session are closed first, so only one localBleSession
            // exists.
            localBleBusy = true
            localBleBusyUntil = System.currentTimeMillis() + 35000L
            releaseBleLink()
            localBleSession?.close()
            val session = BleDirectSession(applicationContext, SessionListener(this, 2))
            localBleSession = session
            BleDirectSession.start(session, address, adapter, keyAuth, code, false, null, LocalBleResultCallback(this, command, failure, 1), 992)
            return
        }
        failure.fail("\u84dd\u7259\u4e0d\u53ef\u7528/\u7f3a\u6743\u9650")
    }

    fun isBleTransport(): Boolean {
        // Any value other than "network", including an absent key, counts as BLE transport.
        return prefs.getString("control_transport", "ble-local") != "network"
    }

    fun updateRssiPollMode(mode: String, intervalMs: Long) {
        if (rssiPollMode != mode) {
            rssiPollMode = mode
            appendLog(
                "\ud83d\udcf6 RSSI \u8f6e\u8be2\u5207\u6362\u4e3a" + mode + "\u6a21\u5f0f\uff1a\u6bcf " + intervalMs +
                    "ms \u8bfb\u53d6\u4e00\u6b21",
                false,
            )
        }
    }

    fun acquireGattAttemptWakeLock(durationMs: Long) {
        try {
            // Returns with no log when PowerManager is unavailable. Other exceptions are logged,
            // not thrown.
            val manager = getSystemService(Context.POWER_SERVICE) as? PowerManager ?: return
            var lock = gattAttemptWakeLock
            if (lock == null) {
                lock = manager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "BYD-BLE:GattAttempt")
                lock.setReferenceCounted(false)
                gattAttemptWakeLock = lock
            }
            // The lock is not reference counted. Releasing and reacquiring restarts the timeout
            // from this call instead of leaving an older one in force. The extra 1.5 s covers the
            // end of the attempt.
            if (lock.isHeld) {
                lock.release()
            }
            lock.acquire(durationMs + 1500L)
        } catch (e: Exception) {
            appendLog("\u26a0\ufe0f \u540e\u53f0 GATT \u5c1d\u8bd5\u4fdd\u6d3b\u5931\u8d25: " + e.message, true)
        }
    }

    fun acquireWakePulseWakeLock(durationMs: Long) {
        try {
            val manager = getSystemService(Context.POWER_SERVICE) as? PowerManager ?: return
            var lock = wakePulseWakeLock
            if (lock == null) {
                lock = manager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "BYD-BLE:BleWakePulse")
                lock.setReferenceCounted(false)
                wakePulseWakeLock = lock
            }
            // Same restart rule as the GATT lock, with a 5 s margin.
            if (lock.isHeld) {
                lock.release()
            }
            lock.acquire(durationMs + 5000L)
        } catch (e: Exception) {
            appendLog("\u26a0\ufe0f \u540e\u53f0 BLE \u5524\u9192\u8109\u51b2\u4fdd\u6d3b\u5931\u8d25: " + e.message, true)
        }
    }

    fun isDirectAccountMode(): Boolean {
        // Absent key defaults to "remote-api", which is not direct-account mode.
        return prefs.getString("connection_mode", "remote-api") == "direct-account"
    }

    // Schedules the next run at most once per 30 s, but never sooner than 1 s from now.
    fun schedulePeriodicRun() {
        // Only one periodic run is queued at a time; calls made while one is pending do nothing,
        // so runs never stack.
        if (periodicRunnable != null) {
            return
        }
        // Example: a run 12 s ago gives an 18 s delay. If the last run was more than 29 s ago, or
        // never (lastPeriodicRunAt 0), the result is clamped up to 1000 ms; a future timestamp is
        // clamped down to 30000 ms.
        val delay = (30000L - (System.currentTimeMillis() - lastPeriodicRunAt)).coerceIn(1000L, 30000L)
        val task = KeeperRunnable(this, 14)
        periodicRunnable = task
        mainHandler.postDelayed(task, delay)
    }

    fun activeConnectIntervalMs(): Long {
        // Seconds are clamped to 3..30. Example: stored 1 gives 3000 ms, 45 gives 30000 ms,
        // default 6 gives 6000 ms.
        return prefs.getInt("active_connect_interval_seconds", 6).coerceIn(3, 30) * 1000L
    }
}
