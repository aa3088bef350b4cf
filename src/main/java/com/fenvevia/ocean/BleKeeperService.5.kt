package com.fenvevia.ocean

import android.app.PendingIntent
import android.app.Service
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.SharedPreferences
import android.hardware.Sensor
import android.hardware.SensorManager
import android.net.Uri
import android.os.Handler
import android.os.Looper
import java.io.File
import java.text.SimpleDateFormat
import unnamed.AuthCallback
import unnamed.BleAuthSession
import unnamed.BleScanCallback
import unnamed.CloudLockTask
import unnamed.CommandEndTask
import unnamed.CommandResultTask
import unnamed.GattCommandTask
import unnamed.LockCallback
import unnamed.LockFinishAction
import unnamed.LogEntry
import unnamed.PreheatConnectTask
import unnamed.ProximitySensorListener
import unnamed.RecordStore
import unnamed.ResultHolder
import unnamed.ServiceReasonTask
import unnamed.ServiceTask
import unnamed.TimeoutTask
import unnamed.VehiclePollTask

/**
 * Long-running service that keeps the BLE key link, background scanning, auto-lock and log
 * buffering together. Its state fields are mostly changed from mainHandler or after a hop onto the
 * main looper.
 */
class BleKeeperService : Service() {

    companion object {
        /**
         * Volatile so that other threads reading the running service see the latest write.
         */
        @JvmField
        @Volatile
        var instance: BleKeeperService? = null

        @JvmField
        val statusKeys = listOf("powerGear", "Dydw")
    }

    var commandStartedAt = 0L
    var autoLockArmed = false
    var scheduledCommand: VehiclePollTask? = null
    @Volatile
    var commandPending = false
    var pendingCommandType: String? = null
    var connectAttempts = 0
    var pendingCommandCode: Int? = null
    var pendingCommandParam: Int? = null
    var lastUnlockAt = 0L
    var pendingCommandSource: String? = null
    var alarmArmed = false
    var pendingCommandRetries = 0
    var foregroundBusy = false
    var pendingCommandAt = 0L
    var backgroundMonitoring = false
    var connecting = false
    var scanCount = 0
    var keyDisconnectedAt = 0L
    var pendingLockRunnable: Runnable? = null
    var doorMonitorTask: VehiclePollTask? = null
    var driverDoorOpen: Boolean? = null
    var screenOn = false
    var insideVehicle = false
    var lastScanAt = 0L
    var scanScheduled = false
    var alarmScheduled = false
    var lastRssiAt = 0L
    var scanIntent: PendingIntent? = null
    var alarmIntent: PendingIntent? = null
    var doorOpenHandled = false
    var acOnNotifSent = false
    var rssiSampleCount = 0
    var gattFailureCount = 0
    var doorMonitorStartedAt = 0L
    var backgroundStartedAt = 0L
    var doorOpenDetected = false
    var lastEventTime = 0L
    var gattFailureSummaryTask: ServiceTask? = null
    var logExportUri: Uri? = null
    lateinit var prefs: SharedPreferences
    var lockCount = 0
    var bluetoothAdapter: BluetoothAdapter? = null
    var sensorManager: SensorManager? = null
    var logFlushRunnable: ServiceTask? = null
    var bleLockPending = false
    var proximitySensor: Sensor? = null
    @Volatile
    var stopping = false
    var initialized = false
    var healthCheckTask: ServiceTask? = null
    var gattConnecting = false
    var bleEnabled = false
    var lastAttemptMs = 0L
    var lastStatusText: String? = null
    @Volatile
    var pocketCompensating = false
    @Volatile
    var inPocket = false
    var lastNotifyAt = 0L
    var proximityNear: Boolean? = null
    var bluetoothPreheat = false
    var proximityChangedAt = 0L
    var keyAddress: String? = null
    var lastDistance = 0f
    var preheatDevice: BluetoothDevice? = null
    var proximityRunnable: Runnable? = null
    var keyFoundTime = 0L
    var pocketWarningShown = false
    var preheatConnectable: Boolean? = null
    var lastRssi: Int? = null
    var preheatAdvertCount = 0
    @Volatile
    var commandRunning = false
    var lastError: String? = null
    var preheatTimeoutTask: ServiceTask? = null
    var authSession: BleAuthSession? = null
    var pendingConnectRunnable: PreheatConnectTask? = null
    val mainHandler = Handler(Looper.getMainLooper())
    val dateFormat: SimpleDateFormat
    val lock: Any
    val logEntries: ArrayList<LogEntry>
    val seenDevices: LinkedHashSet<String>
    var preheatBestRssi = 0
    var gattFailureReason = ""
    val scanRecords: RecordStore
    val proximityListener: ProximitySensorListener
    val scanCallback: BleScanCallback

