package com.fenvevia.ocean

import android.app.AlarmManager
import android.app.PendingIntent
import android.app.Service
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.le.ScanResult
import android.content.Context
import android.content.SharedPreferences
import android.hardware.SensorManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import java.text.SimpleDateFormat
import java.util.LinkedHashSet
import java.util.Locale
import unnamed.BleScanCallback
import unnamed.BleStateRecord
import unnamed.DoorOpenTask
import unnamed.KeeperMonitor
import unnamed.KeyEventListener
import unnamed.LockCommandTask
import unnamed.PendingIntentFactory
import unnamed.ScanStopTask

// Background service that watches for the saved BLE key.
class BleKeeperService : Service() {

    companion object {

        @Volatile
        var backgroundActive = false

        /** 最近一次发现的钥匙地址。 */
        @Volatile
        var lastKeyAddress: String? = null

        /** 最近一次发现时的钥匙 RSSI。 */
        @Volatile
        var lastKeyRssi: Int? = null

    }

    val mainHandler = Handler(Looper.getMainLooper())
    @Volatile
    var active = false
    @Volatile
    var connected = false
    @Volatile
    var stopping = false
    var lockVerifying = false
    val scanCallback = BleScanCallback(this)

    val keeperTask = DoorOpenTask(this, 0)
    lateinit var prefs: SharedPreferences
    var bluetoothAdapter: BluetoothAdapter? = null
    var sensorManager: SensorManager? = null
    var sensorListening = false
    var moving = false
    var motionTimeoutTask: Runnable? = null
    var lastMotionAt = 0L
    var lastDoorState: Boolean? = null
    var pendingAction: String? = null
    var pendingActionRssi: Int? = null
    var lastActionRssi: Int? = null
    var lastActionAt = 0L
    var lastAction: String? = null
    var disconnectStartTime = 0L
    var eventListener: KeyEventListener? = null
    var eventListenerStartedAt = 0L
    var doorOpenTask: DoorOpenTask? = null
    var doorClosed: Boolean? = null
    var doorCheckPending = false
    var doorCheckStartedAt = 0L
    var doorOpened = false
    val dateTimeFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
    var contentUri: Uri? = null
    var gatt: BluetoothGatt? = null
    var deviceAddress: String? = null
    var connecting2 = false
    var connectAttempted = false
    var connectLabel: String? = null
    var connectRetryTask: BleStateRecord? = null
    var lastDoorEventTime = 0L
    var keyRssiTime = 0L
    var lastRssi: Int? = null
    var effectiveRssi: Int? = null
    var blockReason: String? = null
    var keySource: String? = null
    var insideSeenAt = 0L
    var connectStartTime = 0L
    var autoLockArmed = false
    var autoLockRunnable: Runnable? = null
    var lastUnlockAt = 0L
    var lastLockAt = 0L
    var lastKeepaliveAt = 0L
    var unlockInProgress = false
    var lockInProgress = false
    var commandRetryCount = 0
    var notificationShown = false
    var foregroundStarted = false
    var pulseCount = 0
    var alarmIntent: PendingIntent? = null
    var pulseMissCount = 0
    var diagnosticScanLabel: String = ""
    var retryCount2 = 0
    var sensorRegistered = false
    var pulseAlarmIntent: PendingIntent? = null
    var pulseTask: BleStateRecord? = null
    val seenAddresses = LinkedHashSet<String>()
    var systemScanRegistered = false
    var lastError: String? = null
    var alarmIntent3: PendingIntent? = null
    var bluetoothReady = false
    var compensationRssi: String? = null
    var targetDevice: BluetoothDevice? = null
    var targetRssi = Int.MIN_VALUE
    var connectCandidate: Boolean? = null
    var keyGoneCount = 0
    var keyLastLockTime = 0L
    var scanPulseTask: BleStateRecord? = null
    var scanStopTask: ScanStopTask? = null
    var inWakeRange = false
    var wakeLock: PowerManager.WakeLock? = null
    var lastPulseAt = 0L
    var lastWatchdogAt = 0L
    var watchdogCount = 0
    var lastBluetoothEnabled: Boolean? = null
    var lastBluetoothChangeAt = 0L
    var autoLockOverride = false
    var foregroundBusy = false
    var gattBusy = false
    var backgroundMonitoring = false
    var keyConnected = false
    var backgroundStartedAt = 0L
    var scanTimeoutTask: Runnable? = null
    var connectDeadline = 0L
    var farFieldStandby = false
    var farFieldLogged = false
    var wakeAlarmIntent: PendingIntent? = null
    var receiverRegistered = false
    var failCount = 0
    var firstFailTime = 0L
    var lastFailCause: String? = null
    var failureTimeoutTask: BleStateRecord? = null
    val logger = ArrayDeque<Pair<Long, Int>>()
    val farSamples = ArrayDeque<Pair<Long, Int>>()
    var keeperMonitor: KeeperMonitor? = null
    var startCount = 0
    var alarmTask2: DoorOpenTask? = null
    var alarmIntent2: PendingIntent? = null

