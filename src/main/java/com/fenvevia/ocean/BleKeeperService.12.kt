package com.fenvevia.ocean

import android.app.PendingIntent
import android.app.Service
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.content.ComponentName
import android.content.Intent
import android.content.SharedPreferences
import android.hardware.Sensor
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import java.text.SimpleDateFormat
import java.util.Collections
import java.util.Locale
import java.util.WeakHashMap
import unnamed.AccessibilityKeepaliveService
import unnamed.BaseAdapter
import unnamed.BleAuthSession
import unnamed.BleCallback
import unnamed.BleGattCallback
import unnamed.BleScanCallback
import unnamed.BleStateRecord
import unnamed.DirectAccount
import unnamed.KeyMonitor
import unnamed.LockCallback
import unnamed.NotificationBuilder
import unnamed.Notifier
import unnamed.PreheatConnectTask
import unnamed.ProximitySensorListener
import unnamed.RecordStore
import unnamed.RemoteLockTask
import unnamed.RssiSample
import unnamed.ScanSession

// Members used here that are declared elsewhere in this class:
//   fun releaseGatt()
//   fun cancelPendingTasks()
//   fun describeNearbyRssi(): String?
//   fun pruneStrongSightings(l: Long)
//   fun resetScanState()
//   fun registerTargetScan(s: String, z: Boolean): Boolean
//   fun finishUnfilteredScan(z: Boolean)
//   fun stopProximityListening()
//   fun startDoorOpenDetection()
//   fun startPocketCompensation()
//   fun hasBluetoothPermissions(): Boolean
//   fun isStatusEmpty(): Boolean
//   fun isDirectAccountMode(): Boolean
//   fun getConnectIntervalMs(): Long
//   fun hasValidatedInternet(): Boolean
//   fun scheduleWakeupAlarm()
//   fun scheduleAutoLockCheck()
//   fun armSensorTrigger()
//   fun getDirectConnectStatus(): String
//   fun appendLog(s: String, z: Boolean)
//   fun broadcastKeeperState(s: String, z: Boolean)
//   fun resetAutoUnlockAfterLoss(l: Long, s: String, z: Boolean)
//   fun cancelPendingLock()
class BleKeeperService : Service() {

    companion object {
        /**
         * These flags are Volatile because they are read and written from more than one thread.
         */
        @JvmField
        @Volatile
        var backgroundActive = false

        @JvmField
        @Volatile
        var lastKeyRssi: Int? = null

        @JvmField
        val gearKeys = listOf("powerGear", "Dydw")
    }

