package com.fenvevia.ocean

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.content.Intent
import android.content.SharedPreferences
import android.hardware.SensorManager
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock

import com.fenvevia.ocean.btkey.model.WatchBlueToothKeyStatInfo
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.Locale
import unnamed.BackgroundDispatchers
import unnamed.BleAuthInfo
import unnamed.BleAuthSession
import unnamed.BleLocalChecker
import unnamed.BleStateRecord
import unnamed.ForegroundServiceIntents
import unnamed.GattCommandTask
import unnamed.JsonParser
import unnamed.KotlinChecks
import unnamed.LockCommandTask
import unnamed.LogEntry
import unnamed.MainDispatchers
import unnamed.NotificationCompatBuilder
import unnamed.ScopeJob

class BleKeeperService : Service() {
    lateinit var prefs: SharedPreferences
    var bluetoothAdapter: BluetoothAdapter? = null
    val mainHandler = Handler(Looper.getMainLooper())
    lateinit var timeFormat: SimpleDateFormat
    lateinit var timeFormat2: SimpleDateFormat
    val stateLock = Any()
    val logEntries = ArrayList<LogEntry>()
    var gatt: BluetoothGatt? = null

    @Volatile
    var networkAvailable = false
    var authDeadline = 0L
    var eventListener: GattCommandTask? = null
    var cachedKeyLabel: String? = null

    @Volatile
    var running = false

    @Volatile
    var scanning = false
    var scanTask: BleStateRecord? = null
    var bluetoothReady = false
    var deviceAddress2: String? = null
    var deviceLabel: String? = null
    var targetDevice: BluetoothDevice? = null
    var retryCount = 0
    var lastRssi: Int? = null
    var attemptCount = 0
    var btDisabledTime = 0L
    var btEnabled: Boolean? = null
    var keyLostSince = 0L
    var keyLostAt = 0L
    var lastLinkEventTime = 0L
    var lastAction: String? = null
    var disconnectStartTime = 0L
    var targetHadBond = false
    var commandQueue: LockCommandTask? = null
    var connectAttempted = false
    var lastKeyCheckTime = 0L
    var alarmArmed = false
    var alertUri: Uri? = null
    var logFlushRunnable: BleStateRecord? = null

