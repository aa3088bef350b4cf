package com.fenvevia.ocean

import android.app.PendingIntent
import android.app.Service
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Intent
import android.content.SharedPreferences
import android.hardware.Sensor
import android.hardware.SensorManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import unnamed.BleStateRecord
import unnamed.KeeperCallback
import unnamed.KeeperRunnable
import unnamed.KeeperState
import unnamed.LockCommandTask
import unnamed.PreheatJob
import unnamed.TargetScanCallback

/**
 * Background keeper for the saved key. Each start command is routed by action, and the mutable
 * fields below carry state between commands and posted tasks on the main handler.
 */
class BleKeeperService : Service() {
    companion object {
        @JvmField
        val VEHICLE_STATE_KEYS: List<String> = listOf("powerGear", "Dydw")

        private const val ACTION_FOREGROUND_SCAN_ALARM = "com.fenvevia.ocean.BLE_KEEPER_FOREGROUND_SCAN_ALARM"
        private const val ACTION_WAKE_PULSE_DIAGNOSTIC_SCAN_RESULT = "com.fenvevia.ocean.BLE_KEEPER_WAKE_PULSE_DIAGNOSTIC_SCAN_RESULT"
        private const val ACTION_WAKE_PULSE_TARGET_SCAN_RESULT = "com.fenvevia.ocean.BLE_KEEPER_WAKE_PULSE_TARGET_SCAN_RESULT"
        private const val EXTRA_WAKE_PULSE_SOURCE = "wake_pulse_source"
        private const val EXTRA_WAKE_PULSE_STARTED_AT = "wake_pulse_started_at"
        private const val ACTION_APP_FOREGROUND_SCAN = "com.fenvevia.ocean.BLE_KEEPER_APP_FOREGROUND_SCAN"
        private const val ACTION_ACCESSIBILITY_UNLOCK_SCAN = "com.fenvevia.ocean.BLE_KEEPER_ACCESSIBILITY_UNLOCK_SCAN"
        private const val ACTION_PAUSE_FOREGROUND = "com.fenvevia.ocean.BLE_KEEPER_PAUSE_FOREGROUND"
        private const val ACTION_RESUME_FOREGROUND = "com.fenvevia.ocean.BLE_KEEPER_RESUME_FOREGROUND"
        private const val ACTION_FOREGROUND_PAUSED = "com.fenvevia.ocean.BLE_KEEPER_FOREGROUND_PAUSED"
        private const val ACTION_FAR_FIELD_FALLBACK_ALARM = "com.fenvevia.ocean.BLE_KEEPER_FAR_FIELD_FALLBACK_ALARM"
        private const val ACTION_ACCESSIBILITY_WAKE = "com.fenvevia.ocean.BLE_KEEPER_ACCESSIBILITY_WAKE"
        private const val ACTION_BLUETOOTH_RECOVERED = "com.fenvevia.ocean.BLE_KEEPER_BLUETOOTH_RECOVERED"
        private const val ACTION_ACCESSIBILITY_KEEPALIVE = "com.fenvevia.ocean.BLE_KEEPER_ACCESSIBILITY_KEEPALIVE"
        private const val ACTION_BACKGROUND_DISCOVERY_SCAN_RESULT = "com.fenvevia.ocean.BLE_KEEPER_BACKGROUND_DISCOVERY_SCAN_RESULT"
        private const val EXTRA_REASON = "reason"
        private const val KEY_DEVICE_ADDRESS = "device_address"
    }

