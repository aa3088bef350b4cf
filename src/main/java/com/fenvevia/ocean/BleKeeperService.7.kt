package com.fenvevia.ocean

import android.app.AlarmManager
import android.app.PendingIntent
import android.app.Service
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.SharedPreferences
import android.hardware.SensorManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.MediaStore
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import org.json.JSONObject
import unnamed.BleScanCallback
import unnamed.BleStateRecord
import unnamed.DirectStatusClient
import unnamed.DoorOpenTask
import unnamed.LockCommandTask
import unnamed.Notifier

/**
 * Foreground service that keeps watch over the BLE key link and drives automatic lock and unlock.
 * Its state fields are read and written on the main looper, apart from the two marked volatile.
 */
class BleKeeperService : Service() {
    companion object {
        val gearKeys = listOf("powerGear", "Dydw")
    }

    var vehicleLocked: Boolean? = null
    var autoLockRetryArmed: Boolean = false
    var notifier: Notifier? = null
    var lastScanAt: Long = 0L
    var lastKeyTime: Long = 0L
    var activeConnectStartTime: Long = 0L
    var restartAttempts: Int = 0
    var currentConnectTimeoutMs: Long = 0L
    var cachedLockedResult: Boolean? = null
    var lastCommandTime: Long = 0L
    var scanning: Boolean = false
    var autoLockOverride: Boolean = false
    var keyInRange: Boolean = false
    var scannerRestartAttempts: Int = 0
    var pendingLockAddress: String? = null
    var backgroundMonitoring: Boolean = false
    var pendingLockAt: Long = 0L
    var keyConnected: Boolean = false
    var disconnectStartTime: Long = 0L
    var manualScanActive: Boolean = false
    var lastPingTime: Long = 0L
    var autoLockRunnable: Runnable? = null
    var pollTask: Runnable? = null
    var farFieldActive: Boolean = false
    var isRunning: Boolean = false
    var alarmScheduled: Boolean = false
    var farFieldAlarmIntent: PendingIntent? = null
    var exactAlarmWarned: Boolean = false
    var lastCommand: String? = null
    var alertUri: Uri? = null
    lateinit var prefs: SharedPreferences
    var candidateCount: Int = 0
    var bluetoothAdapter: BluetoothAdapter? = null
    var candidateDropDepth: Int = 0
    var sensorManager: SensorManager? = null
    var uploadEnabled: Boolean = false
    var backgroundStartedAt: Long = 0L
    var gatt: BluetoothGatt? = null
    @Volatile
    var gattBusy: Boolean = false
    var restartIntent: PendingIntent? = null
    var autoUnlockArmed: Boolean = false
    var lastLinkEventTime: Long = 0L
    var autoLockArmed: Boolean = false
    var yunUnlockAttempted: Boolean = false
    var gattAddress: String? = null
    var serviceGuardRunnable: BleStateRecord? = null
    var directConnecting: Boolean = false
    var candidateWindowActive: Boolean = false
    var yunUnlockSuccessTime: Long = 0L
    var armed: Boolean = false
    var deviceName: String? = null
    var lastWakeHintTime: Long = 0L
    var scannerRestartRunnable: BleStateRecord? = null
    var foregroundBusy: Boolean = false
    var lastPassiveWakeMode: String? = null
    var directAliveRunnable: Runnable? = null
    var lastRssi: Int? = null
    var doorOpenTask: DoorOpenTask? = null
    var uploadPending: Boolean = false
    @Volatile
    var stopRequested: Boolean = false
    var lastWakeHintRssi: Int? = null
    val mainHandler = Handler(Looper.getMainLooper())
    val timeFormat: SimpleDateFormat
    val logLock: Any
    val pendingCommands: MutableMap<Any, Any>
    val seenAddresses: LinkedHashSet<String>
    var directTryCount: Int = 0
    val scanCallback: BleScanCallback

    fun hasValidatedInternet(): Boolean {
        return try {
            val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return false
            val network = cm.activeNetwork ?: return false
            val caps = cm.getNetworkCapabilities(network) ?: return false
            // Both capabilities are required: a network that claims internet but has not been
            // validated counts as offline.
            caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        } catch (e: Exception) {
            // Any exception while querying connectivity counts as no internet.
            false
        }
    }