    override fun onTaskRemoved(rootIntent: Intent?) {
        super.onTaskRemoved(rootIntent)
        appendLog("⚠️ App 最近任务被清理，已安排后台蓝牙服务自恢复", false)
        // A restart is only worth scheduling when the keeper is enabled and its configuration has
        // no warning; otherwise the service is left stopped after the task is swiped away.
        if (!isKeeperEnabled() || getConfigWarning() != null) return
        try {
            val restartIntent = Intent(this, BleKeeperService::class.java).apply {
                action = "com.fenvevia.ocean.BLE_KEEPER_REFRESH"
                putExtra("reason", "task removed restart")
            }
            // The alarm fires 5 seconds of elapsed realtime from now, waking the device and
            // allowed while idle, and sends the refresh action with a restart reason.
            val restartFlags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            val pending = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ForegroundServiceIntents.create(this, restartIntent, restartFlags)
            } else {
                PendingIntent.getService(this, 1003, restartIntent, restartFlags)
            }
            (getSystemService(ALARM_SERVICE) as? AlarmManager)?.setAndAllowWhileIdle(
                AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + 5_000L,
                pending
            )
        } catch (e: Exception) {
            e.message
        }
    }

    var connecting = false
    var retryCount2 = 0
    var connectTimeoutTask: BleStateRecord? = null
    var connectStartTime = 0L
    var bonded = false
    var authSession: BleAuthSession? = null
    var authCompleted = false
    var sensorManager: SensorManager? = null
    var proximityDetected = false
    var proximityDistance = 0f
    var lastErrorCode: Int? = null

    @Volatile
    var stopping = false
    var lastStatus: String? = null
    var keyConnected = false
    var backgroundMonitoring = false
    var foregroundBusy = false
    var autoLockEnabled: Boolean? = null
    var blockReason: String? = null
    var autoLockOverride = false
    var lastScanTime = 0L
    var lastActiveAt = 0L
    var scheduledAt = 0L
    var lastAbsenceCheck = 0L
    var autoLockArmed = false
    var autoLockRunnable: Runnable? = null
    var lastDoorEventTime = 0L
    var effectiveRssi: Int? = null
    var lastAttemptMs = 0L
    var connectRetry = 0

    companion object {
        @Volatile
        var backgroundActive = false

        @Volatile
        var lastKeyAddress: String? = null

        @Volatile
        var lastKeyRssi: Int? = null

        val powerStateKeys = listOf("powerGear", "Dydw")
    }

    fun hasKey(): Boolean {
        return authSession != null || authCompleted
    }

    fun isPhoneKeyHeld(): Boolean {
        if (!networkAvailable) return false
        val now = System.currentTimeMillis()
        // The hold lapses by itself once authDeadline passes. The flag is cleared here so later
        // calls return false without checking the time again.
        if (now > authDeadline) {
            networkAvailable = false
            appendLog("⌛ 本地蓝牙车控占用超时，已解除电台占用，恢复 keeper 测距", true)
            return false
        }
        return true
    }

    fun scheduleConnectTimeout(delay: Long?) {
        val runnable = connectTimeoutTask ?: return
        // Any earlier timeout is removed first, so at most one stays pending. Nothing is reposted
        // once the GATT link is gone. A null delay falls back to computeScanDelay().
        mainHandler.removeCallbacks(runnable)
        if (gatt == null) return
        mainHandler.postDelayed(runnable, delay ?: computeScanDelay())
    }

    fun getAbsenceLockMillis(): Long {
        val seconds = prefs.getInt("absence_lock_seconds", 60)
        // The pref is kept within 20–120 seconds; for example 10 gives 20_000 ms, 300 gives
        // 120_000 ms and the default 60 gives 60_000 ms.
        return seconds.coerceIn(20, 120) * 1000L
    }

    fun isBtKeyLocalAvailable(): Boolean {
        val now = System.currentTimeMillis()
        // The local feature check is cached for 60 seconds in autoLockEnabled and lastScanTime. A
        // check that throws counts as disabled and is cached as well.
        val localEnabled = autoLockEnabled?.takeIf { now - lastScanTime < 60_000L }
            ?: (try {
                BleLocalChecker(this).isFeatureEnabled("ble_local")
            } catch (_: Exception) {
                false
            }).also {
                autoLockEnabled = it
                lastScanTime = now
            }
        if (!localEnabled) return false
        // The local path also needs the experimental switch in btkey_prefs and stored auth
        // material.
        return getSharedPreferences("btkey_prefs", MODE_PRIVATE)
            .getBoolean("btkey_experimental", false) && hasLocalBleAuthMaterial()
    }

    fun hasLocalBleAuthMaterial(): Boolean {
        val currentAddress = prefs.getString("device_address", null)?.trim()
        // Without a bound device address there is nothing to authenticate against.
        if (currentAddress == null || currentAddress.isBlank()) return false
        return try {
            // The stored BLE key info is read as JSON from the control prefs
            val appContext = applicationContext
            appContext.getSharedPreferences("byd_control_prefs", MODE_PRIVATE)
            val controlPrefs = appContext.getSharedPreferences("byd_control_prefs", MODE_PRIVATE)
            val parser = JsonParser()
            JsonParser()
            JsonParser()
            val ioDispatcher = BackgroundDispatchers.dispatcher
            val mainDispatcher = MainDispatchers.dispatcher
            KotlinChecks.createScope(KotlinChecks.plusContext(mainDispatcher, ScopeJob(null)))
            val json = controlPrefs.getString("ble_info", null)
            val info = if (json != null) {
                // A malformed ble_info gives null rather than an exception, so bad JSON reports
                // "no material".
                runCatching { parser.parse(WatchBlueToothKeyStatInfo::class.java, json) }.getOrNull()
            } else {
                null
            }
            val authInfo = if (info != null) {
                BleAuthInfo(
                    info.authBluetoothProtocol,
                    info.authBluetoothProtocolState,
                    info.dk,
                    info.empowerBluetoothKeyNo
                )
            } else {
                null
            }
            // True only when ble_info was present and parsed.
            authInfo != null
        } catch (_: Exception) {
            false
        }
    }

    fun appendLog(message: String, force: Boolean) {
        val now = System.currentTimeMillis()
        // appendLog may run before prefs is assigned, and touching an unset lateinit would throw.
        if (::prefs.isInitialized && now - lastKeyCheckTime >= 60_000L) {
            saveServiceAliveAt(now)
            resetAutoUnlockAfterLoss(now, "服务持续运行未见钥匙", true)
        }
            try {
        synchronized(stateLock) {
            val now = Date()
            val timestamp = timeFormat2.format(now)
            logEntries.add(LogEntry(timeFormat.format(now), "[$timestamp] $message\n"))
            // Entries are buffered. A forced message or 40 queued entries flushes at once;
            // otherwise a single delayed flush is posted, and a non-null logFlushRunnable means
            // one is already pending.
            if (force || logEntries.size >= 40) {
                flushLogs()
            } else if (logFlushRunnable == null) {
                val runnable = BleStateRecord(this, 0)
                logFlushRunnable = runnable
                mainHandler.postDelayed(runnable, 5_000L)
            }
        }
            } catch (e: Exception) {
                e.message
            }
        try {
            sendBroadcast(Intent("com.fenvevia.ocean.BLE_KEEPER_LOG").apply {
                // Limited to this package so the log text stays inside the app.
                setPackage(packageName)
                putExtra("message", message)
            })
        } catch (e: Exception) { e.message }
    }

    fun shouldLockPowerOff(): Boolean {
        // lock_require_safe defaults to true, so power-off locking stays off until that pref is
        // explicitly cleared.
        return prefs.getBoolean("lock_power_off", false) && !prefs.getBoolean("lock_require_safe", true)
    }

    fun logDriverDoorWarning(detail: String) {
        val now = System.currentTimeMillis()
        // Warnings are limited to one per 60 seconds.
        if (now - lastAttemptMs < 60_000L) return
        lastAttemptMs = now
        appendLog("⚠️ 主驾门开上电监测：$detail", true)
    }

    fun onProximityEvent(distanceCm: Float, timestamp: Long) {
        lastActiveAt = timestamp
        val action = if (running) "口袋补偿已触发，仅解锁判定按口袋状态补偿 RSSI" else "口袋补偿未触发"
        appendLog("📱 接近传感器: ${if (running) "被遮挡" else "无遮挡"} (${String.format(Locale.US, "%.1f", distanceCm)}cm)，$action", false)
    }

    fun isDriverDoorPowerEnabled(): Boolean {
        return keyConnected && !foregroundBusy && !alarmArmed && !proximityDetected &&
            prefs.getBoolean("driver_door_power", false)
    }

    fun getLocationWarning(): String {
        val lm = getSystemService(LOCATION_SERVICE) as? LocationManager ?: return ""

        return try {
            val ready = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                lm.isLocationEnabled
            } else {
                lm.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                    lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
            }
            // An empty result means location is on, or its state could not be read.
            if (ready) "" else "；提示：系统定位关闭可能导致 BLE 扫描无回调"
        } catch (_: Exception) {
            ""
        }
    }

    fun broadcastKeeperState(address: String?, connected: Boolean) {
        backgroundActive = connected
        // The last address is kept across a disconnect; only the RSSI is cleared.
        lastKeyAddress = if (connected) address else lastKeyAddress
        if (!connected) lastKeyRssi = null
        try {
            val intent = Intent("com.fenvevia.ocean.BLE_KEEPER_STATE")
            intent.setPackage(packageName)
            intent.putExtra("keeper_connected", connected)
            intent.putExtra("keeper_address", address ?: "")
            if (connected) {
                // Int.MIN_VALUE marks an unknown RSSI for receivers.
                intent.putExtra("keeper_rssi", lastKeyRssi ?: Int.MIN_VALUE)
            }
            sendBroadcast(intent)
        } catch (e: Exception) { e.message }
    }

    fun resetAutoUnlockAfterLoss(now: Long, reason: String, force: Boolean) {
        if (!autoLockOverride) return
        // A forced reset is skipped while a link is monitored, connecting or open.
        if (force && (backgroundMonitoring || connecting || gatt != null)) return
        val lostSince = keyLostSince
        if (lostSince <= 0L) return
        val elapsed = now - lostSince
        // Re-arming needs a known loss time and at least 30 minutes (1_800_000 ms) of absence.
        if (elapsed < 1_800_000L) return

        autoLockOverride = false
        lastAction = null
        disconnectStartTime = 0L
        reportStatus(this, "ℹ️ 钥匙已失联 ${formatDuration(elapsed)}，重新启用自动解锁布防（$reason）")
    }

    fun notifyAutoBleResult(action: String, detail: String, ok: Boolean) {
        val channelId = "byd_ble_action"
        val title = if (ok) "✅ 蓝牙自动${actionLabel(action)}成功" else "❌ 蓝牙自动${actionLabel(action)}失败"
        // The id is taken before the increment. Once the counter passes 2099 it wraps to 2000, so
        // later ids cycle through 2000–2099 and old notifications get replaced.
        val id = connectRetry++
        if (connectRetry > 2099) connectRetry = 2000

        val notification = NotificationCompatBuilder(this, channelId).apply {
            this.notification.icon = R.drawable.ic_status
            contentTitle = NotificationCompatBuilder.limitLength(title)
            contentText = NotificationCompatBuilder.limitLength(detail)
            setFlag(Notification.FLAG_AUTO_CANCEL)
            priority = Notification.PRIORITY_HIGH
        }.build()

        try {
            getSystemService(NotificationManager::class.java).notify(id, notification)
        } catch (e: Exception) {
            appendLog("⚠️ 发送操作通知失败: ${e.message}", true)
        }
    }

    fun cancelPendingLock() {
        // With no lock pending this does nothing and logs nothing.
        val listener = eventListener ?: return
        mainHandler.removeCallbacks(listener)
        eventListener = null
        keyLostAt = 0L
        lastLinkEventTime = 0L
        appendLog("ℹ️ 后台已取消待执行锁车", false)
    }

    fun handleCommand(now: Long, action: String, detail: String, skipReason: String?) {
        // The same action is ignored for 45 seconds after it was last sent.
        if (lastAction == action && now - disconnectStartTime < 45_000L) return
        if (action == "unlock" && autoLockOverride) {
            appendLog("ℹ️ 后台自动解锁已跳过：钥匙一直在附近，等待离车后再重新布防", false)
            return
        }
        if (action == "unlock" && skipReason != null) {
            appendLog("🚗 后台自动解锁已跳过：$skipReason", false)
            // Setting the override suppresses every later auto unlock until
            // resetAutoUnlockAfterLoss re-arms it after a long absence.
            autoLockOverride = true
            return
        }
        if (action == "lock") {
            val rejectLock = describeNearbyRssi()
            if (rejectLock != null) {
                appendLog("\uD83E\uDE91 后台锁车已跳过：$rejectLock", false)
                autoLockArmed = true
                return
            }
        }

        // Recorded only after the skip checks, so a skipped command does not open the 45-second
        // window.
        lastAction = action
        disconnectStartTime = now

        // Lock, and unlock when local BLE control is available, go out directly without a
        // transport suffix.
        if (action != "unlock" || (isBleTransport() && isBtKeyLocalAvailable())) {
            dispatchCommand(action, detail, 1)
            return
        }

        val address = prefs.getString("device_address", null)?.trim().orEmpty()
        val cloudActionLabel = if (isDirectAccountMode()) "账号直连" else "云端"
        val btAdapter = bluetoothAdapter
        // In every remaining branch the cloud or account command is still sent right away. The
        // suffix only records what BLE was doing, and any wake-up runs in parallel.
        val suffix = when {
            address.isBlank() || btAdapter == null || !btAdapter.isEnabled || !hasBluetoothPermissions() ->
                "；BLE 唤醒条件不足，直接走$cloudActionLabel"
            keyConnected -> {
                if (gatt != null && connectAttempted && deviceAddress2.equals(address, ignoreCase = true)) {
                    appendLog("🔌 复用已直连的钥匙执行${actionLabel(action)}", false)
                    "；钥匙已直连唤醒"
                } else {
                    if (gatt == null && !connecting) {
                        connectToKeyDirect(address, "执行${actionLabel(action)}")
                    }
                    "；钥匙直连待命，${cloudActionLabel}先发"
                }
            }
            gatt != null && connectAttempted && deviceAddress2.equals(address, ignoreCase = true) -> {
                startDirectWatchdog(20_000L)
                appendLog("🔌 后台复用已预唤醒的 BLE 连接执行${actionLabel(action)}", false)
                "；BLE 已提前连接唤醒"
            }
            connecting && deviceAddress2.equals(address, ignoreCase = true) -> {
                appendLog("🔌 后台 BLE 正在预唤醒；不等待连接，立即发送${cloudActionLabel}${actionLabel(action)}", false)
                "；BLE 正在预唤醒，${cloudActionLabel}先发"
            }
            else -> {
                val device = try {
                    btAdapter.getRemoteDevice(address)
                } catch (e: IllegalArgumentException) {
                    appendLog("⚠️ 后台 BLE 唤醒地址无效，直接走$cloudActionLabel: ${e.message}", true)
                    dispatchCommand(action, detail, 1)
                    // An invalid address dispatches without a suffix and returns early, so the
                    // final dispatch is not reached.
                    return
                }
                // Any old link is released first so the new attempt owns gatt. connecting is set
                // before connectGatt so concurrent commands see the attempt in progress.
                releaseGatt()
                connecting = true
                connectAttempted = false
                appendLog("🔌 后台启动 BLE 钥匙预唤醒，同时立即发送${cloudActionLabel}${actionLabel(action)}: ${maskMacAddress(address)}", false)
                try {
                    gatt = connectGatt(device, address, "命令预唤醒:${actionLabel(action)}", System.currentTimeMillis())
                } catch (e: SecurityException) {
                    appendLog("⚠️ 后台 BLE 唤醒失败：缺少蓝牙权限，${cloudActionLabel}已先发", true)
                    releaseGatt()
                } catch (e: Exception) {
                    appendLog("⚠️ 后台 BLE 唤醒启动失败: ${e.message}，${cloudActionLabel}已先发", true)
                    releaseGatt()
                }
                "；${cloudActionLabel}先发，BLE 并行预唤醒"
            }
        }
        dispatchCommand(action, detail + suffix, 1)
    }

}