    var scanWakeLock: PowerManager.WakeLock? = null
    var lastScreenOn: Boolean? = null
    var lastAppForegroundScanAt = 0L
    var pendingKeeperRunnable: KeeperRunnable? = null
    var lastActivityTime = 0L
    var lastScanAt = 0L
    var retryCount = 0
    var lastRssi: Int? = null
    var lastConnectableState: Boolean? = null
    var lastDeviceName: String? = null
    var activeConnectMode = false
    var sensorRegistered = false
    var foregroundBusy = false
    var candidateCount = 0
    var bleStarted = false
    var keyFoundInTargetScan = false
    var backgroundMonitoring = false
    var connectAfterTargetScan = false
    var keyConnected = false
    var keeperState: KeeperState? = null
    var lastConnectAt = 0L
    var lastDisconnectAt = 0L
    var pendingRunnable: Runnable? = null
    var retryTask: BleStateRecord? = null
    var lastAlarmAt = 0L
    var bleEnabled = false
    var farFieldFallbackArmed = false
    var bleLockPending = false
    var farFieldFallbackAlarmScheduled = false
    var receiverRegistered = false
    var connectFailCount = 0
    var lastRssiAt = 0L
    var commandQueue: LockCommandTask? = null
    var lockVerifying = false
    var soundUri: Uri? = null
    var lastBatchAt = 0L
    lateinit var prefs: SharedPreferences
    var bluetoothAdapter: BluetoothAdapter? = null
    var batchCount = 0
    var sensorManager: SensorManager? = null
    var alarmScheduled = false
    var sensor: Sensor? = null
    var gatt: BluetoothGatt? = null
    var scanPendingIntent: PendingIntent? = null
    var initialized = false
    var pulseScheduled = false
    var connecting2 = false
    var directConnecting = false
    var serviceStartedAt = 0L
    var notificationShown = false
    var lastError: String? = null
    var lastStatusText: String? = null
    /**
     * Volatile so a write on one thread is seen by reads on another without taking the lock.
     */
    @Volatile
    var stopping = false
    var timeoutTask: BleStateRecord? = null
    var lastKeepAliveAt = 0L
    var preheatScanning = false
    var preheatAddress: String? = null
    var preheatDevice: BluetoothDevice? = null
    var lastDiscoveryAt = 0L
    var preheatConnectable: Boolean? = null
    var preheatResultCount = 0
    @Volatile
    var destroyed = false
    var preheatScanStartedNanos = 0L
    var preheatTimeoutTask: BleStateRecord? = null
    var lastSource: String? = null
    var preheatJob: PreheatJob? = null
    var preheatScanActive = false
    @Volatile
    var gattBusy = false
    var wakeLock: PowerManager.WakeLock? = null
    /**
     * Bound to the main looper, so every postDelayed task here runs on the main thread, in order
     * with onStartCommand.
     */
    val handler = Handler(Looper.getMainLooper())
    val keeperRunnable = KeeperRunnable(this, 0)
    val lock = Any()
    var deviceLabel = ""
    /**
     * Int.MIN_VALUE stands for "no valid RSSI"; it is also the fallback when validRssi() returns
     * null.
     */
    var preheatRssi = Int.MIN_VALUE
    var pulseCount = 0
    val keeperCallback = KeeperCallback(this)
    val targetScanCallback = TargetScanCallback(this)

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // START_NOT_STICKY after stopSelf keeps the system from recreating a service whose keeper
        // is switched off.
        if (!isKeeperEnabled()) {
            stopSelf()
            return START_NOT_STICKY
        }
        when (intent?.action) {
            ACTION_PAUSE_FOREGROUND -> {
                val reason = intent.getStringExtra(EXTRA_REASON).orEmpty()
                // foregroundBusy is set before the teardown so checks made during the teardown
                // already see the pause.
                foregroundBusy = true
                stopLeScan()
                cancelPendingTasks()
                stopBackgroundMonitor()
                resetScanState()
                finishUnfilteredScan(true)
                releaseGatt()
                cancelPendingLock()
                appendLog("⏸️ 后台蓝牙监测暂停，前台接管蓝牙栈: ${reason.ifBlank { "foreground BLE operation" }}", false)
                startForegroundNotification("前台蓝牙操作中，后台监测暂停")
                // The paused broadcast is best effort. A send failure is swallowed because the
                // pause itself has already been applied.
                try {
                    // setPackage limits delivery to receivers in this app.
                    sendBroadcast(Intent(ACTION_FOREGROUND_PAUSED).apply { setPackage(packageName) })
                } catch (e: Exception) {
                    e.message
                }
            }
            ACTION_RESUME_FOREGROUND -> {
                val reason = intent.getStringExtra(EXTRA_REASON).orEmpty().ifBlank { "foreground released BLE" }
                // Logs only when a pause was actually in effect, but the keeper is refreshed
                // either way.
                if (foregroundBusy) appendLog("▶️ 前台蓝牙操作结束，恢复后台监测: $reason", false)
                foregroundBusy = false
                refreshKeeper(reason)
            }
            ACTION_BLUETOOTH_RECOVERED -> {
                val reason = intent.getStringExtra(EXTRA_REASON).orEmpty().ifBlank { "蓝牙已恢复" }
                val message = "📲 手机蓝牙已开启，等待蓝牙栈稳定后恢复后台直连"
                appendLog(message, false)
                restoreBluetoothConnection(reason, false)
            }
            ACTION_ACCESSIBILITY_KEEPALIVE -> {
                val reason = intent.getStringExtra(EXTRA_REASON).orEmpty().ifBlank { "无障碍保活" }
                checkServiceAlive(reason, true)
            }
            ACTION_ACCESSIBILITY_WAKE -> {
                val reason = intent.getStringExtra(EXTRA_REASON).orEmpty().ifBlank { "无障碍唤醒" }
                appendLog("🔔 $reason，无障碍唤醒保活，恢复后台直连", false)
                restoreKeySeenCache(false)
                // 1800000 ms is 30 minutes of RSSI history.
                describeRecentRssi(1800000L)?.let {
                    appendLog("♻️ 无障碍唤醒沿用钥匙近场缓存：$it", false)
                }
                // If monitoring has stopped, a full refresh restarts it. If it is already running,
                // reconnect is kicked directly instead.
                if (!backgroundMonitoring && !foregroundBusy) {
                    refreshKeeper("$reason，无障碍唤醒前恢复")
                } else if (backgroundMonitoring && !foregroundBusy && bluetoothAdapter?.isEnabled == true) {
                    saveServiceAliveAt(System.currentTimeMillis())
                    startForegroundNotification(describeState())
                    startBackgroundReconnect()
                    attemptActiveConnect()
                }
            }
            ACTION_FOREGROUND_SCAN_ALARM -> {
                checkServiceAlive("通知前台服务定时保活（闹钟唤醒）", true)
                // Each alarm re-arms the next one, so the periodic keepalive continues only as
                // long as this line runs.
                scheduleForegroundScanAlarm(this)
            }
            ACTION_FAR_FIELD_FALLBACK_ALARM -> {
                // Cleared first because this alarm has fired. scheduleFarFieldFallbackAlarm() at
                // the end sets it again.
                farFieldFallbackAlarmScheduled = false
                if (farFieldFallbackArmed && backgroundMonitoring && !keyConnected &&
                    !foregroundBusy && isStatusEmpty() && hasBluetoothPermissions() &&
                    bluetoothAdapter?.isEnabled == true) {
                    val address = prefs.getString(KEY_DEVICE_ADDRESS, null)?.trim().orEmpty()
                    // Returning here skips the reschedule below, so a blank saved address ends the
                    // fallback alarm chain.
                    if (address.isBlank()) return START_STICKY
                    val device = try {
                        bluetoothAdapter?.getRemoteDevice(address)
                    } catch (_: IllegalArgumentException) {
                        null
                    }
                    if (device == null) return START_STICKY
                    registerTargetScan("远场低频 GATT 兜底前刷新系统扫描注册", true)
                    // An existing or in-progress GATT is released before connectDirect opens a new
                    // one.
                    if (gatt != null || connecting2) releaseGatt()
                    appendLog("🕰️ 远场待命低频 GATT 兜底（闹钟唤醒）：尝试一次连接", false)
                    connectDirect(
                        device,
                        address,
                        System.currentTimeMillis(),
                        getActiveConnectTimeoutMs(),
                        "远场低频兜底"
                    )
                } else if (!farFieldFallbackArmed) {
                    return START_STICKY
                }
                // 仍处于远场待命时重新安排下一次兜底闹钟
                scheduleFarFieldFallbackAlarm()
            }
            ACTION_APP_FOREGROUND_SCAN -> {
                val reason = intent.getStringExtra(EXTRA_REASON).orEmpty().ifBlank { "App 打开" }
                appendLog("📱 $reason，检查 App 前台机会扫描", false)
                if (!backgroundMonitoring && !foregroundBusy) {
                    refreshKeeper("$reason，App 前台机会扫描前恢复")
                }
                val skip = when {
                    !backgroundMonitoring -> "后台监测未运行"
                    foregroundBusy -> "前台正在接管蓝牙"
                    bluetoothAdapter?.isEnabled != true -> "手机蓝牙未开启"
                    !isStatusEmpty() -> "配置不完整"
                    !hasBluetoothPermissions() -> "缺少蓝牙权限"
                    keyConnected -> "钥匙已连接"
                    lockVerifying -> "无过滤扫描正在进行"
                    else -> null
                }
                if (skip != null) {
                    appendLog("ℹ️ App 前台机会扫描未启动：$skip", false)
                } else {
                    val now = System.currentTimeMillis()
                    // Example: 12000 ms since the last scan leaves 18000 ms, which is logged as 18
                    // s. coerceAtLeast(1) shows 1 s instead of 0 when under a second remains.
                    val elapsed = now - lastAppForegroundScanAt
                    // 两次 App 前台机会扫描之间至少间隔 30 秒
                    if (elapsed >= 30000L) {
                        if (activeConnectMode) {
                            appendLog("🔁 App 前台机会扫描，停止普通过滤短扫，改用无过滤扫描", false)
                            resetScanState()
                        }
                        appendLog("📱 $reason，触发App 前台机会扫描：2秒无过滤扫描，可与主动直连并行", false)
                        // The cooldown timestamp moves only when the scan actually started, so a
                        // failed start does not consume the 30 s window.
                        if (startLeScan(2000L, "App 前台机会扫描", false, false)) {
                            lastAppForegroundScanAt = now
                        }
                    } else {
                        appendLog("ℹ️ App 前台机会扫描未启动：冷却中，约 ${((30000L - elapsed) / 1000L).coerceAtLeast(1L)} 秒后可再次触发", false)
                    }
                }
            }
            ACTION_ACCESSIBILITY_UNLOCK_SCAN -> {
                val reason = intent.getStringExtra(EXTRA_REASON).orEmpty().ifBlank { "无障碍手机解锁" }
                if (keyConnected) {
                    appendLog("ℹ️ $reason，解锁扫描未启动：钥匙已经连接", false)
                    return START_STICKY
                }
                // The direct connect is tried before the 20 s merge check, so even a merged
                // duplicate trigger still attempts a connection.
                tryDirectConnect(15000L, reason, false)
                val rapidAt = System.currentTimeMillis()
                // 20 秒内重复触发的解锁来源只保留第一次
                if (rapidAt - lastActivityTime < 20000L) {
                    appendLog("ℹ️ $reason，重复解锁来源已合并：解锁扫描已在 20 秒内触发", false)
                    return START_STICKY
                }
                if (lockVerifying) {
                    appendLog("🔁 $reason，停止旧的无过滤扫描，等待蓝牙栈恢复后重新扫描", false)
                    finishUnfilteredScan(true)
                }
                if (activeConnectMode) {
                    appendLog("🔁 $reason，停止亮屏时过早启动的目标扫描，等待蓝牙栈恢复后重新扫描", false)
                    resetScanState()
                }
                lastActivityTime = rapidAt
                if (!backgroundMonitoring && !foregroundBusy) {
                    refreshKeeper("$reason，解锁短扫前恢复")
                } else if (backgroundMonitoring && !foregroundBusy && bluetoothAdapter?.isEnabled == true) {
                    saveServiceAliveAt(System.currentTimeMillis())
                    startForegroundNotification(describeState())
                }
                val action = "$reason 前台服务解锁扫描"
                val blockedReason = getStatusMessage()
                if (blockedReason != null) {
                    appendLog("ℹ️ $action 未安排：$blockedReason", false)
                    return START_STICKY
                }
                // Cancels the previously queued unlock scan before commandQueue is replaced, so at
                // most one delayed task from this path is pending.
                cancelUnlockScan()
                appendLog("🔎 $action：1500ms 后启动 5 秒无过滤 PendingIntent，由系统投递、App 按保存钥匙 MAC 匹配，主动直连并行", false)
                val task = LockCommandTask(this, action, 1)
                commandQueue = task
                handler.postDelayed(task, 1500L)
            }
            ACTION_WAKE_PULSE_DIAGNOSTIC_SCAN_RESULT -> {
                // Batches that arrive after the unfiltered scan has been finished are dropped.
                if (!lockVerifying) {
                    appendLog("ℹ️ 收到已结束的无过滤 PendingIntent 扫描回调，已忽略", false)
                    return START_STICKY
                }
                val callbackType = intent.getIntExtra(BluetoothLeScanner.EXTRA_CALLBACK_TYPE, -1)
                // A missing error extra defaults to 0 and is treated as success.
                val errorCode = intent.getIntExtra(BluetoothLeScanner.EXTRA_ERROR_CODE, 0)
                if (errorCode != 0) {
                    appendLog("⚠️ ${deviceLabel.ifBlank { "BLE 辅助短扫" }}PendingIntent 无过滤扫描失败: $errorCode", true)
                    finishUnfilteredScan(true)
                    return START_STICKY
                }

                // API 33 adds the typed getParcelableArrayListExtra; older releases need the
                // deprecated untyped call.
                val results: ArrayList<ScanResult>? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    intent.getParcelableArrayListExtra(BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT, ScanResult::class.java)
                } else {
                    @Suppress("DEPRECATION")
                    intent.getParcelableArrayListExtra(BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT)
                }
                if (results.isNullOrEmpty()) {
                    appendLog("ℹ️ PendingIntent 无过滤扫描收到空结果 callbackType=$callbackType", false)
                    return START_STICKY
                }

                batchCount++
                results.forEach { result -> handleScanResult(result) }
            }
            ACTION_WAKE_PULSE_TARGET_SCAN_RESULT -> {
                // Scan delivery through a PendingIntent exists only from API 26, so earlier
                // releases ignore this action.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return START_STICKY
                val triggerSource = intent.getStringExtra(EXTRA_WAKE_PULSE_SOURCE).orEmpty().ifBlank { "目标钥匙扫描" }
                val requestedAt = intent.getLongExtra(EXTRA_WAKE_PULSE_STARTED_AT, 0L)
                val ageMs = System.currentTimeMillis() - requestedAt

                // 超过一分钟的回调视为过期
                if (requestedAt <= 0L || ageMs < 0L || ageMs > 60000L) {
                    appendLog("ℹ️ $triggerSource PendingIntent 收到过期扫描结果，已忽略", false)
                    stopWakePulseScan()
                    return START_STICKY
                }

                val errorCode = intent.getIntExtra(BluetoothLeScanner.EXTRA_ERROR_CODE, 0)
                if (errorCode != 0) {
                    bleLockPending = false
                    appendLog("⚠️ $triggerSource PendingIntent 目标扫描回调失败: $errorCode", true)
                    if (activeConnectMode && !bleEnabled) resetScanState()
                    return START_STICKY
                }

                val results: ArrayList<ScanResult>? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    intent.getParcelableArrayListExtra(BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT, ScanResult::class.java)
                } else {
                    @Suppress("DEPRECATION")
                    intent.getParcelableArrayListExtra(BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT)
                }
                if (results.isNullOrEmpty()) {
                    appendLog("ℹ️ $triggerSource PendingIntent 目标扫描收到空结果", false)
                    return START_STICKY
                }

