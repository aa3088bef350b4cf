package com.fenvevia.ocean

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothManager
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import unnamed.BleStateRecord
import unnamed.DoorOpenTask
import unnamed.FeatureGate
import unnamed.GattCommandTask
import unnamed.JsonElementAdapter
import unnamed.KeeperBroadcastReceiver
import unnamed.LockCommandTask
import unnamed.MotionTriggerListener

class BleKeeperService : Service() {

    companion object {
        @Volatile
        var instance: BleKeeperService? = null

    }

    lateinit var prefs: SharedPreferences
    var bluetoothAdapter: BluetoothAdapter? = null
    var gatt: BluetoothGatt? = null
    var autoLockEnabled: Boolean? = null
    var autoLockOverride: Boolean = false
    var autoLockArmed: Boolean = false
    var backgroundMonitoring: Boolean = false
    val bleCallback = MotionTriggerListener(this)
    var delayedTask: BleStateRecord? = null
    var alarmTask: BleStateRecord? = null
    var periodicCheckTask: BleStateRecord? = null
    var alarmArmed2: Boolean = false
    var alarmScheduled: Boolean = false
    var alarmIntent: PendingIntent? = null
    var backgroundStartedAt: Long = 0L
    var keepAliveTask: DoorOpenTask? = null
    var alarmTask2: DoorOpenTask? = null
    var bluetoothStateReceiver: KeeperBroadcastReceiver? = null
    var foregroundBusy: Boolean = false
    var proximityDetected = false
    var gyroscope: Sensor? = null
    var sensorManager: SensorManager? = null
    var motionSensor: Sensor? = null
    var lastPingTime = 0L
    var lastLinkEventTime = 0L
    var keyLostAt = 0L
    var lastActivityTime = 0L
    /**
     * Starts at Int.MIN_VALUE so any real reading compares higher.
     */
    var bestRssi: Int = Int.MIN_VALUE
    var keyLastSeenAt: Long = 0L
    var cachedLockedResult: Boolean? = null

    var retryCount = 0
    var eventListener: GattCommandTask? = null

    var keyConnected = false
    var initialized = false

    // Whether the significant-motion trigger is currently requested
    var connecting = false

    @Volatile
    var connected = false

    var periodicCheckPaused = false
    var periodicCheckOverride = false

    var armed = false

    val mainHandler = Handler(Looper.getMainLooper()) // 主线程Handler
    val cancelTask = DoorOpenTask(this, 0)
    val stateLock = Any()

    var bonded = false

    /**
     * The trigger sensor is one-shot. connecting mirrors the real result of requestTriggerSensor,
     * so a refused or throwing request leaves it false and a later call can retry.
     */
    fun armSensorTrigger() {
        if (connecting) return
        val sm = sensorManager ?: return
        // The significant-motion sensor is looked up once and cached in gyroscope.
        val g = gyroscope ?: sm.getDefaultSensor(Sensor.TYPE_SIGNIFICANT_MOTION)?.also { gyroscope = it }
        if (g == null) {
            // initialized makes the missing-sensor notice log only once.
            if (!initialized) {
                initialized = true
                appendLog("ℹ️ 本机无显著运动传感器，远场待命期间仅靠亮屏/系统扫描/兜底闹钟发现钥匙", false)
            }
            return
        }
        var triggered = false
        try {
            triggered = sm.requestTriggerSensor(bleCallback, g)
        } catch (_: Exception) {
        }
        connecting = triggered
    }

    fun getDirectConnectStatus(): String {
        val maskedAddress = maskMacAddress(prefs.getString("device_address", null) ?: "")
        return "主动直连待命：$maskedAddress"
    }