    fun restoreBluetoothConnection(tag: String, viaPassiveWake: Boolean) {
        val now = System.currentTimeMillis()
        // 3 秒内的重复触发只记日志，不再重建。
        if (now - lastKeyTime < 3000L) {
            appendLog("ℹ️ 蓝牙恢复直连已在等待中，忽略重复触发 ($tag)", false)
            return
        }
        lastKeyTime = now
        // Cancelling the previous task keeps only one restore pending on the handler.
        pollTask?.let { mainHandler.removeCallbacks(it) }
        appendLog(
            if (viaPassiveWake) "🔎 睡眠省电蓝牙恢复后重建系统托管目标扫描，命中钥匙后主动直连"
            else "🔎 蓝牙恢复后重建系统托管目标扫描，并恢复主动直连",
            false
        )
        cancelPendingTasks()
        stopBackgroundMonitor()
        resetScanState()
        cancelUnlockScan()
        finishUnfilteredScan(false)
        stopLeScan()
        stopSystemScan("等待蓝牙栈稳定", true)
        armed = false
        releaseGatt()
        // 等蓝牙栈稳定 1.5 秒后再继续恢复流程。
        pollTask = LockCommandTask(this, tag, 0).also {
            mainHandler.postDelayed(it, 1500L)
        }
        startForegroundNotification("等待蓝牙恢复后台监测")
    }

    fun activeConnectTimeoutMs(): Long =
        prefs.getInt("active_connect_timeout_seconds", 5).coerceIn(4, 12) * 1000L

    /**
     * Shares the 15 second cache with isVehicleLockedLocal, so a state read by either path answers
     * both within that window.
     */
    fun isVehicleLockedRemote(apiUrl: String, pin: String): Boolean {
        val now = System.currentTimeMillis()
        // 15 秒内复用上次读取的锁态。
        cachedLockedResult?.let { cached ->
            if (now - lastCommandTime <= 15_000L) {
                return cached
            }
        }

        var result: Boolean? = null
        try {
            val url = URL("$apiUrl/api/status-data")
            val conn = url.openConnection() as HttpURLConnection
            conn.requestMethod = "GET"
            conn.connectTimeout = 5000
            conn.readTimeout = 8000
            // The PIN header is sent only when a non-blank PIN is configured.
            if (!pin.isBlank()) conn.setRequestProperty("X-Api-Pin", pin)

            if (conn.responseCode in 200..299) {
                val body = conn.inputStream?.bufferedReader()?.use { it.readText() }
                conn.disconnect()
                // A null body becomes an empty string, which JSONObject rejects; the exception is
                // caught below and the state stays unknown.
                result = parseLockState(JSONObject(body ?: ""))
            } else {
                conn.disconnect()
            }
        } catch (e: Exception) {
            appendLog("⚠️ 后台解锁前读取车辆锁态失败: ${e.message}", true)
        }

        // An unknown lock state returns false and is not cached, so the next call queries the
        // server again instead of reusing a failure.
        if (result == null) {
            appendLog("ℹ️ 后台解锁前未能确认车辆锁态，继续执行云端解锁", false)
            return false
        }

        cachedLockedResult = result
        lastCommandTime = now
        return result
    }