                val savedAddress = prefs.getString(KEY_DEVICE_ADDRESS, null)?.trim().orEmpty()
                // A blank saved address matches nothing here, because a non-null device address
                // never equals "".
                val matched = results.firstOrNull { result ->
                    result.device?.address.equals(savedAddress, ignoreCase = true)
                }
                if (matched == null) {
                    appendLog("ℹ️ $triggerSource PendingIntent 收到 ${results.size} 条广播，但未匹配保存钥匙", false)
                    return START_STICKY
                }
                val address = matched.device?.address.orEmpty()
                if (address.isBlank()) return START_STICKY
                connectFailCount++
                candidateCount++
                handleKeyDiscovered(address, matched.rssi, "wake-pulse-pending-intent-scan", null, null)
                appendLog("🎯 $triggerSource PendingIntent 发现保存钥匙：${maskMacAddress(address)}，RSSI=${formatRssiValue(matched.rssi)}，立即主动连接", false)

                // Outside active-connect mode the pulse scan is stopped and a background reconnect
                // starts from a clean GATT state.
                if (!activeConnectMode) {
                    stopWakePulseScan()
                    if (!backgroundMonitoring && !foregroundBusy) refreshKeeper("$triggerSource PendingIntent 发现钥匙")
                    if (backgroundMonitoring && !foregroundBusy && !keyConnected && isStatusEmpty() && hasBluetoothPermissions() && bluetoothAdapter?.isEnabled == true) {
                        cancelFarFieldStandby("$triggerSource PendingIntent 发现钥匙", false)
                        retryCount = 0
                        if (gatt != null || connecting2) releaseGatt()
                        startBackgroundReconnect()
                        val closeDelayTask = BleStateRecord(this, 7)
                        // Runs 300 ms after the GATT release and reconnect start above.
                        handler.postDelayed(closeDelayTask, 300L)
                    }
                    return START_STICKY
                }