    var lastReportedState: Boolean? = null
    var autoLockArmed = false
    var connectTask: PreheatConnectTask? = null
    var lastAttemptMs = 0L
    var timeoutTask: Runnable? = null
    var retryCount = 0
    var connectDeadline = 0L
    var activeConnectMode = false
    var activeReadyDetected = false
    var foregroundBusy = false
    var shortScanMatches = 0
    var autoLockSource: String? = null
    var shortScanKeySeen = false
    var backgroundMonitoring = false
    var autoLockArmedAt = 0L
    var shortScanConnectTried = false
    var keyConnected = false
    var authSession: BleAuthSession? = null
    var missedRounds = 0
    var backgroundStartedAt = 0L
    var farFieldScan = false
    var scanTimeoutTask: Runnable? = null
    var farFieldTask: BleStateRecord? = null
    var shortScanStrongSeen = false
    var alarmArmed = false
    var shortScanTrendSeen = false
    var sensorRegistered = false
    var lastActivityTime = 0L
    var alarmIntent: PendingIntent? = null
    var shortScanSampleCount = 0
    var alarmScheduled = false
    var acOnPending = false
    var shortScanStrongCount = 0
    var lastKeySeenAt = 0L
    var failWindowStart = 0L
    var proximityDetected = false
    var lastCheckTime = 0L
    var commandQueue: Runnable? = null
    var lockVerifying = false
    var contentUri: Uri? = null
    lateinit var prefs: SharedPreferences
    var scanFailureCount = 0
    var bluetoothAdapter: BluetoothAdapter? = null
    var alarmWakeRequested = false
    var gatt: BluetoothGatt? = null
    var accelerometer: Sensor? = null
    @Volatile var networkAvailable = false
    var motionTriggerEnabled = false
    var initialized = false
    var connected = false
    var retryTask: BleStateRecord? = null
    var connecting = false
    var lastEventTime = 0L
    var doorOpen = false
    var lastLockTime = 0L
    var lastStatus: String? = null
    var lastAcceleration = 0f
    var autoLockRunnable: Runnable? = null
    var keyLostSince = 0L
    var keyRssiAt = 0L
    var keyRssi: Int? = null
    @Volatile var stopping = false
    var doorOpenStartTime = 0L
    var blockReason: String? = null
    var stateCheckTask: BleStateRecord? = null
    var keyMonitor: KeyMonitor? = null
    var scanSession: ScanSession? = null
    var lastActiveProbeTime = 0L
    var lockPendingAfterCooldown = false
    @Volatile var keyInRange = false
    var keyRssiValue: Int? = null
    var wakeLock: PowerManager.WakeLock? = null
    val mainHandler = Handler(Looper.getMainLooper())
    val scanCallback = BleScanCallback(this)
    val timeFormat = SimpleDateFormat("yyyy-MM-dd", Locale.US)
    val timeFormat2 = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)
    val stateLock = Any()
    val logEntries = ArrayList<String>()
    /**
     * Entries go away once a BluetoothGatt is no longer referenced. The map is synchronized
     * because it is reached from more than one thread.
     */
    val characteristicCache = Collections.synchronizedMap(WeakHashMap<BluetoothGatt, BluetoothGattCharacteristic>())
    var lastDiagStatus = ""
    var deviceLabel = ""
    val seenAddresses = LinkedHashSet<String>()
    /**
     * Starts at Int.MIN_VALUE, so any real RSSI reading is higher.
     */
    var bestRssi = Int.MIN_VALUE
    var lastFailCause = ""
    val logger = RecordStore()
    val farSamples = RecordStore()
    var connectRetry = 2000
    val gattCallback = BleGattCallback(this)
    val primaryCallback = BleCallback(this, 0)
    val tertiaryCallback = BleCallback(this, 2)
    val secondaryCallback = BleCallback(this, 1)
    val eventSink = ProximitySensorListener(0, this)

    /** 停止自动锁车并清空本轮锁车状态。 */
    fun stopAutoLock(reason: String) {
        // 非主线程调用时转到主线程执行
        if (Looper.myLooper() != Looper.getMainLooper()) {
            // Auto-lock state is changed only on the main thread. Calls from other threads are
            // re-posted there.
            mainHandler.post { stopAutoLock(reason) }
            return
        }
        autoLockArmed = false
        autoLockSource = null
        autoLockArmedAt = 0L
        cancelPendingLock()
        appendLog("📴 $reason，已停止自动锁车；车辆上线后靠近再离开会重新触发", false)
    }

    /** 取消一个尚未启动的解锁 PendingIntent 扫描。 */
    fun cancelUnlockScan() {
        // Does nothing when no unlock scan is queued.
        val pending = commandQueue ?: return
        mainHandler.removeCallbacks(pending)
        commandQueue = null
        appendLog("ℹ️ 待启动的解锁 PendingIntent 扫描已取消", false)
    }

    fun getConfigWarning(): String? {
        val address = prefs.getString("device_address", null)
        val baseUrl = prefs.getString("server_url", null)
        val pin = prefs.getString("pin", null)
        // At least one of the three automations has to be on. auto_unlock counts as on unless it
        // is saved as false.
        val hasLockTrigger = prefs.getBoolean("auto_unlock", true) ||
            prefs.getBoolean("auto_lock", false) ||
            prefs.getBoolean("driver_door_power", false)
        val backgroundEnabled = prefs.getBoolean("background_enabled", true)
        val directAccount = isDirectAccountMode()
        val missing = mutableListOf<String>()
        if (directAccount) {
            // In direct-account mode, the saved account replaces the server URL requirement.
            val ok = DirectAccount(this).loadConfig().optBoolean("configured", false)
            if (!ok) missing.add("直连账号未保存")
        } else if (baseUrl.isNullOrBlank()) {
            missing.add("服务器地址未保存")
        }
        if (pin.isNullOrBlank()) missing.add("PIN 未保存")
        if (address.isNullOrBlank()) missing.add("蓝牙历史钥匙未保存")
        if (!backgroundEnabled) {
            missing.add("后台常驻监测已关闭")
        }
        if (!hasLockTrigger) {
            missing.add("蓝牙自动化均未开启")
        }
        // Returns null when the configuration is complete.
        if (missing.isEmpty()) return null
        return "配置不完整：${missing.joinToString("、")}"
    }

    fun detectRssiTrend(rssi: Int, now: Long): RssiSample? {
        pruneStrongSightings(now)
        // Needs at least two samples left after pruning, otherwise no trend can be judged.
        if (logger.size < 2) return null
        val values = logger.map { (it.value as Number).toInt() }
        val latest = values.lastOrNull() ?: return null
        // The newest sample has to reach the threshold on its own, even if the median is strong.
        if (latest < rssi) return null
        val ordered = values.sorted()
        // Takes the lower median, so one spike can't pass the check. For example, sorted values of
        // -80, -72, -66 and -60 give -72.
        val robust = ordered[(ordered.size - 1) / 2]
        if (robust < rssi) return null
        // Stable case: the median is at least 2 dB above the threshold. For example, with a
        // threshold of -70, a median of -68 or higher passes.
        if (robust >= rssi + 2) {
            return RssiSample(robust, "强信号稳定")
        }
        val oldest = values.firstOrNull() ?: return null
        val recentMax = values.maxOrNull() ?: latest
        // Approach case: the latest and the strongest samples are both at least 1 dB above the
        // threshold, and the signal rose by 6 dB or more since the oldest sample. For example,
        // oldest -78 and latest -69 against a threshold of -70.
        if (latest >= rssi + 1 && recentMax >= rssi + 1 && latest - oldest >= 6) {
            return RssiSample(robust, "靠近趋势确认")
        }
        return null
    }

    /** 本地蓝牙锁车前的安全校验：有网走服务器校验，无网只保留 RSSI 车内保护。 */
    fun requestLocalLock(cb: LockCallback) {
        // The safety check is on by default.
        if (!prefs.getBoolean("lock_require_safe", true)) {
            appendLog("⚠️ 本地蓝牙锁车安全校验已按设置关闭，继续发送上锁指令", true)
            cb.onResult(true, "安全校验已关闭")
            return
        }
        // Without a validated network, a nearby-RSSI reading blocks the lock. Without such a
        // reading, the lock is allowed.
        if (!hasValidatedInternet()) {
            val nearby = describeNearbyRssi()
            if (nearby != null) {
                appendLog("🪑 本地蓝牙锁车已跳过（无网）：$nearby", false)
                cb.onResult(false, "无网且$nearby")
            } else {
                appendLog("⚠️ 本地蓝牙锁车安全预检：当前无网络，改用本地 BLE；仅保留 RSSI 车内保护", true)
                cb.onResult(true, "无网，继续本地蓝牙控制")
            }
            return
        }
        // With a validated network, the check runs on a new thread, so cb may be called off the
        // main thread.
        Thread(RemoteLockTask(this, 2, cb)).start()
    }

    /** 启动后台主动直连的周期任务（已有任务或已处于远场待命时不重复启动）。 */
    fun startBackgroundReconnect() {
        // No second task is started while one exists, or while far-field standby (alarmArmed) is
        // active.
        if (connectTask != null || alarmArmed) return
        val task = PreheatConnectTask(this, 1)
        connectTask = task
        appendLog("🔁 后台主动直连已启用：每 ${getConnectIntervalMs() / 1000} 秒尝试连接钥匙", false)
        // The first connect attempt runs 1.5 s after enabling.
        mainHandler.postDelayed(task, 1_500)
    }

    /**
     * 检查系统设置中无障碍服务是否仍启用；曾开启过却被关闭时，最多每 2 小时提醒一次。
     */
    fun checkAccessibilityKeepalive(now: String) {
        val svcEnabled = try {
            val enabledStr = Settings.Secure.getString(
                contentResolver, "enabled_accessibility_services") ?: ""
            val ourService = ComponentName(this, AccessibilityKeepaliveService::class.java)
            val entries = enabledStr.split(':')
            // The setting may hold either the full or the short component name, so both are
            // matched.
            entries.isNotEmpty() && entries.any {
                it.contains(ourService.flattenToString()) || it.contains(ourService.flattenToShortString())
            }
        } catch (e: Exception) { true }
        if (svcEnabled) {
            // 记录"期望开启"标记，用于之后判断是否被关闭
            if (!prefs.getBoolean("accessibility_expected", false))
                prefs.edit().putBoolean("accessibility_expected", true).apply()
            // Resetting to 0 lets the next detected disable warn right away.
            lastEventTime = 0  // 重置提醒间隔，下次再关时可再次提醒
            return
        }
        val expected = prefs.getBoolean("accessibility_expected", false)
        if (!expected) {
            // 没有"期望开启"记录时，只有保活曾成功写入过时间才继续检测
            val lastKeepaliveMs = try {
                getSharedPreferences("ble_wake_accessibility", MODE_PRIVATE)
                    .getLong("last_keepalive_at", 0L)
            } catch (e: Exception) { return }
            if (lastKeepaliveMs <= 0L) {
                return
            }
            prefs.edit().putBoolean("accessibility_expected", true).apply()
        }
        val nowMs = System.currentTimeMillis()
        // At most one reminder every 2 hours (7 200 000 ms).
        if (nowMs - lastEventTime < 2 * 60 * 60 * 1000L) return
        lastEventTime = nowMs
        Notifier.logJoined(
            "⚠️ 无障碍保活已被系统关闭（",
            now, " 自检发现）：进程会被降级，亮屏/解锁触发与 App 扫描回调可能延迟，请到系统设置重新开启",
            this, true
        )
    }

    /** 强制要求，或钥匙已丢失/超过 1 分钟未见时，标记需要重连。 */
    fun markReconnectPending(allowed: Boolean) {
        val nowMs = System.currentTimeMillis()
        val lastSeen = lastKeySeenAt
        // A lastKeySeenAt of 0 means the key was never seen, and that doesn't count as gone.
        val keyGoneLong = lastSeen > 0L && nowMs - lastSeen >= 60_000L
        if (allowed || keyLostSince > 0L || keyGoneLong) {
            acOnPending = true
            proximityDetected = false
        }
    }

    // ─── 前台通知 ─────────────────────────────────────────────

    fun startForegroundNotification(text: String): Boolean {
        val channelId = "byd_ble_keeper"
        val builder = NotificationBuilder(this, channelId)
        builder.notification.icon = 2131165285
        builder.contentTitle = NotificationBuilder.limitCharSequenceLength("BYD 蓝牙钥匙监测")
        builder.contentText = NotificationBuilder.limitCharSequenceLength(text)
        builder.setFlag(2)
        // -1 is the low notification priority.
        builder.priority = -1
        val notification = builder.build()
        return try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                BaseAdapter.startForeground(this, notification)
            } else {
                startForeground(1002, notification)
            }
            true
        } catch (e: SecurityException) {
            false
        } catch (e: Exception) {
            false
        }
    }

    fun clearKeyConnection(status: String, reason: String) {
        // 非主线程调用时转到主线程执行
        if (Looper.myLooper() != Looper.getMainLooper()) {
            // Connection state is cleared only on the main thread, for the same reason as in
            // stopAutoLock.
            mainHandler.post { clearKeyConnection(status, reason) }
            return
        }
        // Both values are read before they are cleared below, because they decide what gets
        // broadcast and restored.
        val wasConnected = keyConnected
        val wasKeeper = backgroundActive || lastKeyRssi != null
        keyConnected = false
        backgroundStartedAt = System.currentTimeMillis()
        logger.clear()
        lastKeyRssi = null
        if (wasKeeper) broadcastKeeperState(status, false)
        // The state broadcast still goes out when no key was connected. Notification, log and
        // auto-lock check run only after a real disconnect.
        if (!wasConnected) return
        startForegroundNotification(getDirectConnectStatus())
        appendLog("🔌 $reason，已清理钥匙连接状态并恢复后台重连", false)
        scheduleAutoLockCheck()
    }

    fun handleDirectConnectFailure(): Boolean {
        if (!backgroundMonitoring || foregroundBusy || bluetoothAdapter?.isEnabled != true) {
            return false
        }
        val nowMs = System.currentTimeMillis()
        resetAutoUnlockAfterLoss(nowMs, "主动直连连续未连上", true)
        retryCount++

        if (retryCount >= 5) {
            val why = "连续 ${retryCount} 次主动连接未命中"
            val alreadyFar = alarmArmed
            alarmArmed = true
            cancelPendingTasks()
            scanTimeoutTask?.let { mainHandler.removeCallbacks(it) }
            scanTimeoutTask = null
            releaseGatt()
            markReconnectPending(allowed = true)
            stopProximityListening()
            startDoorOpenDetection()
            val scanning = registerTargetScan("$why，远场待命", false)
            startForegroundNotification("远场待命：系统托管扫描等待钥匙")
            scheduleWakeupAlarm()
            armSensorTrigger()
            if (!alreadyFar) {
                appendLog("🌙 已进入远场省电待命：$why；${if (scanning) "系统托管扫描" else "系统发现通道暂不可用"}，5分钟一次主动 GATT 兜底${if (motionTriggerEnabled) "，走动/亮屏立即恢复直连" else "，亮屏立即恢复直连"}", false)
            }
            return true
        }

        // 连续失败 2 次起改等系统托管扫描；系统扫描不可用时辅助短扫
        if (retryCount >= 2 &&
            !registerTargetScan("主动直连连续 $retryCount 次未命中，等待系统发现钥匙", false)
        ) {
            return startShortScan(
                timeoutMs = 3_500,
                reason = "系统托管扫描不可用时辅助短扫",
                deferLog = false,
                far = true
            )
        }

        val interval = getConnectIntervalMs().coerceAtLeast(1L)
        // 约 5 分钟内的连接次数，至少 6 次
        val rounds = ((299_999L + interval) / interval).toInt()
        if (retryCount >= rounds.coerceAtLeast(6)) {
            return startShortScan(
                timeoutMs = 3_500,
                reason = "主动直连长时间未命中辅助短扫",
                deferLog = false,
                far = true
            )
        }

        // Below the thresholds, the only step is pocket compensation, and false means no scan was
        // started here.
        startPocketCompensation()
        return false
    }

    fun startShortScan(
        timeoutMs: Long,
        reason: String,
        deferLog: Boolean,
        far: Boolean
    ): Boolean {
        if (foregroundBusy) return false
        if (!isStatusEmpty()) return false
        if (!hasBluetoothPermissions()) return false
        val adapter = bluetoothAdapter ?: return false
        if (!adapter.isEnabled) return false

        val now = System.currentTimeMillis()
        if (lockVerifying) {
            finishUnfilteredScan(true)
        }
        // A short scan is already running, so the scan is only marked as far-field and no second
        // timeout is posted.
        if (activeConnectMode) {
            if (far) farFieldScan = true
            return true
        }

        // A near-field scan never interrupts a connect in progress or an open GATT. Far-field
        // scans go ahead anyway.
        if (!far && (connecting || gatt != null)) {
            return false
        }

        // Back-off measured from failWindowStart: 1 minute, then 4 minutes after one missed round,
        // then 8 minutes after three or more. deferLog=true skips this limit.
        if (!deferLog) {
            val windowAge = now - failWindowStart
            val interval = when {
                missedRounds >= 3 -> 60_000L * 8
                missedRounds >= 1 -> 60_000L * 4
                else -> 60_000L
            }
            if (windowAge < interval) return false
        }

        // All short-scan counters are cleared before the new round, so results from the previous
        // scan can't carry over.
        resetScanState()
        activeConnectMode = true
        activeReadyDetected = false
        shortScanMatches = 0
        shortScanKeySeen = false
        shortScanConnectTried = false
        farFieldScan = far
        lastDiagStatus = reason.ifBlank { "BLE 辅助短扫" }
        lastCheckTime = 0L
        shortScanStrongSeen = false
        shortScanTrendSeen = false
        shortScanSampleCount = 0
        shortScanStrongCount = 0

        val task = BleStateRecord(this, 2)
        farFieldTask = task
        // A negative timeout is clamped to 0 and fires on the next loop.
        mainHandler.postDelayed(task, timeoutMs.coerceAtLeast(0L))
        return true
    }

    override fun onBind(intent: Intent?): IBinder? = null
}
