package com.fenvevia.ocean

import android.app.PendingIntent
import android.app.Service
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.content.Intent
import android.content.SharedPreferences
import android.hardware.Sensor
import android.hardware.SensorManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import java.net.HttpURLConnection
import java.net.URL
import java.util.LinkedHashSet
import org.json.JSONObject
import unnamed.BleScanCallback
import unnamed.DirectStatusClient
import unnamed.GattCallback
import unnamed.KeeperController
import unnamed.KeeperMonitor
import unnamed.KeeperRunnable
import unnamed.PreheatConnectTask
import unnamed.RecordStore
import unnamed.ScanPendingIntents
import unnamed.ScreenOffReceiver

class BleKeeperService : Service() {

    companion object {
        /**
         * Volatile because these are read across threads outside stateLock.
         */
        @Volatile
        var lastKeyAddress: String? = null

        @Volatile
        var lastKeyRssi: Int? = null

        val vehiclePowerFields: List<String> = listOf("powerGear", "Dydw")
    }

    val mainHandler = Handler(Looper.getMainLooper())
    @Volatile var active = false
    @Volatile var keyInRange = false
    var bestRssi = -127
    var lockVerifying = false
    var autoLockPending = false
    lateinit var prefs: android.content.SharedPreferences
    val logger = RecordStore()
    var wakeLock: android.os.PowerManager.WakeLock? = null
    var batchPollingTask: Runnable? = null
    var acOnPending = false
    var bluetoothAdapter: BluetoothAdapter? = null
    val stateLock = Any()
    var acOnSent = false
    var gatt: BluetoothGatt? = null
    var doorOpenDetected: Boolean? = null
    var alertUri: Uri? = null
    var deviceLabel: String? = null
    var autoLockEnabled: Boolean = true
    var currentBatteryPct: Int? = null
    var bluetoothReady = false
    @Volatile var networkAvailable = false
    var scanTargetMac: String = ""
    var sleepModeActivatedByForeground = false
    var backgroundMonitoring = false
    var scanRefreshTask: Runnable? = null
    var retryCount = 0
    var keyConnected = false
    var unlockPostVerifyTask: Runnable? = null
    var screenOffReceiver: ScreenOffReceiver? = null
    var keyLastSeenAt = 0L
    var lastBackgroundReconnectValue = 0L
    var keyLostSince = 0L
    var lastEnqueueTime = 0L
    var lastRssi: Int? = null
    var effectiveRssi: Int? = null
    var blockReason: String? = null
    var keySource: String? = null
    var pollTask: Runnable? = null
    var lastAuthTime = 0L
    var lockedState: Boolean? = null
    var scanCallback: BleScanCallback? = null
    var lastPowerState: Boolean? = null
    var foregroundBusy = false
    var gattCallback: GattCallback? = null
    var lastConnectAttemptAt = 0L
    var scanStartedAt = 0L
    var nearFieldActive = false
    var lastScanResultAt = 0L
    var targetScanCallback: BleScanCallback? = null
    var scanStopTask: KeeperRunnable? = null
    var scanRestartTask: KeeperRunnable? = null
    var lastFarFieldAt = 0L
    var alarmArmed = false
    var lastCallbackTime = 0L
    var bleLockPending = false
    var scanIntent: PendingIntent? = null
    var farFieldAlarmIntent: PendingIntent? = null
    var wakeLockHeld = false
    var keeperMonitor: KeeperMonitor? = null
    var sensorManager: SensorManager? = null
    var lastEventAt = 0L
    var connecting = false
    var sensor: Sensor? = null
    var scanActive = false
    var lastActivityTime = 0L
    var directConnecting = false
    var passiveMode = false
    var lastError: String? = null
    var connectTimeoutTask: KeeperRunnable? = null
    var lastStatusText: String? = null
    var lastStatusAt = 0L
    @Volatile var stopping = false
    var connectTask: PreheatConnectTask? = null
    var notificationShown = false
    var lastScanSource: String? = null
    var lastAction: String = ""
    var attemptCount = 0
    var batchCount = 0
    var sensorRegistered = false
    var gattAttemptActive = false
    var pendingScanIntent: PendingIntent? = null
    var alarmPending = false
    var scanTimeoutTask: KeeperRunnable? = null
    val seenAddresses = LinkedHashSet<String>()
    val keeperController = KeeperController()