    fun onKeyDisconnected(rescheduleLock: Boolean) {
        connecting = false
        keyDisconnectedAt = System.currentTimeMillis()
        scanRecords.clear()
        // scanRecords is cleared on every disconnect, so RSSI history from the previous link never
        // carries into the next scan.
        if (rescheduleLock) {
            schedule3MinuteLockCountdown()
        }
        if (backgroundMonitoring && !foregroundBusy) {
            startBackgroundScan()
        }
    }

    /**
     * Checks run in a fixed order and the first match wins, so a connected key hides every later
     * cause. Null means nothing blocks background scanning.
     */
    fun backgroundBlockReason(): String? {
        val reason: String?
        if (connecting) {
            reason = "\u94a5\u5319\u5df2\u7ecf\u8fde\u63a5"
        } else if (!backgroundMonitoring) {
            reason = "\u540e\u53f0\u76d1\u6d4b\u672a\u8fd0\u884c"
        } else if (foregroundBusy) {
            reason = "\u524d\u53f0\u6b63\u5728\u63a5\u7ba1\u84dd\u7259"
        } else if (configProblem() != null) {
            reason = configProblem()
        } else if (!hasBluetoothPermissions()) {
            reason = "\u7f3a\u5c11\u84dd\u7259\u626b\u63cf\u6743\u9650"
        } else {
            val adapter = bluetoothAdapter
            reason = if (adapter != null && adapter.isEnabled) null else "\u624b\u673a\u84dd\u7259\u672a\u5f00\u542f"
        }
        return reason
    }