    fun scheduleFarFieldAlarm() {
        if (!farFieldActive || alarmScheduled) return
        val manager = getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return
        val intent = farFieldAlarmIntent ?: buildFarFieldAlarmIntent().also { farFieldAlarmIntent = it }
        // Elapsed realtime keeps counting through deep sleep, so the alarm fires 300000 ms (5
        // minutes) after scheduling even if the device slept.
        val triggerAt = SystemClock.elapsedRealtime() + 300000L
        try {
            // canScheduleExactAlarms exists only from API 31, so the SDK check must come first.
            // Without the permission the alarm still fires while idle, only less precisely.
            if (Build.VERSION.SDK_INT < 31 || manager.canScheduleExactAlarms()) {
                manager.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAt, intent)
            } else {
                manager.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAt, intent)
                // 缺少精确闹钟权限的提示只记一次。
                if (!exactAlarmWarned) {
                    exactAlarmWarned = true
                    appendLog(
                        "\u26a0\ufe0f \u672a\u6388\u4e88\u7cbe\u786e\u95f9\u949f\u6743\u9650\uff0c\u8fdc\u573a\u515c\u5e95\u5728\u6df1\u7761\u4e0b\u53ef\u80fd\u88ab\u7cfb\u7edf\u5ef6\u8fdf\uff1b\u8bf7\u5728\u7cfb\u7edf\u8bbe\u7f6e\u4e2d\u5141\u8bb8\u672c\u5e94\u7528\u4f7f\u7528\u95f9\u949f\u63d0\u9192",
                        false
                    )
                }
            }
            // Set only after the alarm call succeeds; if it throws, the flag stays false and the
            // next call tries again.
            alarmScheduled = true
        } catch (e: Exception) {
            e.message
        }
    }

    fun tryActiveConnect() {
        if (isPhoneKeyHeld()) return
        if (!hasBluetoothPermissions() || !isActiveProbeAllowed()) return
        val adapter = bluetoothAdapter
        // No probe while the key is in range, far field is active, the foreground is busy or a
        // door open task is running.
        if (adapter == null || !adapter.isEnabled || keyInRange || farFieldActive || foregroundBusy || doorOpenTask != null) {
            return
        }
        if (scanning && !manualScanActive) {
            appendLog("\ud83d\udd0c \u4e3b\u52a8\u76f4\u8fde\u5230\u70b9\uff0c\u505c\u6b62\u8f85\u52a9\u626b\u63cf\u5e76\u7ee7\u7eed\u76f4\u8fde", false)
            resetScanState()
        }
        val now = System.currentTimeMillis()
        val address = prefs.getString("device_address", null)?.trim() ?: ""
        if (address.isBlank()) return

        // 已连上目标钥匙：只续期检查并读一次 RSSI。
        if (gatt != null && !directConnecting && gattAddress.equals(address, ignoreCase = true)) {
            scheduleDelayedCheck(60000L)
            try {
                gatt?.readRemoteRssi()
            } catch (e: Exception) {
            }
            return
        }

        if (directConnecting && gattAddress.equals(address, ignoreCase = true)) {
            // A timeout stored for this attempt takes precedence; zero means none was recorded, so
            // the configured value is used. With a 5000 ms budget and a start 6 s ago, the attempt
            // is recorded as a GATT failure and torn down.
            val timeoutMs = currentConnectTimeoutMs.takeIf { it > 0L } ?: activeConnectTimeoutMs()
            val startedAt = activeConnectStartTime
            if (startedAt > 0L && now - startedAt > timeoutMs) {
                recordGattFailure("\u4e3b\u52a8\u76f4\u8fde\u8d85\u8fc7 ${timeoutMs / 1000} \u79d2\u672a\u8fde\u4e0a", false)
                val staleAddress = gattAddress ?: address
                releaseGatt()
                clearKeyConnection(staleAddress, "\u4e3b\u52a8\u76f4\u8fde\u8d85\u65f6\u672a\u6536\u5230\u65ad\u5f00\u56de\u8c03")
                handleDirectConnectFailure()
            } else {
                // 仍在本次直连预算内，继续等待回调。
                if (startedAt != 0L) return
                appendLog("\ud83d\udd01 \u56de\u6536\u9057\u7559\u7684 GATT \u8fde\u63a5\uff0c\u6062\u590d\u4e3b\u52a8\u76f4\u8fde", false)
                releaseGatt()
            }
        }

        resetAutoUnlockAfterLoss(now, "\u4e3b\u52a8\u76f4\u8fde\u6301\u7eed\u672a\u53d1\u73b0\u94a5\u5319", true)
        val currentAdapter = bluetoothAdapter ?: return
        val device: BluetoothDevice = try {
            // getRemoteDevice throws IllegalArgumentException for a malformed address; the probe
            // is then skipped without logging.
            currentAdapter.getRemoteDevice(address)
        } catch (e: IllegalArgumentException) {
            return
        }
        // Any existing connection is released first so only one GATT stays open.
        releaseGatt()
        connectDirect(device, address, now, activeConnectTimeoutMs(), "\u4e3b\u52a8\u63a2\u6d4b")
    }

    fun isVehicleLockedLocal(): Boolean {
        val now = System.currentTimeMillis()
        // 与云端读取共用 15 秒锁态缓存。
        cachedLockedResult?.let { cached ->
            if (now - lastCommandTime <= 15_000L) {
                return cached
            }
        }

        var result: Boolean? = null
        try {
            val status = DirectStatusClient(this).fetchStatus()
            if (status.optBoolean("ok", false)) {
                result = parseLockState(status)
            } else {
                appendLog("⚠️ 后台直连解锁前读取车辆锁态失败: " + status.optString("error", "直连车况返回失败"), true)
            }
        } catch (e: Exception) {
            appendLog("⚠️ 后台直连解锁前读取车辆锁态失败: ${e.message}", true)
        }

        if (result == null) {
            appendLog("ℹ️ 后台直连解锁前未能确认车辆锁态，继续执行直连解锁", false)
            return false
        }

        cachedLockedResult = result
        lastCommandTime = now
        return result
    }

    fun keepAutoLockArmed(reason: String) {
        // State below is changed only on the main thread; other threads repost this call as task
        // code 7 and return at once.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(LockCommandTask(this, reason, 7))
            return
        }
        autoLockRetryArmed = true
        // Any pending lock target is cleared so that a retry starts from the current state.
        pendingLockAddress = null
        pendingLockAt = 0L
        appendLog(
            "\u2139\ufe0f $reason\uff0c\u4fdd\u6301\u81ea\u52a8\u9501\u8f66\u5e03\u9632\uff0c\u5f31\u4fe1\u53f7\u7a33\u5b9a\u540e\u4f1a\u518d\u6b21\u5c1d\u8bd5",
            false
        )
        if (prefs.getBoolean("auto_lock", false) && autoLockRetryArmed) {
            if (!keyConnected && disconnectStartTime > 0L) {
                val elapsed = System.currentTimeMillis() - disconnectStartTime
                // 断连超过 30 秒不再排断连兜底锁车重试。
                if (elapsed > 30000L) {
                    appendLog(
                        "\ud83d\udcf4 \u65ad\u8fde\u5df2 ${formatDuration(elapsed)} \u672a\u80fd\u91cd\u8fde\u4e0a\u94a5\u5319\uff0c\u6682\u505c\u65ad\u8fde\u515c\u5e95\u9501\u8f66\u91cd\u8bd5\uff1b\u91cd\u65b0\u8fde\u4e0a\u94a5\u5319\u540e\u4f1a\u518d\u6392\u4e00\u8f6e",
                        true
                    )
                } else {
                    scheduleLockRecheck(reason)
                }
            } else {
                val threshold = prefs.getInt("lock_threshold", -80)
                val rssi = lastRssi
                // A lower or equal RSSI counts as weak; with the default threshold of -80, a
                // reading of -85 triggers the drop handler.
                if (rssi != null && rssi <= threshold) {
                    handleRssiDrop(rssi, threshold, true, 10000L)
                }
            }
        }
    }

    fun scheduleAutoLockCheck() {
        // Cancelling the previous check keeps only one fallback lock pending.
        autoLockRunnable?.let { mainHandler.removeCallbacks(it) }
        // 自动锁车关闭且未强制时不排断连兜底。
        if (!prefs.getBoolean("auto_lock", false) && !autoLockOverride) return

        val r = BleStateRecord(this, 1)
        autoLockRunnable = r
        var delay = getAbsenceLockMillis()
        // 断连前已是弱信号时把兜底锁车提前到 8 秒。
        if (delay > 8000L) {
            val rssi = lastRssi
            if (rssi != null && rssi <= prefs.getInt("lock_threshold", -80)) {
                appendLog(
                    "\ud83d\udeb6 \u65ad\u8fde\u524d\u5df2\u662f\u5f31\u4fe1\u53f7\uff08${rssi}dBm\uff09\uff1a\u65ad\u8fde\u515c\u5e95\u9501\u8f66\u63d0\u524d\u5230 8 \u79d2\u540e\u5c1d\u8bd5\uff0c\u8d81\u8f66\u8fd8\u591f\u5f97\u7740\u8d70\u84dd\u7259",
                    false
                )
                delay = 8000L
            }
        }
        mainHandler.postDelayed(r, delay)
    }

    fun writeLogFile(name: String, content: String) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // 同一文件名复用上次查到或新建的 Uri。
                val target = if (lastCommand == name) alertUri else null
                val logUri = target ?: run {
                    val projection = arrayOf(MediaStore.Downloads._ID)
                    // MediaStore stores RELATIVE_PATH with a trailing slash, so the query adds one
                    // while the insert below does not need it.
                    val selection = "${MediaStore.Downloads.DISPLAY_NAME}=? AND ${MediaStore.Downloads.RELATIVE_PATH}=?"
                    val args = arrayOf(name, Environment.DIRECTORY_DOWNLOADS + "/ls-logs" + "/")
                    var uri: Uri? = null
                    contentResolver.query(MediaStore.Downloads.EXTERNAL_CONTENT_URI, projection, selection, args, null)?.use {
                        if (it.moveToFirst()) {
                            uri = ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, it.getLong(0))
                        }
                    }
                    val found = uri ?: ContentValues().apply {
                        put(MediaStore.Downloads.DISPLAY_NAME, name)
                        put(MediaStore.Downloads.MIME_TYPE, "text/plain")
                        put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/ls-logs")
                    }.let { contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, it) }
                    lastCommand = name
                    alertUri = found
                    found
                }
                logUri?.let { uriResult ->
                    contentResolver.openOutputStream(uriResult, "wa")?.use { output ->
                        output.write(content.toByteArray(Charsets.UTF_8))
                    }
                }
            } else {
                val dir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "ls-logs")
                if (!dir.exists()) dir.mkdirs()
                File(dir, name).writeText(content, Charsets.UTF_8)
            }
        } catch (e: Exception) {
            // 写日志失败时忽略
            e.message
        }
    }

    fun resumeBackgroundWake() {
        // Nothing happens once the key is in range or background monitoring is off.
        if (backgroundMonitoring && !keyInRange) {
            // In far field mode the periodic alarm does the waking instead of a reconnect.
            if (farFieldActive) {
                scheduleFarFieldAlarm()
                return
            }
            startBackgroundReconnect()
        }
    }
}