    /**
     * Only acts while lockVerifying is set. Every callback bumps retryCount2 and every non-blank
     * address goes into seenAddresses, so the log's totals cover all devices seen, not just the
     * key.
     */
    fun handleScanResult(result: ScanResult?) {
        if (!lockVerifying || result == null) return
        retryCount2++
        val address = result.device?.address.orEmpty()
        if (address.isNotBlank()) seenAddresses.add(address)
        val saved = prefs.getString("device_address", null)?.trim().orEmpty()
        // The saved address is trimmed and compared case-insensitively. If nothing is saved,
        // nothing matches and the scan keeps running.
        if (saved.isNotBlank() && address.equals(saved, ignoreCase = true)) {
            handleKeyDiscovered(address, result.rssi, "wake-pulse-diagnostic-scan", null, null)
            sensorRegistered = true
            val label = diagnosticScanLabel.ifBlank { "无过滤扫描" }
            appendLog("\uD83C\uDFAF $label 发现保存钥匙：${maskMacAddress(address)}，RSSI=${formatRssiValue(result.rssi)}，累计回调=$retryCount2，设备=${seenAddresses.size}", false)
            finishUnfilteredScan(true)
        }
    }

    var directConnecting = false

    val timeFormat = SimpleDateFormat("HH:mm:ss", Locale.getDefault())

    var keyLastSeenAt: Long = 0L

    var keyRssiValue: Int? = null

    var proximityDetected: Boolean = false

    var autoLockRunnable2: Runnable? = null




    /**
     * Pending pulse and stop tasks are removed before stopScan, so a queued task cannot act after
     * the scan is stopped.
     */
    fun stopLeScan() {
        scanPulseTask?.let(mainHandler::removeCallbacks)
        scanPulseTask = null
        scanStopTask?.let(mainHandler::removeCallbacks)
        scanStopTask = null
        try { bluetoothAdapter?.bluetoothLeScanner?.stopScan(scanCallback) } catch (_: Exception) {}
        bluetoothReady = false; compensationRssi = null; targetDevice = null; targetRssi = Int.MIN_VALUE; connectCandidate = null; keyGoneCount = 0; keyLastLockTime = 0L
        // The wake lock is released only when inWakeRange marked it as taken here, and only if it
        // is still held.
        if (inWakeRange) {
            inWakeRange = false
            try {
                val lock = wakeLock
                if (lock != null && lock.isHeld) lock.release()
            } catch (_: Exception) {}
        }
    }





    fun checkServiceAlive(origin: String, wakeBluetooth: Boolean) {
        val now = System.currentTimeMillis()
        // The previous timestamp is read before saving the new one. A stored 0 means no earlier
        // record, so the gap counts as 0 and no outage is logged.
        val previous = prefs.getLong("service_alive_at", 0L)
        saveServiceAliveAt(now)
        checkAccessibilityKeepalive(origin)
        resetAutoUnlockAfterLoss(now, "服务保活自检", true)
        startForegroundNotification(describeState())
        val gap = if (previous > 0L) now - previous else 0L
        // 15 × 60 × 1000 = 900,000 ms. A gap that long is logged as an outage, whatever
        // wakeBluetooth says.
        if (gap >= 15 * 60 * 1000L) {
            appendLog("⚠️ 后台服务存活日志断档 ${formatDuration(gap)}，已由${origin}唤回并自检", false)
        } else if (wakeBluetooth) {
            appendLog("\uD83E\uDDF7 ${origin}，后台服务存活确认", false)
        }
        if (!backgroundMonitoring && !foregroundBusy) {
            refreshKeeper("${origin}，保活自检恢复")
        } else if (backgroundMonitoring && !foregroundBusy) {
            val adapter = bluetoothAdapter ?: return
            if (adapter.isEnabled) {
                startForegroundNotification(describeState())
                if (!keyConnected) {
                    registerTargetScan("${origin}，保活自检", false)
                }
            }
        }
    }

    fun pruneRecentSightings(now: Long) {
        // Only the front is trimmed, so entries must be appended in time order. Samples older than
        // 25,000 ms are dropped.
        while (farSamples.isNotEmpty() && now - farSamples.first().first > 25_000L) {
            farSamples.removeFirst()
        }
    }