    fun refreshKeeper(reason: String) {
        // Gates run in a fixed order and each stops at the first failure. Licence expiry and a
        // disabled setting stop the service; the later gates keep it in the foreground with a
        // waiting notification.
        if (!isKeeperEnabled()) {
            stopSystemScan("授权不可用", true)
            stopAllMonitoring()
            cancelPendingLock()
            appendLog("⚠️ 后台直连已停止：授权或体验期已过期 ($reason)", true)
            stopSelf()
            return
        }
        val autoStart = prefs.getBoolean("background_enabled", true)
        if (!autoStart) {
            stopSystemScan("后台常驻监测已关闭", true)
            stopAllMonitoring()
            resetScanState()
            cancelUnlockScan()
            finishUnfilteredScan(false)
            appendLog("⏹️ 后台蓝牙监测已关闭 ($reason)", false)
            stopForeground(true)
            stopSelf()
            return
        }
        val foregroundUsingBle = foregroundBusy
        if (foregroundUsingBle) {
            stopSystemScan("前台正在接管蓝牙", true)
            stopAllMonitoring()
            cancelPendingLock()
            appendLog("⏸️ 后台直连保持暂停：前台正在使用蓝牙 ($reason)", false)
            startForegroundNotification("前台蓝牙操作中，后台监测暂停")
            return
        }
        val configWarning = getConfigWarning()
        if (configWarning != null) {
            stopSystemScan("配置不完整", true)
            stopAllMonitoring()
            cancelPendingLock()
            appendLog("⚠️ 后台直连未启动：$configWarning ($reason)", false)
            startForegroundNotification("等待蓝牙配置同步或补全")
            return
        }
        if (!hasBluetoothPermissions()) {
            stopSystemScan("缺少蓝牙权限", true)
            stopAllMonitoring()
            cancelPendingLock()
            appendLog("⚠️ 后台直连未启动：缺少蓝牙权限 ($reason)", false)
            startForegroundNotification("等待蓝牙权限")
            return
        }
        val adapter = bluetoothAdapter
        // Unlike the gates above, Bluetooth off does not call stopSystemScan; it only clears
        // direct-connect state and the last error.
        if (adapter == null || !adapter.isEnabled) {
            directConnecting = false
            lastError = null
            stopAllMonitoring()
            cancelPendingLock()
            appendLog("⚠️ 后台直连未启动：手机蓝牙未开启 ($reason)", false)
            startForegroundNotification("等待手机蓝牙开启")
            return
        }
        // Drops stored mode keys so only active direct connect is used, matching the mode label
        // logged below.
        prefs.edit()
            .remove("connect_mode")
            .remove("sleep_mode_passive_gatt_pending_at")
            .apply()
        stopAllMonitoring()
        val modeLabel = "主动直连，间隔 ${getConnectIntervalMs() / 1000} 秒，超时 ${getActiveConnectTimeoutMs() / 1000} 秒"
        appendLog("🔄 后台监测已就绪：仅直连保存的钥匙 MAC，方式=$modeLabel ($reason)", false)
        startForegroundNotification(getDirectConnectStatus())
        registerTargetScan("$reason，后台无感发现", false)

        // 启动后台直连钥匙位置监听
        if (isStatusEmpty() && hasBluetoothPermissions() &&
            bluetoothAdapter?.isEnabled == true
        ) {
            val autoConnectKeyMac = prefs.getString("device_address", null)?.trim().orEmpty()
            if (autoConnectKeyMac.isNotBlank()) {
                cancelFarFieldStandby(reason, false)
                backgroundMonitoring = true
                retryCount = 0
                logger.clear()
                startPocketCompensation()
                startDoorOpenDetection()
                startBackgroundReconnect()
                // Avoids opening a second GATT client while one exists or is still connecting.
                if (gatt == null && !connecting) {
                    connectToKeyDirect(autoConnectKeyMac, reason)
                }
            }
        }
    }

    fun sendLockCommand(command: String) {
        // Only "unlock" and "lock" are sent. Direct account mode, no validated internet or a blank
        // server URL skip silently.
        if (command != "unlock" && command != "lock") return
        if (isDirectAccountMode()) return
        if (!hasValidatedInternet()) return
        // Trailing slashes are trimmed so the path appended later has no double slash.
        val baseUrl = prefs.getString("server_url", null)?.trimEnd('/')
        if (baseUrl.isNullOrBlank()) return
        val pin = prefs.getString("pin", null).orEmpty()
        // Network I/O runs on its own thread, since the main thread must not block on HTTP.
        Thread(PreheatConnectTask(baseUrl, pin, command, this)).start()
    }