    /**
     * Only one lock confirmation is pending at a time. A repeat call can only shorten it: it is
     * re-posted to fire at keyLostAt + timestamp. Example: lost at 10000, new wait 3000, now 12000
     * gives a 1000 ms delay. A later call with a longer wait changes nothing.
     */
    fun handleRssiDrop(rssi: Int, threshold: Int, hasRssi: Boolean, timestamp: Long) {
        val existing = eventListener
        if (existing != null) {
            val lostAt = keyLostAt
            if (lostAt > 0L && timestamp < lastLinkEventTime) {
                val now = System.currentTimeMillis()
                val previousLinkTime = lastLinkEventTime
                appendLog("⚡ 已明显走远（RSSI ${rssi}dBm <= ${threshold}dBm）：锁车确认从 ${previousLinkTime / 1000} 秒缩短到 ${timestamp / 1000} 秒", false)
                mainHandler.removeCallbacks(existing)
                lastLinkEventTime = timestamp
                // Clamped to 0 so a deadline that has already passed runs at once instead of
                // getting a negative delay.
                mainHandler.postDelayed(existing, (lostAt + timestamp - now).coerceAtLeast(0L))
            }
            return
        }
        val command = GattCommandTask(this, rssi, hasRssi, "RSSI ${rssi}dBm <= ${threshold}dBm")
        eventListener = command
        keyLostAt = System.currentTimeMillis()
        lastLinkEventTime = timestamp
        // Stored in seconds, default 5, clamped to 2..15 (so 5 becomes 5000 ms). It only decides
        // whether the log line gets the fast-confirm hint.
        val stableAfter = prefs.getInt("rssi_lock_stability_seconds", 5).coerceIn(2, 15) * 1000L
        val hint = if (timestamp < stableAfter) "（快确认：趁会话还活着发出上锁）" else ""
        appendLog("⏱️ 检测到弱信号准备锁车：RSSI ${rssi}dBm <= ${threshold}dBm，等待 ${timestamp / 1000} 秒确认$hint", false)
        mainHandler.postDelayed(command, timestamp)
    }