    fun lockCar(reason: String) {
        // Off the main looper the call is reposted to mainHandler and returns at once, so the
        // state changes below only run on the main thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(ServiceReasonTask(this, reason, 6))
            return
        }
        // Disarms auto-lock, arms the alarm and restarts the 3-minute countdown, then drops any
        // queued lock so it cannot fire on top of this one.
        autoLockArmed = false
        alarmArmed = true
        schedule3MinuteLockCountdown()
        setInteractive(true)
        cancelPendingLock()
        appendLog(
            "\u2705 " + reason +
                "\u9501\u8f66\u65e0\u9700\u91cd\u590d\u6267\u884c\uff1a\u56db\u95e8\u9501\u5f53\u524d\u5df2\u662f\u5df2\u9501\u72b6\u6001",
            false
        )
    }

    fun scheduleLockRecheck(reason: String) {
        // Rechecks only when nothing is connected, no key is held, background monitoring runs and
        // the foreground does not own Bluetooth.
        if (!connecting && !hasKey() && backgroundMonitoring && !foregroundBusy) {
            if (prefs.getBoolean("auto_lock", false) && autoLockArmed) {
                appendLog(
                    "\ud83d\udd01 \u94a5\u5319\u65ad\u5f00\u9501\u8f66\u6682\u672a\u6267\u884c\uff1a" + reason +
                        "\uff0c10\u79d2\u540e\u590d\u67e5",
                    false
                )
                // Removing the earlier runnable keeps at most one recheck queued. Repeated calls
                // push the recheck back to 10 s after the latest one.
                val previous = pendingLockRunnable
                if (previous != null) {
                    mainHandler.removeCallbacks(previous)
                }
                val recheck = ServiceTask(this, 13)
                pendingLockRunnable = recheck
                mainHandler.postDelayed(recheck, 10000L)
            }
        }
    }

    fun stopProximityListening() {
        val runnable = proximityRunnable
        if (runnable != null) {
            mainHandler.removeCallbacks(runnable)
        }
        proximityRunnable = null
        proximityNear = null
        proximityChangedAt = 0L
        // The runnable and proximity state are always reset. Unregistering and clearing inPocket
        // happen only when a listener was actually registered.
        if (!pocketCompensating) {
            return
        }
        try {
            sensorManager?.unregisterListener(proximityListener)
        } catch (e: Exception) {
        }
        pocketCompensating = false
        inPocket = false
    }

    fun onCommandFinished(command: String, success: Boolean) {
        val runnable: Runnable
        // Off the main looper this method reposts itself as CommandEndTask. On the main looper it
        // either posts the pending command's result or returns without posting anything.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            runnable = CommandEndTask(this, command, success)
        } else {
            commandRunning = false
            if (command == "unlock") {
                extendKeepAlive(20000L)
            }
            if (!commandPending) {
                return
            }
            commandPending = false
            // Pending fields are copied before clearPendingCommand() wipes them, so
            // CommandResultTask still receives the values.
            val type = pendingCommandType
            val code = pendingCommandCode
            val param = pendingCommandParam
            val source = pendingCommandSource
            val retries = pendingCommandRetries
            val startedAt = pendingCommandAt
            clearPendingCommand()
            runnable = CommandResultTask(this, command, success, type, code, param, source, retries, startedAt)
        }
        mainHandler.post(runnable)
    }

    fun lockWithDelayCheck(reason: String) {
        val rssi = lastRssi
        val lockThreshold = prefs.getInt("lock_threshold", -80)
        // A null RSSI never triggers this. With the default threshold of -80, a reading of -85
        // logs and hands off to handleRssiDrop with a 10 s delay, while -70 does nothing.
        if (rssi != null && rssi <= lockThreshold) {
            appendLog(
                "\ud83d\udd01 \u540e\u53f0\u9501\u8f66\u6682\u672a\u6267\u884c\uff1a" + reason +
                    "\uff0c10\u79d2\u540e\u590d\u67e5",
                false
            )
            handleRssiDrop(rssi, lockThreshold, prefs.getBoolean("auto_lock", false), 10000L)
        }
    }

    fun updateDoorOpenMonitor() {
        if (isDoorMonitorEnabled()) {
            // Starts only once per enable. driverDoorOpen goes back to null (unknown) and the
            // first poll runs 2 s later.
            if (doorMonitorTask == null) {
                val task = VehiclePollTask(this, 2)
                doorMonitorTask = task
                driverDoorOpen = null
                doorOpenHandled = false
                doorMonitorStartedAt = System.currentTimeMillis()
                appendLog(
                    "\ud83d\udeaa \u4e3b\u9a7e\u95e8\u5f00\u4e0a\u7535\u76d1\u6d4b\u5df2\u542f\u7528\uff1a\u94a5\u5319\u8fd1\u573a\u65f6\u8bfb\u53d6\u8f66\u51b5\uff0c\u68c0\u6d4b\u5de6\u524d\u95e8\u6253\u5f00",
                    false
                )
                mainHandler.postDelayed(task, 2000L)
            }
        } else {
            // The argument is true only when neither insideVehicle nor doorOpenDetected is set.
            stopDoorOpenMonitor(!(insideVehicle || doorOpenDetected))
        }
    }

    fun stopPreheatScan() {
        if (!bluetoothPreheat) {
            return
        }
        val timeoutTask = preheatTimeoutTask
        if (timeoutTask != null) {
            mainHandler.removeCallbacks(timeoutTask)
        }
        preheatTimeoutTask = null
        try {
            bluetoothAdapter?.bluetoothLeScanner?.stopScan(scanCallback)
        } catch (e: Exception) {
        }
        // Cleared before the connect checks, so a second call returns early instead of queuing a
        // second connect.
        bluetoothPreheat = false
        val address = keyAddress ?: ""
        val device = preheatDevice
        // A blank address, no captured device, or any failed gate below falls through to
        // onPreheatSkipped().
        if (!address.isBlank() && device != null && backgroundMonitoring && !foregroundBusy && !connecting &&
            isConnectAllowed() && hasBluetoothPermissions()
        ) {
            val adapter = bluetoothAdapter
            if (adapter != null && adapter.isEnabled) {
                val advertCount = preheatAdvertCount
                appendLog(
                    if (advertCount <= 0)
                        "\ud83d\udd25 \u94a5\u5319\u8fde\u63a5\u9884\u70ed\u672a\u6536\u5230\u540e\u7eed\u5e7f\u64ad\uff0c\u4f46\u7cfb\u7edf\u5df2\u53d1\u73b0\u76ee\u6807\uff1b\u4f7f\u7528\u9996\u6b21\u7ed3\u679c\u7ee7\u7eed\u53d1\u8d77 GATT\uff0cRSSI=" +
                            formatRssi(preheatBestRssi)
                    else
                        "\ud83d\udd25 \u94a5\u5319\u8fde\u63a5\u9884\u70ed\u5b8c\u6210\uff1a\u65b0\u5e7f\u64ad=" + advertCount +
                            "\u6761\uff0c\u6700\u4f73 RSSI=" + formatRssi(preheatBestRssi) + "\uff0cconnectable=" +
                            describeBoolean(preheatConnectable) + "\uff0c1000ms \u540e\u53d1\u8d77\u51b7\u6001 GATT",
                    false
                )
                val label = if (advertCount > 0) "\u76ee\u6807\u65b0\u5e7f\u64ad\u9884\u70ed\u540e\u51b7\u6001\u8fde\u63a5"
                else "\u7cfb\u7edf\u9996\u6b21\u53d1\u73b0\u540e\u51b7\u6001\u8fde\u63a5"
                val connectTask = PreheatConnectTask(this, device, address, label, 0)
                // While this runnable is stored, startPocketCompensation treats the key as active.
                pendingConnectRunnable = connectTask
                mainHandler.postDelayed(connectTask, 1000L)
                return
            }
        }
        onPreheatSkipped()
    }

    fun startPocketCompensation() {
        val now = System.currentTimeMillis()
        // Only active while a key connection is under way or a key was found within the last minute
        val keyActive = if (!connecting && !gattConnecting && scheduledCommand == null && !bluetoothPreheat &&
            pendingConnectRunnable == null
        ) {
            val foundAt = keyFoundTime
            // Example: keyFoundTime 0 gives false, a key found 45 s ago gives true, and one found
            // 61 s ago gives false.
            !(foundAt <= 0L || now - foundAt > 60000L)
        } else {
            true
        }
        if (backgroundMonitoring && !foregroundBusy && !insideVehicle && keyActive) {
            if (prefs.getBoolean("pocket_compensation", false)) {
                if (pocketCompensating) {
                    return
                }
                val manager = sensorManager ?: return
                val sensor = proximitySensor
                if (sensor == null) {
                    // pocketWarningShown limits each failure warning to one log line while it
                    // stays true.
                    if (!pocketWarningShown) {
                        pocketWarningShown = true
                        appendLog(
                            "\u26a0\ufe0f \u53e3\u888b\u8865\u507f\u672a\u542f\u7528\uff1a\u672a\u53d1\u73b0\u8fd1\u8ddd\u79bb\u4f20\u611f\u5668\uff0c\u65e0\u6cd5\u53ef\u9760\u5224\u65ad\u624b\u673a\u662f\u5426\u5728\u53e3\u888b\u91cc",
                            true
                        )
                    }
                    return
                }
                // Rate 3 is SensorManager.SENSOR_DELAY_NORMAL, and events arrive on mainHandler.
                // The flag stores the result, so stopProximityListening only unregisters after a
                // successful registration.
                val registered = manager.registerListener(proximityListener, sensor, 3, mainHandler)
                pocketCompensating = registered
                if (!registered) {
                    if (!pocketWarningShown) {
                        pocketWarningShown = true
                        appendLog(
                            "\u26a0\ufe0f \u53e3\u888b\u8865\u507f\u672a\u542f\u7528\uff1a\u8fd1\u8ddd\u79bb\u4f20\u611f\u5668\u6ce8\u518c\u5931\u8d25",
                            true
                        )
                    }
                    return
                }
                val vendor = sensor.vendor ?: ""
                val name = sensor.name
                appendLog(
                    "\ud83d\udcf1 \u63a5\u8fd1\u4f20\u611f\u5668\u5df2\u6ce8\u518c: name=" + (name ?: "") +
                        " vendor=" + vendor + " maxRange=" + sensor.maximumRange +
                        " resolution=" + sensor.resolution + " power=" + sensor.power + "mA",
                    false
                )
                appendLog(
                    "\ud83d\udc56 \u53e3\u888b\u8865\u507f\u4f20\u611f\u5668\u5df2\u542f\u7528\uff1a\u8fd1\u8ddd\u79bb\uff0c\u547d\u4e2d\u65f6\u4ec5\u89e3\u9501\u5224\u5b9a\u8865\u507f +10dB",
                    false
                )
                return
            }
        }
        stopProximityListening()
    }

    fun turnOffAcAfterLock(callback: LockCallback) {
        val finishHolder = ResultHolder()
        val finishAction = LockFinishAction(finishHolder, 1, callback)
        // Every exit path calls finishAction.finish(), so the callback always gets a completion,
        // even when no power-off is sent.
        if (!shouldLockPowerOff()) {
            finishAction.finish()
            return
        }
        val session = authSession
        if (session == null) {
            finishAction.finish()
            handleMissingSession()
            return
        }
        appendLog(
            "\u26a1 \u81ea\u52a8\u9501\u8f66\u6210\u529f\uff0c\u9501\u8f66\u4e0b\u7535\u590d\u7528\u8ba4\u8bc1\u4f1a\u8bdd\u79d2\u53d1\uff1a\u5173\u7a7a\u8c03\uff089009\uff09",
            false
        )
        val timeoutHolder = ResultHolder()
        val timeoutTask = TimeoutTask(timeoutHolder, this, finishAction, 1)
        // The 8 s timeout is posted before the command. AuthCallback shares timeoutHolder with it,
        // so only one of the two outcomes should finish.
        mainHandler.postDelayed(timeoutTask, 8000L)
        val commandCallback = AuthCallback(this, timeoutHolder, timeoutTask, finishAction, 0)
        // The command runs on the session's own handler, not mainHandler.
        session.handler.post(GattCommandTask(session, commandCallback, true, 9009))
    }

    fun flushGattFailureSummary(reason: String) {
        val summaryTask = gattFailureSummaryTask
        if (summaryTask != null) {
            mainHandler.removeCallbacks(summaryTask)
        }
        gattFailureSummaryTask = null
        // The values are captured and reset before the count check, so a single failure is dropped
        // without a summary and the next window starts from zero.
        val failureCount = gattFailureCount
        val failureSince = gattFailureSince
        val lastReason = gattFailureReason
        gattFailureCount = 0
        gattFailureSince = 0L
        gattFailureReason = ""
        if (failureCount <= 1) {
            return
        }
        // With no start time recorded, the window is reported as 300000 ms (5 minutes).
        appendLog(
            "\ud83d\udcca GATT \u8fde\u63a5\u5931\u8d25\u6c47\u603b\uff1a\u8fc7\u53bb" +
                (if (failureSince > 0L) formatDuration(System.currentTimeMillis() - failureSince)
                else formatDuration(300000L)) +
                "\u5171 " + failureCount + " \u6b21\uff0c\u6700\u8fd1\u539f\u56e0=" + lastReason +
                "\uff08" + reason + "\uff09",
            false
        )
    }

    var gattFailureSince = 0L

    fun cloudPowerOffLock(reason: String) {
        if (!shouldLockPowerOff()) {
            return
        }
        if (!hasValidatedInternet()) {
            appendLog(
                "\u26a0\ufe0f \u9501\u8f66\u4e0b\u7535\u672a\u5b8c\u6210\uff1a" + reason +
                    "\uff0c\u4e14\u5f53\u524d\u65e0\u7f51\u7edc\u65e0\u6cd5\u8d70\u4e91\u7aef\u5173\u7a7a\u8c03",
                true
            )
            return
        }
        // A missing pin becomes an empty string after trimming. The server URL loses trailing
        // slashes and is only required outside direct account mode.
        val trimmedPin = prefs.getString("pin", null)?.trim() ?: ""
        val directAccountMode = isDirectAccountMode()
        val serverUrl = prefs.getString("server_url", null)?.trimEnd('/') ?: ""
        if (!directAccountMode && serverUrl.isBlank()) {
            appendLog(
                "\u26a0\ufe0f \u9501\u8f66\u4e0b\u7535\u5df2\u8df3\u8fc7\uff1a" + reason +
                    "\uff0c\u4e14\u670d\u52a1\u5668\u5730\u5740\u4e3a\u7a7a",
                true
            )
            return
        }
        appendLog("\u26a1 \u9501\u8f66\u4e0b\u7535\u8d70\u4e91\u7aef\u5173\u7a7a\u8c03\uff08" + reason + "\uff09", false)
        // The cloud request runs on a new thread, away from the main looper.
        Thread(CloudLockTask(this, serverUrl, trimmedPin, directAccountMode)).start()
    }

    fun flushLogs() {
        // The list is snapshotted, and an empty buffer only clears the flush handle.
        val snapshot = logEntries.toList()
        if (snapshot.isEmpty()) {
            logFlushRunnable = null
            return
        }
        val pending = logFlushRunnable
        if (pending != null) {
            mainHandler.removeCallbacks(pending)
        }
        logFlushRunnable = null
        logEntries.clear()
        try {
            val logsDir = File(filesDir, "logs")
            if (!logsDir.exists()) {
                logsDir.mkdirs()
            }
            // Entries are grouped by day. Each day writes one .log file under filesDir/logs and
            // exports the same text as a .txt file.
            for ((day, entries) in snapshot.groupBy { it.day }) {
                val text = entries.joinToString("") { it.line }
                File(logsDir, "ls-\u84dd\u7259\u65e5\u5fd7-" + day + ".log").writeText(text, Charsets.UTF_8)
                exportLogFile("ls-\u84dd\u7259\u65e5\u5fd7-" + day + ".txt", text)
            }
        } catch (e: Exception) {
            e.message
        }
    }

}