    fun stopLeScan() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // When no scan intent was kept, one is built with empty target and zero time for the
            // stop call. Stop errors are ignored.
            val intent = scanIntent ?: ScanPendingIntents.buildScanIntent(this, "", 0L)
            try {
                bluetoothAdapter?.bluetoothLeScanner?.stopScan(intent)
            } catch (_: Exception) {
            }
        }
        // Cleared on every API level, even when no stopScan call was made.
        bleLockPending = false
    }

    fun buildFarFieldAlarmIntent(): PendingIntent {
        val intent = Intent(this, BleKeeperService::class.java).apply {
            action = "com.fenvevia.ocean.BLE_KEEPER_FAR_FIELD_FALLBACK_ALARM"
        }
        // From Android O, background apps cannot start services directly, so the alarm must start
        // a foreground service.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            PendingIntent.getForegroundService(
                this,
                1007,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
        } else {
            PendingIntent.getService(
                this,
                1007,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
        }
    }

    fun resetState() {
        // Turns auto-lock off, not back to its initial true.
        autoLockEnabled = false
        lastAction = ""
        lastAuthTime = 0L
        attemptCount = 0
        batchCount = 0
        sensorRegistered = false
        gattAttemptActive = false
        pendingScanIntent = null
        alarmPending = false
        scanTimeoutTask = null
        seenAddresses.clear()
    }

    fun cancelPeriodicTask() {
        // Callbacks are removed before the reference is dropped, so no pending timeout is left
        // unreachable.
        connectTimeoutTask?.let { mainHandler.removeCallbacks(it) }
        connectTimeoutTask = null
        deviceLabel = null
    }

    fun fetchVehicleInfo(resultPrefix: String?): JSONObject? {
        return try {
            val result = DirectStatusClient(this).queryStatus()
            // A reply without ok=true counts as failure; errors are logged only when a prefix is
            // given.
            if (!result.optBoolean("ok", false)) {
                if (resultPrefix != null) {
                    appendLog("⚠️ ${resultPrefix}失败: ${result.optString("error", "直连车况返回失败")}", true)
                }
                null
            } else {
                result.optJSONObject("vehicleInfo")
            }
        } catch (e: Exception) {
            if (resultPrefix != null) {
                appendLog("⚠️ ${resultPrefix}失败: ${e.message}", true)
            }
            null
        }
    }

    fun restoreStandbyTarget(reason: String, resetAttempts: Boolean) {
        // Does nothing unless resetAttempts is true.
        if (!resetAttempts) return
        val restored = registerTargetScan("$reason，恢复常驻目标扫描", true)
        if (restored) {
            appendLog("▶️ $reason：常驻目标 MAC PendingIntent 已恢复", false)
        } else {
            appendLog("⚠️ $reason：常驻目标 MAC PendingIntent 暂未恢复，将由保活自检重建", true)
        }
    }

    fun handleDoorOpen() {
        if (stopping) {
            logDriverDoorWarning("检测到主驾门打开，但已有远控指令执行中，下一轮继续确认")
            return
        }
        val now = System.currentTimeMillis()
        val elapsed = now - lastCallbackTime
        // 10-minute cooldown between power-on commands. A negative elapsed value (clock moved
        // back) counts as expired. Example: elapsed 420_000 ms gives about 180 s remaining.
        if (elapsed < 600_000L && elapsed >= 0L) {
            // Marked as detected even while cooling down, so the door state stays current.
            doorOpenDetected = true
            appendLog("ℹ️ 主驾门开上电已跳过：仍在冷却中，约 ${(600_000L - elapsed) / 1000} 秒后可再次触发", false)
            return
        }
        doorOpenDetected = true
        // A new door-open cycle starts: clear the power-on flags
        acOnSent = false
        acOnPending = false
        lastCallbackTime = now
        appendLog("🚪 检测到主驾门打开，自动发送上电命令", false)
        dispatchCommand("ac-on", "主驾门由关闭变为打开", 1)
    }

    fun fetchVehicleStatus(): JSONObject? {
        return if (isDirectAccountMode()) {
            fetchVehicleInfo(null)
        } else {
            val baseUrl = prefs.getString("server_url", null)?.trimEnd('/')
            // A null URL returns null; in direct account mode the query is made without logging.
            if (baseUrl == null) {
                null
            } else {
                val pin = prefs.getString("pin", null).orEmpty()
                fetchStatusData(baseUrl, pin, null)
            }
        }
    }

    fun restoreKeySeenCache(logIfApplied: Boolean) {
        val expectedAddress = prefs.getString("device_address", null)?.trim().orEmpty()
        if (expectedAddress.isBlank()) return
        val cachedAddress = prefs.getString("last_key_seen_address", null)?.trim().orEmpty()
        if (!cachedAddress.equals(expectedAddress, ignoreCase = true)) return
        val seenAt = prefs.getLong("last_key_seen_at", 0L)
        val age = System.currentTimeMillis() - seenAt
        // Cache counts only when the address matches ignoring case, seenAt is set, and the age is
        // 0 to 1_800_000 ms (30 minutes).
        if (seenAt <= 0L || age < 0L || age > 1_800_000L) return
        if (!prefs.contains("last_key_seen_rssi")) return
        val rssi = prefs.getInt("last_key_seen_rssi", Int.MIN_VALUE)
        // Int.MIN_VALUE is the "no value" default, so it is rejected like a missing key.
        if (rssi == Int.MIN_VALUE) return
        val effective = if (prefs.contains("last_key_seen_effective_rssi")) {
            // Effective RSSI falls back to the raw RSSI when it was never stored.
            prefs.getInt("last_key_seen_effective_rssi", rssi)
        } else {
            rssi
        }

        // Both times start at the cached sighting, so loss timing counts from that moment, not
        // from restore.
        keyLostSince = seenAt
        keyLastSeenAt = seenAt
        lastRssi = rssi
        effectiveRssi = effective
        blockReason = prefs.getString("last_key_seen_pocket_reason", null)?.takeIf { it.isNotBlank() }
        keySource = prefs.getString("last_key_seen_source", null)?.takeIf { it.isNotBlank() }
        lastKeyAddress = expectedAddress
        lastKeyRssi = rssi
        if (logIfApplied) {
            appendLog("♻️ 已恢复钥匙近场缓存：${describeRecentRssi(1_800_000L) ?: ""}", false)
        }
    }

    fun tryDirectConnect(minIntervalMs: Long, reason: String, fastReason: Boolean): Boolean {
        // Cheap flag checks come before the Bluetooth and network-state checks; any failure
        // returns false without side effects.
        if (!alarmArmed) return false
        if (!backgroundMonitoring || keyConnected || foregroundBusy || !isStatusEmpty()) return false
        if (!hasBluetoothPermissions() || bluetoothAdapter?.isEnabled != true || bluetoothReady || connectTask != null) return false
        val now = System.currentTimeMillis()
        // Throttle: at most one attempt per minIntervalMs, measured from the last successful
        // start.
        if ((now - lastActivityTime) < minIntervalMs) return false
        val keyAddr = prefs.getString("device_address", null)?.trim().orEmpty()
        if (keyAddr.isBlank()) return false

        val device = try {
            val adapter = bluetoothAdapter ?: return false
            adapter.getRemoteDevice(keyAddr)
        } catch (_: IllegalArgumentException) {
            return false
        }

        lastActivityTime = now
        cancelFarFieldStandby(reason, false)
        retryCount = 0
        registerTargetScan("$reason，即时探测", false)
        appendLog("🚶 $reason：立即主动直连钥匙，恢复 ${getConnectIntervalMs() / 1000} 秒间隔探测（连续 5 次未命中回到远场待命）", false)
        // Any existing client is released first so the new connect does not run alongside it.
        if (gatt != null || connecting) releaseGatt()
        startBackgroundReconnect()
        connectDirect(device, keyAddr, now, getActiveConnectTimeoutMs(), reason)
        if (fastReason) {
            // A short scan of 300 ms, only for fast triggers. If it fails to start, the GATT probe
            // already started continues and the method still returns true.
            if (!startShortScan(300L, "$reason 目标钥匙扫描", true, true)) {
                appendLog("ℹ️ $reason 目标钥匙扫描未启动，继续使用主动 GATT 探测", false)
            }
        }
        return true
    }

    fun fetchStatusData(baseUrl: String, pin: String, logPrefix: String?): JSONObject? {
        try {
            val connection = URL("$baseUrl/api/status-data").openConnection() as HttpURLConnection
            connection.requestMethod = "GET"
            connection.connectTimeout = 5000
            connection.readTimeout = 8000
            // The PIN header is sent only when a PIN is set.
            if (pin.isNotBlank()) {
                connection.setRequestProperty("X-Api-Pin", pin)
            }
            val responseCode = connection.responseCode
            // Non-2xx responses return null without a log line.
            if (responseCode !in 200..299) {
                connection.disconnect()
                return null
            }
            val body = connection.inputStream?.let { stream ->
                stream.bufferedReader(Charsets.UTF_8).use { it.readText() }
            }
            connection.disconnect()
            // An empty or null body makes JSONObject throw; the catch turns that into null, logged
            // only when a prefix is given. A missing vehicleInfo also yields null.
            return JSONObject(body ?: "").optJSONObject("vehicleInfo")
        } catch (e: Exception) {
            if (logPrefix != null) {
                appendLog("⚠️ ${logPrefix}失败: ${e.message}", true)
            }
        }
        return null
    }
}