    fun armBackgroundAutoLock(reason: String) {
        // Calls from other threads are re-posted to the main looper, so the rest of this method
        // only runs there.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(LockCommandTask(this, reason, 3))
            return
        }
        // Arming happens once. Repeat calls neither re-arm nor log again.
        if (autoLockArmed) return
        autoLockArmed = true
        if (prefs.getBoolean("auto_lock", false)) {
            appendLog("🧭 后台自动锁车已布防: $reason", false)
        }
    }

    fun cancelFarFieldStandby(reason: String, shouldLog: Boolean) {
        // Nothing to undo when neither alarm flag is set, so repeat calls are cheap.
        if (!alarmArmed2 && !alarmScheduled) return
        alarmArmed2 = false
        alarmScheduled = false
        // If the cached intent is gone, an equivalent one is rebuilt so AlarmManager.cancel still
        // matches the registered alarm.
        val pending = alarmIntent ?: buildFarFieldAlarmIntent()
        alarmIntent = null
        try {
            (getSystemService(ALARM_SERVICE) as? AlarmManager)?.cancel(pending)
        } catch (e: Exception) {
            e.message
        }
        if (connecting) {
            connecting = false
            val g = gyroscope
            if (g != null) {
                try {
                    sensorManager?.cancelTriggerSensor(bleCallback, g)
                } catch (_: Exception) {
                }
            }
        }
        delayedTask?.let { mainHandler.removeCallbacks(it) }
        delayedTask = null
        if (shouldLog) appendLog("☀️ 已退出远场省电待命：$reason", false)
    }

    fun tryAutoUnlock() {
        // auto_unlock defaults to true and driver_door_power to false. Both flags and
        // isDriverDoorPowerEnabled must pass before anything is posted.
        if (!prefs.getBoolean("auto_unlock", true)) {
            val mode = if (isDirectAccountMode()) "账号直连" else "云端"
            appendLog("ℹ️ ${mode}解锁成功但未布防开门上电：自动解锁功能未开启", false)
            return
        }
        if (!prefs.getBoolean("driver_door_power", false)) return
        if (!isDriverDoorPowerEnabled()) return
        mainHandler.post(BleStateRecord(this, 16))
    }

    fun isKeeperEnabled(): Boolean = FeatureGate(this).isEnabled("ble_keeper")

    fun schedulePeriodicCheck(delayMs: Long) {
        // An explicit override bypasses the pause. The old task is removed first so only one
        // periodic check stays queued.
        if (periodicCheckPaused && !periodicCheckOverride) return
        periodicCheckTask?.let { mainHandler.removeCallbacks(it) }
        periodicCheckTask = BleStateRecord(this, 9).also {
            mainHandler.postDelayed(it, delayMs)
        }
    }

    override fun onCreate() {
        super.onCreate()
        instance = this
        prefs = getSharedPreferences("byd_ble_keeper", MODE_PRIVATE)
        // onDestroy still runs after this early stop, so its cleanup has to cope with fields that
        // are still null.
        if (!isKeeperEnabled()) {
            stopSelf()
            return
        }

        bluetoothAdapter = (getSystemService(BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter
        sensorManager = getSystemService(SENSOR_SERVICE) as? SensorManager
        motionSensor = sensorManager?.getDefaultSensor(Sensor.TYPE_PROXIMITY)
        lastPingTime = System.currentTimeMillis()
        
        // 通知渠道
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager::class.java).createNotificationChannel(
                NotificationChannel(CHANNEL_ID, "共享车辆蓝牙保活", NotificationManager.IMPORTANCE_LOW))
            getSystemService(NotificationManager::class.java).createNotificationChannel(
                NotificationChannel(ALARM_CHANNEL_ID, "定时自动锁车预警", NotificationManager.IMPORTANCE_HIGH).apply {
                    enableVibration(true)
                    // Starts at once, then alternates vibrate and pause in milliseconds: 500 on,
                    // 250 off, 500 on, 250 off, 800 on.
                    setVibrationPattern(longArrayOf(0, 500, 250, 500, 250, 800))
                    lockscreenVisibility = Notification.VISIBILITY_PUBLIC
                })
        }
        
        // 广播接收器
        val bluetoothStateReceiver = KeeperBroadcastReceiver(1, this)
        this.bluetoothStateReceiver = bluetoothStateReceiver
        val bluetoothStateFilter = IntentFilter().apply {
            addAction(BluetoothAdapter.ACTION_STATE_CHANGED)
            addAction(Intent.ACTION_SCREEN_ON)
            addAction(Intent.ACTION_USER_PRESENT)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            JsonElementAdapter.registerReceiverCompat(this, bluetoothStateReceiver, bluetoothStateFilter)
        } else {
            registerReceiver(bluetoothStateReceiver, bluetoothStateFilter)
        }
        
        startForegroundNotification("后台蓝牙监测待命")

        keepAliveTask?.let { mainHandler.removeCallbacks(it) }
        keepAliveTask = DoorOpenTask(this, 4).also {
            mainHandler.postDelayed(it, 60000L)
        }
        
        // Cleared before re-posting so only one 15-minute (900000 ms) task is queued. The
        // keep-alive task above fires after 60 s.
        cancelWatchdogAlarm()
        alarmTask2 = DoorOpenTask(this, 3).also {
            mainHandler.postDelayed(it, 900000L)
        }

        scheduleWakeAlarm(this)

        appendLog("🟢 后台蓝牙保活服务已启动", false)
        restoreKeySeenCache(shouldLog = true)
        saveServiceAliveAt(System.currentTimeMillis())
        mainHandler.post(cancelTask)
        checkAccessibilityKeepalive("service created")
        refreshKeeper("service created")
    }

    override fun onDestroy() {
        // Cleared only if it still points here, so a newer instance is not unset.
        if (instance === this) instance = null
        connected = false
        keepAliveTask?.let { mainHandler.removeCallbacks(it) }
        keepAliveTask = null
        cancelWatchdogAlarm()
        bluetoothStateReceiver?.let {
            try {
                unregisterReceiver(it)
            } catch (ignored: Exception) {
            }
        }
        bluetoothStateReceiver = null
        cancelPendingTasks()
        stopBackgroundMonitor()
        stopProximityListening()
        if (connecting) {
            connecting = false
            gyroscope?.let {
                try {
                    sensorManager?.cancelTriggerSensor(bleCallback, it)
                } catch (ignored: Exception) {
                }
            }
        }
        resetScanState()
        cancelUnlockScan()
        finishUnfilteredScan(false)
        stopLeScan()
        // The system scan stops only when background monitoring is off, the config has a warning,
        // or the feature is gated off. Otherwise it keeps running after the service ends.
        if (this::prefs.isInitialized &&
            (!prefs.getBoolean("background_enabled", true) || getConfigWarning() != null || !isKeeperEnabled())
        ) {
            stopSystemScan("后台监测已停止", true)
        }
        releaseGatt()
        logConnectFailureSummary("服务停止")
        synchronized(stateLock) { flushLogs() }
        mainHandler.removeCallbacks(cancelTask)
        // Runs last to drop every queued main-thread callback, including any posted by the cleanup
        // calls above.
        mainHandler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }
}