                // Both flags are set before resetScanState() so they are already in place when
                // that call runs.
                keyFoundInTargetScan = true
                connectAfterTargetScan = true
                resetScanState()
            }
            ACTION_BACKGROUND_DISCOVERY_SCAN_RESULT -> {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return START_STICKY
                val errorCode = intent.getIntExtra(BluetoothLeScanner.EXTRA_ERROR_CODE, 0)
                if (errorCode != 0) {
                    directConnecting = false
                    lastError = null
                    appendLog("⚠️ 系统托管目标扫描回调失败: $errorCode，稍后自动重建", true)
                    // After a failed system-managed scan, the follow-up task is posted 30 s later.
                    handler.postDelayed(BleStateRecord(this, 6), 30000L)
                    return START_STICKY
                }
                val results: ArrayList<ScanResult>? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    intent.getParcelableArrayListExtra(BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT, ScanResult::class.java)
                } else {
                    @Suppress("DEPRECATION")
                    intent.getParcelableArrayListExtra(BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT)
                }
                if (results.isNullOrEmpty()) return START_STICKY
                val savedAddress = prefs.getString(KEY_DEVICE_ADDRESS, null)?.trim().orEmpty()
                // 优先取 RSSI 有效的结果，其次取 RSSI 最强的结果
                val best = results
                    .filter { it.device?.address.equals(savedAddress, ignoreCase = true) }
                    .maxWithOrNull(compareBy<ScanResult> { if (validRssi(it.rssi) != null) 1 else 0 }.thenBy { validRssi(it.rssi) ?: Int.MIN_VALUE })
                        ?: return START_STICKY
                val address = best.device?.address.orEmpty()
                if (address.isBlank()) return START_STICKY
                // Rediscovery by the system resets the retry counter, so reconnect backoff starts
                // over.
                cancelFarFieldStandby("系统托管扫描重新发现钥匙", false)
                retryCount = 0
                onKeyRediscovered("系统重新发现钥匙")
                val connectable = isConnectable(best)
                handleKeyDiscovered(address, best.rssi, "background-presence-scan", null, null)
                if (!backgroundMonitoring && !foregroundBusy) {
                    refreshKeeper("系统托管扫描发现钥匙")
                }
                updateKeyPresence("已发现保存的钥匙", true)
                if (backgroundMonitoring && !foregroundBusy && !keyConnected && isStatusEmpty() && hasBluetoothPermissions() && bluetoothAdapter?.isEnabled == true) {
                    appendLog("🎯 系统托管扫描发现保存钥匙：${maskMacAddress(address)} RSSI=${formatRssiValue(best.rssi)}，connectable=${boolLabel(connectable)}，准备预热蓝牙栈", false)
                    if (backgroundMonitoring && !foregroundBusy && !keyConnected && isStatusEmpty() && hasBluetoothPermissions() && bluetoothAdapter?.isEnabled == true) {
                        val targetAddress = best.device?.address.orEmpty()
                        if (targetAddress.isBlank()) return START_STICKY
                        val targetConnectable = isConnectable(best)
                        val targetRssi = validRssi(best.rssi)
                        // 可连接且信号足够强时只做短预热
                        val preheatMs = if (targetConnectable == true && targetRssi != null && targetRssi >= -65) 1500L else 8000L
                        // && binds tighter than ||. A preheat scan or job already running for the
                        // same address makes a second result a no-op.
                        if (preheatScanning && preheatAddress.equals(targetAddress, ignoreCase = true) ||
                            preheatJob != null && preheatAddress.equals(targetAddress, ignoreCase = true)) {
                            return START_STICKY
                        }
                        // Other scans and any GATT are stopped first so the preheat scan runs
                        // alone on the stack.
                        stopLeScan()
                        resetScanState()
                        if (gatt != null || connecting2) releaseGatt()
                        preheatScanning = true
                        preheatAddress = targetAddress
                        preheatDevice = best.device
                        preheatRssi = targetRssi ?: Int.MIN_VALUE
                        preheatConnectable = targetConnectable
                        preheatResultCount = 0
                        // Zeroed here and stamped just before startScan, so it stays 0 if the scan
                        // never starts.
                        preheatScanStartedNanos = 0L
                        val scanner = bluetoothAdapter?.bluetoothLeScanner
                        if (scanner != null) {
                            // setDeviceAddress throws IllegalArgumentException for an invalid MAC;
                            // in that case the system result is used to connect directly.
                            val filter = try {
                                ScanFilter.Builder().setDeviceAddress(targetAddress).build()
                            } catch (_: IllegalArgumentException) {
                                connectPreheatDevice()
                                return START_STICKY
                            }
                            // Low latency, all matches, one advertisement and no report delay
                            // deliver each matching advertisement to the callback immediately.
                            val settings = ScanSettings.Builder()
                                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                                .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
                                .setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE)
                                .setNumOfMatches(ScanSettings.MATCH_NUM_ONE_ADVERTISEMENT)
                                .setReportDelay(0L)
                                .build()
                            // The wake lock outlasts the preheat window by 13 s. Example: 1500 ms
                            // gives 14500 ms, and 8000 ms gives 21000 ms.
                            acquireWakePulseLock(13000L + preheatMs)
                            preheatScanActive = true
                            try {
                                preheatScanStartedNanos = SystemClock.elapsedRealtimeNanos()
                                scanner.startScan(listOf(filter), settings, targetScanCallback)
                                appendLog("🔥 系统发现钥匙后启动连接预热：${preheatMs}ms 低延迟目标 MAC 扫描，等待新广播后再连接；系统 RSSI=${formatRssiValue(best.rssi)}，connectable=${boolLabel(targetConnectable)}", false)
                                val timeoutTask = BleStateRecord(this, 10)
                                preheatTimeoutTask = timeoutTask
                                // The timeout task is kept in preheatTimeoutTask so it can be
                                // found later and cancelled.
                                handler.postDelayed(timeoutTask, preheatMs)
                                return START_STICKY
                            } catch (e: Exception) {
                                // If startScan throws, execution falls through to
                                // connectPreheatDevice with the system-reported device.
                                appendLog("⚠️ 钥匙连接预热扫描未启动: ${e.message}，仍使用系统发现结果继续连接", true)
                            }
                        }
                        // Also reached when no LE scanner is available, so a discovered key is
                        // always followed by a connect attempt on this path.
                        connectPreheatDevice()
                    }
                }
            }
            else -> {
                // 首次启动命令时 onCreate 已启动后台监测，不再重复刷新
                if (!bleStarted) {
                    // The first command after onCreate only sets bleStarted. Every later
                    // unrecognised or null action triggers a refresh.
                    bleStarted = true
                    appendLog("🔄 onCreate 已启动后台监测，跳过重复的 onStartCommand 刷新", false)
                } else {
                    refreshKeeper(intent?.action ?: "service command")
                }
            }
        }
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY
    }

}