    fun pruneStrongSightings(now: Long) {
        // Same front-only trimming, with a 4,000 ms window.
        while (logger.isNotEmpty() && now - logger.first().first > 4_000L) {
            logger.removeFirst()
        }
    }

    /** 停止系统托管的 PendingIntent 目标扫描。 */
    fun stopSystemScan(reason: String, logIt: Boolean) {
        // The flag is captured before it is cleared, so the pause is logged only if a managed scan
        // was actually running.
        val wasConnecting = directConnecting
        // PendingIntent-based scanning exists from API 26. If no intent is cached, one is built
        // and cached so a stop is still issued.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val pending = alarmIntent3 ?: PendingIntentFactory.create(this).also {
                alarmIntent3 = it
            }
            try {
                bluetoothAdapter?.bluetoothLeScanner?.stopScan(pending)
            } catch (_: Exception) {
            }
        }
        directConnecting = false; lastError = null
        if (wasConnecting && logIt) {
            appendLog("🛰️ 系统托管目标扫描已暂停 ($reason)", false)
        }
    }

    fun connectToKeyDirect(address: String, source: String) {
        if (isPhoneKeyHeld()) return
        val adapter = bluetoothAdapter ?: return
        if (!adapter.isEnabled || !hasBluetoothPermissions()) return
        val device = try {
            adapter.getRemoteDevice(address)
        } catch (_: IllegalArgumentException) {
            return
        }
        // The scan timeout is cancelled even when the call returns early below because a
        // connection is already in progress.
        scanTimeoutTask?.let(mainHandler::removeCallbacks)
        scanTimeoutTask = null
        if (gatt != null || connecting2) return
        val now = System.currentTimeMillis()
        connecting2 = true
        connectAttempted = false
        startPocketCompensation()
        acquireGattWakeLock(getActiveConnectTimeoutMs())
        // Throttles the connect log line to once per 30,000 ms. Attempts in between connect
        // silently.
        if (now - connectDeadline >= 30_000L) {
            connectDeadline = now
            appendLog("🔗 后台主动直连钥匙: ${maskMacAddress(address)} ($source)", false)
        }
        autoLockRunnable?.let(mainHandler::removeCallbacks)
        val timeout = LockCommandTask(this, address, 2)
        autoLockRunnable = timeout
        // The timeout is posted before connectGatt, so a connect that never reports back still
        // gets handled.
        mainHandler.postDelayed(timeout, getActiveConnectTimeoutMs())
        try {
            gatt = connectGatt(device, address, "直连监测:$source", now)
        } catch (error: Exception) {
            // Clears the in-progress flag so a later call is not blocked by the gatt/connecting2
            // guard.
            connecting2 = false
            recordGattFailure("后台主动直连启动失败: ${error.message}", true)
            if (!handleDirectConnectFailure()) {
                resumeWatchdog()
            }
        }
    }

    fun resetScanState(clearCancel: Boolean) {
        doorOpenTask?.let(mainHandler::removeCallbacks)
        doorOpenTask = null
        active = false
        doorClosed = null
        doorCheckPending = false
        // Only a full reset also clears proximityDetected and doorOpened.
        if (clearCancel) {
            proximityDetected = false
            doorOpened = false
        }
        doorCheckStartedAt = 0L
    }

    fun onKeyLeftCar(source: String) {
        // Has no effect unless beginLeaveCarCheck set the override.
        if (!autoLockOverride) return
        autoLockOverride = false
        if (lastAction == "unlock") {
            lastAction = null
            disconnectStartTime = 0L
        }
        // Drops strong sightings gathered before leaving, so they cannot count toward the next
        // auto-unlock.
        logger.clear()
        appendLog("ℹ️ 已确认离车，重新启用自动解锁布防（$source）", false)
    }


    /** 取消兜底闹钟及其回调。 */
    fun cancelWatchdogAlarm() {
        alarmTask2?.let(mainHandler::removeCallbacks)
        alarmTask2 = null
        // If no intent is stored, one is rebuilt so AlarmManager.cancel still has an intent to
        // match. Errors are ignored.
        val intent = alarmIntent2 ?: buildForegroundScanIntent()
        alarmIntent2 = null
        try {
            (getSystemService(Context.ALARM_SERVICE) as? AlarmManager)?.cancel(intent)
        } catch (error: Exception) {
            error.message
        }
    }

    fun describeRecentRssi(windowMs: Long): String? {
        val savedAddress = prefs.getString("device_address", null)
            ?.trim()
            .orEmpty()
        val sourceAddress = lastKeyAddress.orEmpty()
        // Returns nothing when the last sighting belongs to a different address than the saved
        // key. If either address is blank, the check is skipped.
        if (savedAddress.isNotBlank() && sourceAddress.isNotBlank() && !savedAddress.equals(sourceAddress, ignoreCase = true)) return null
        val seenAt = keyLastSeenAt
        val sourceRssi = lastRssi ?: return null
        val effectiveRssi = effectiveRssi ?: sourceRssi
        val age = System.currentTimeMillis() - seenAt
        // Also rejects a timestamp that was never set, a clock that moved backwards (negative age)
        // and readings older than windowMs.
        if (seenAt <= 0L || age < 0L || age > windowMs) return null
        return "${formatDuration(age)}前，RSSI=${formatRssiWithCompensation(blockReason, sourceRssi, effectiveRssi)}"
    }

    fun stopBackgroundMonitor() {
        // Both values are read before the teardown below clears them. The state broadcast is sent
        // only if monitoring was actually running.
        val wasRunning = keyConnected || backgroundActive
        val address = deviceAddress ?: lastKeyAddress
        cancelFarFieldStandby("停止后台监测", false)
        backgroundMonitoring = false
        releaseAuthSession("停止后台监测")
        keyConnected = false
        backgroundStartedAt = 0L
        scanTimeoutTask?.let(mainHandler::removeCallbacks)
        scanTimeoutTask = null
        autoLockRunnable2?.let(mainHandler::removeCallbacks)
        autoLockRunnable2 = null
        cancelPendingTasks()
        resetScanState(true)
        logger.clear()
        farSamples.clear()
        effectiveRssi = null
        blockReason = null
        stopProximityListening()
        if (wasRunning) {
            broadcastKeeperState(address, false)
        }
    }


    fun beginLeaveCarCheck(origin: String) {
        // Reposts to the main looper, so these fields are only changed on the main thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(LockCommandTask(this, origin, 11))
            return
        }
        autoLockOverride = true
        if (lastAction == "unlock") {
            disconnectStartTime = System.currentTimeMillis()
        }
        appendLog(origin, false)
    }

    fun recordGattFailure(cause: String, logNow: Boolean) {
        val now = System.currentTimeMillis()
        // Only the first failure in a window is logged and arms the 300,000 ms (5 min) task. Later
        // failures just raise failCount and keep the latest cause.
        if (failCount == 0) {
            firstFailTime = now
            failCount = 1
            lastFailCause = cause
            appendLog("⏱️ GATT 连接失败：$cause", logNow)
            if (failureTimeoutTask == null) {
                failureTimeoutTask = BleStateRecord(this, 8).also {
                    mainHandler.postDelayed(it, 300_000L)
                }
            }
        } else {
            failCount++
            lastFailCause = cause
        }
    }

    /** 完全停止所有后台监测（手动断开） */
    fun stopAllMonitoring() {
        stopLeScan()
        cancelPendingTasks()
        stopBackgroundMonitor()
        releaseGatt()
        cancelPendingLock()
    }

    /**
     * 按当前模式和钥匙信号算出下一次扫描间隔。
     *
     * 优先级：离车锁车临界 > 已解锁巡航 > 解锁临界 > 预解锁 > 常规。
     *
     * @return 单位毫秒。
     */
    fun computeScanDelay(): Long {
        val DELAY_IDLE: Long = 10_000L
        val DELAY_NORMAL: Long = 3_000L
        val DELAY_PRE: Long = 1_500L
        val DELAY_CRITICAL: Long = 1_000L
        // Returns without calling setRssiPollMode, so the last poll mode stays in place.
        if (!backgroundMonitoring || foregroundBusy) return DELAY_NORMAL

        val autoLockEnabled = prefs.getBoolean("auto_lock", false)
        // The leave-car check comes before autoLockOverride, so a pending lock still polls every 1
        // s while cruising after an unlock.
        if (autoLockEnabled) {
            val guarding = autoLockArmed || eventListener != null || (stopping && lastAction == "lock")
            if (guarding) {
                if (eventListener != null) {
                    setRssiPollMode("离车锁车临界", DELAY_CRITICAL); return DELAY_CRITICAL
                }
                val lastKeyRssi = lastRssi
                // This uses the raw RSSI, not the compensated one. With the default -65, a reading
                // of -70 counts as near the lock edge.
                if (lastKeyRssi != null && lastKeyRssi < prefs.getInt("inside_threshold", -65)) {
                    setRssiPollMode("离车锁车临界", DELAY_CRITICAL); return DELAY_CRITICAL
                }
            }
        }

        if (autoLockOverride) {
            setRssiPollMode("已解锁巡航", DELAY_IDLE); return DELAY_IDLE
        }
        val autoUnlockEnabled = prefs.getBoolean("auto_unlock", true)
        if (!autoUnlockEnabled) return DELAY_NORMAL
        val estimatedRssi = effectiveRssi ?: return DELAY_NORMAL
        val unlockThreshold = prefs.getInt("unlock_threshold", -70)
        // 预解锁下限比解锁阈值低 20，但不低于 -90
        val preThreshold = (unlockThreshold - 20).coerceAtLeast(-90)
        val criticalThreshold = adjustRssi(unlockThreshold, blockReason) - 3

        val mode = when {
            estimatedRssi >= criticalThreshold -> "解锁临界"
            estimatedRssi >= preThreshold -> "预解锁"
            else -> "常规"
        }
        return when (mode) {
            "解锁临界" -> {
                setRssiPollMode(mode, DELAY_CRITICAL); DELAY_CRITICAL
            }
            "预解锁" -> {
                setRssiPollMode(mode, DELAY_PRE); DELAY_PRE
            }
            else -> {
                setRssiPollMode(mode, DELAY_NORMAL); DELAY_NORMAL
            }
        }
    }

    fun handleKeyDiscovered(
        address: String,
        rssi: Int,
        source: String,
        knownCompensatedRssi: Int? = null,
        knownPocketReason: String? = null
    ) {
        // For scan sources, an invalid RSSI returns before any cache or timestamp is updated.
        if (source.contains("scan") && validRssi(rssi) == null) {
            appendLog("ℹ️ 忽略无效扫描 RSSI=$rssi：继续尝试连接，但不写入近场缓存", false)
            return
        }
        val now = System.currentTimeMillis()
        if (farFieldStandby && source.contains("scan")) { cancelFarFieldStandby("扫描重新发现钥匙", false) }
        resetAutoUnlockAfterLoss(now, "钥匙重新出现", false)

        // A caller that already has the compensated value passes it in, so compensation is not
        // applied a second time.
        val compensated = if (knownCompensatedRssi != null) {
            knownCompensatedRssi to knownPocketReason
        } else {
            applyPocketCompensation(rssi)
        }
        val compensatedRssi = compensated.first
        val pocketReason = compensated.second

        keyLastSeenAt = now
        keyRssiTime = now
        lastRssi = rssi
        effectiveRssi = compensatedRssi
        blockReason = pocketReason
        keySource = source
        lastKeyAddress = address
        lastKeyRssi = rssi
        startPocketCompensation()
        startDoorOpenDetection()

        // insideSeenAt follows the raw RSSI only. With the default -65, a reading of -64 updates
        // it and -66 does not.
        if (rssi >= prefs.getInt("inside_threshold", -65)) {
            insideSeenAt = now
            keyRssiValue = rssi
        }

        // Persists the sighting at most once per 15,000 ms. The in-memory fields above update on
        // every call.
        if (connectStartTime <= 0L || now - connectStartTime >= 15_000L) {
            connectStartTime = now
            prefs.edit()
                .putString("last_key_seen_address", address)
                .putLong("last_key_seen_at", now)
                .putInt("last_key_seen_rssi", rssi)
                .putInt("last_key_seen_effective_rssi", compensatedRssi)
                .putString("last_key_seen_pocket_reason", pocketReason.orEmpty())
                .putString("last_key_seen_source", source)
                .apply()
        }
        // The sighting log is limited to once per 3,000 ms.
        if (now - lastDoorEventTime >= 3_000L) {
            lastDoorEventTime = now
            val action = when (source) {
                "scan" -> "前台发现历史钥匙"
                "background-presence-scan" -> "系统托管扫描发现历史钥匙"
                "wake-pulse-scan" -> "后台唤醒扫描发现历史钥匙"
                "wake-pulse-pending-intent-scan" -> "系统 PendingIntent 短扫发现历史钥匙"
                "wake-pulse-diagnostic-scan" -> "后台无过滤扫描发现历史钥匙"
                else -> if (rssi <= prefs.getInt("lock_threshold", -80)) {
                    "后台连接确认钥匙弱信号，疑似离车"
                } else {
                    "后台连接确认钥匙仍在附近"
                }
            }
            appendLog("📥 $action: address=${maskMacAddress(address)} rssi=${formatRssiWithCompensation(pocketReason, rssi, compensatedRssi)}", false)
        }
    }
}
