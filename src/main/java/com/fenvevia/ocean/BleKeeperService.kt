/*
 * Runs as a long-lived Android foreground service that watches one saved BLE key address and turns
 * its signal strength into automatic unlock, lock and power commands for a vehicle. Sightings come
 * from a system-managed PendingIntent target scan, filtered and unfiltered helper scans, a preheat
 * scan and a periodic direct GATT connect loop. They feed handleKeyDiscovered and evaluateRssi,
 * which keep two RSSI windows and choose between unlock, a delayed lock confirmation or nothing.
 * Commands pass through handleCommand and triggerBackgroundCommand to a local BLE auth session, an
 * account-direct request or a cloud HTTP call, and a finished command reports back through
 * onCommandFinished. After five missed direct connects the service enters far-field standby, which
 * a 5-minute alarm, the significant-motion trigger and system scan deliveries end. Log lines are
 * buffered under stateLock and written to app files and the Downloads folder.
 */
package com.fenvevia.ocean

import android.annotation.SuppressLint
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.ComponentName
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import android.provider.MediaStore
import android.provider.Settings
import com.fenvevia.ocean.btkey.model.WatchBlueToothKeyStatInfo
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Collections
import java.util.Date
import java.util.LinkedHashSet
import java.util.Locale
import java.util.UUID
import java.util.WeakHashMap
import java.util.concurrent.atomic.AtomicBoolean
import com.google.gson.Gson
import org.json.JSONObject
import unnamed.AccessibilityKeepaliveService
import unnamed.AccountSettings
import unnamed.AccountDirectCommandTask
import unnamed.AuthCallback
import unnamed.AuthStatusReader
import unnamed.ServiceTask
import unnamed.BleAuthInfo
import unnamed.BleAuthSession
import unnamed.BleCallback
import unnamed.BleGattCallback
import unnamed.BleScanCallback
import unnamed.BleScanHelper
import unnamed.CloudCommandTask
import unnamed.CloudPowerOffTask
import unnamed.CommandEndTask
import unnamed.CommandResultTask
import unnamed.DirectStatusClient
import unnamed.FeatureGate
import unnamed.ForegroundServiceIntents
import unnamed.RssiLockConfirmTask
import unnamed.KeeperAction
import unnamed.KeeperBroadcastReceiver
import unnamed.KeeperCallback
import unnamed.KeeperController
import unnamed.KeeperMonitor
import unnamed.KeeperState
import unnamed.KeeperStatus
import unnamed.KeyMonitor
import unnamed.LocalBleFailureHandler
import unnamed.LocalBleResultCallback
import unnamed.LocalCommandCallback
import unnamed.LocalSessionCallback
import unnamed.LockCallback
import unnamed.ServiceReasonTask
import unnamed.LockFinishAction
import unnamed.LogEntry
import unnamed.MainThreadCommandRunnable
import unnamed.MotionTriggerListener
import unnamed.NotificationBuilder
import unnamed.Notifier
import unnamed.PendingIntentApi26
import unnamed.PermissionChecks
import unnamed.PreheatConnectTask
import unnamed.PreheatJob
import unnamed.ProximitySensorListener
import unnamed.ReceiverCompat
import unnamed.LockSafetyCheckTask
import unnamed.ServiceFlagTask
import unnamed.RssiSample
import unnamed.ScanIntentFactory
import unnamed.ScanPendingIntents
import unnamed.ScanResultTask
import unnamed.ServiceCompat
import unnamed.ServiceController
import unnamed.ScanSession
import unnamed.ScreenOffReceiver
import unnamed.SessionCommandTask
import unnamed.SessionEndCallback
import unnamed.SessionListener
import unnamed.SessionRssiCallback
import unnamed.SessionStartCallback
import unnamed.SessionTimeoutCallback
import unnamed.TargetScanCallback
import unnamed.TimeoutTask
import unnamed.VehiclePollTask

/**
 * Background service that watches for the saved BLE key.
 *
 * Long-running service that keeps the BLE key link, background scanning, auto-lock and log
 * buffering together. Its state fields are mostly changed from mainHandler or after a hop onto the
 * main looper.
 *
 * Foreground service that keeps watch over the BLE key link and drives automatic lock and unlock.
 * Its state fields are read and written on the main looper, apart from those marked volatile.
 *
 * Background keeper for the saved key. Each start command is routed by action, and the mutable
 * fields below carry state between commands and posted tasks on the main handler.
 */
@SuppressLint("MissingPermission")
class BleKeeperService : Service() {
    // region 状态字段
    var lockGraceUntil: Long = 0L
    /**
     * isBtKeyLocalAvailable stamps this field when it refreshes autoLockEnabled from the feature
     * gate. The cached flag is then reused until 60,000 ms have passed since this time, after
     * which the gate is read again.
     */
    var lastScanTime: Long = 0L
    var scanWakeLock: PowerManager.WakeLock? = null
    var lockResult: Boolean? = null
    var missingMotionSensorLogged = false
    var lastDriverDoorWarningAt = 0L
    var lastBluetoothRestoreAt: Long = 0L
    var connectTask: PreheatConnectTask? = null
    /**
     * Time at which cachedLockedResult was stored, either by updateLockedState or by a successful
     * remote or local lock-state read. Both readers reuse the cache only while now minus this
     * stamp is at most 15,000 ms.
     */
    var cachedLockedResultAt: Long = 0L
    @Volatile var armed = false
    var bluetoothRestoreTask: Runnable? = null
    var lastPingTime: Long = 0L
    var lastAction: String? = null
    var lastLockTime: Long = 0L
    var activeConnectMissCount = 0
    /**
     * Pocket-compensated RSSI of the latest sighting, that is the raw value plus 10 when
     * compensation applied, as set by handleKeyDiscovered. computeRssiPollDelay compares it with
     * the unlock thresholds. describeRecentRssi falls back to lastRssi when it is null.
     */
    var effectiveRssi: Int? = null
    var lastCommandAt: Long = 0L
    /**
     * Holds the cached result of the ble_local feature gate checked in isBtKeyLocalAvailable, not
     * the auto_lock preference. It stays null until the first check, and a gate check that throws
     * is cached as false.
     */
    var autoLockEnabled: Boolean? = null
    var cachedRssi: Int? = null
    var doorOpenStartTime: Long = 0L
    var lastStatus: String? = null
    var alarmArmed = false
    var localCommandHandled = false
    var batchCount = 0
    @Volatile
    var scanning: Boolean = false
    var keyRssiTime: Long = 0L
    var candidateCount = 0
    var lastError: String? = null
    /**
     * True while a far-field fallback alarm is set. scheduleFarFieldAlarm refuses to set a second
     * alarm while it is true. The far-field alarm action clears it when the alarm arrives, and
     * cancelFarFieldStandby clears it when standby ends.
     */
    var alarmScheduled = false
    var authCompleted = false
    /**
     * Wall-clock time of the latest key sighting. A value of 0 means the key has not been seen in
     * this process and no cache was restored. markReconnectPending and describeRecentRssi both
     * treat 0 as unknown rather than as a very old sighting.
     */
    var keyLastSeenAt: Long = 0L
    var guardEnabled = false
    var reconnecting = false
    var gattCommandTask: RssiLockConfirmTask? = null
    var connectFailCount = 0
    /**
     * Throttle stamp for persisting sightings. handleKeyDiscovered writes the last_key_seen_*
     * preferences at most once per 15,000 ms, so a burst of scan results costs only one disk
     * write.
     */
    var keySightingSavedAt = 0L
    var lastActionSentAt: Long = 0L
    /**
     * Set by the first onStartCommand that reaches the default branch. That first command does not
     * refresh, because onCreate has already run refreshKeeper. Every later default-branch command
     * does refresh.
     */
    var bleStarted = false
    var autoLockRunnable: Runnable? = null
    var lastSeenTime: Long = 0L
    var keepAliveRunnable: Runnable? = null
    var doorOpenTask: ServiceTask? = null
    var logFlushTask: ServiceTask? = null
    var retryRunnable: Runnable? = null
    @Volatile var connectedFlag = false
    var checkTask: ServiceTask? = null
    var lastCheckTime = 0L
    var btEnabled: Boolean? = null
    var serviceFlag = false
    var serviceStopping = false
    /**
     * Time of the last far-field probe started by tryDirectConnect. Calls made sooner than their
     * minIntervalMs after this stamp are refused.
     */
    var lastDirectProbeAt = 0L
    /**
     * Time the last accessibility unlock scan was accepted. A second trigger within 20,000 ms is
     * merged into that scan instead of starting another one.
     */
    var unlockScanTriggerAt = 0L
    var proximityDetected = false
    @Volatile var keyInRange = false
    /**
     * Start of the current key absence. restoreKeySeenCache sets it to the cached sighting time.
     * resetAutoUnlockAfterLoss re-arms auto-unlock once now minus this value reaches 30 minutes.
     * markReconnectPending treats any positive value as a lost key.
     */
    var keyLostSince = 0L
    var scanIntent: PendingIntent? = null
    var alarmIntent: PendingIntent? = null
    var sensorRegistered = false
    /**
     * Counts consecutive short-scan rounds that started but saw no candidate advertisement.
     * stopShortScan raises or resets it, and startShortScan uses it to choose a 1, 4 or 8-minute
     * back-off.
     */
    var missedRounds = 0
    var connectAttempted = false
    var rssiSampleCount = 0
    var baseTimeMs: Long = 0L
    var lastAbsenceCheck: Long = 0L
    var commandDeadline: Long = 0L
    var bleEnabled = false
    var lastActiveProbeTime: Long = 0L
    var lockCommandTask: ServiceReasonTask? = null
    var connectTimeoutRecord: ServiceTask? = null
    var alarmWakeRequested = false
    var lastSightingLogAt = 0L
    var cachedLogFileUri: Uri? = null
    var lastDirectConnectLogAt = 0L
    /**
     * Assigned on the first line of onCreate, before any other work. appendLog and onDestroy check
     * isInitialized before reading it.
     */
    lateinit var prefs: SharedPreferences
    var scheduleCount = 0
    var bluetoothStateReceiver: KeeperBroadcastReceiver? = null
    var bluetoothAdapter: BluetoothAdapter? = null
    /**
     * Id for the next result notification from notifyAutoBleResult. It cycles through 2000..2099,
     * so after 100 results the ids are reused and newer notifications replace older ones.
     */
    var nextActionNotificationId = 2000
    var sensorManager: SensorManager? = null
    var keepAliveRecord: ServiceTask? = null
    /**
     * True from a startShortScan setup until stopShortScan. While it is set, startShortScan
     * returns true without starting another scan, and target PendingIntent hits are handed to
     * stopShortScan.
     */
    var shortScanActive = false
    var backgroundStartedAt: Long = 0L
    var gatt: BluetoothGatt? = null
    @Volatile
    var keyConnected = false
    var scanRestartTask: ServiceTask? = null
    var significantMotionSensor: Sensor? = null
    @Volatile
    var connected = false
    var keepAliveIntent: PendingIntent? = null
    var scanStopTask: ServiceTask? = null
    var autoLockArmed = false
    var keyLastSeenMs: Long = 0L
    var acOnSent = false
    var wakeIntent: PendingIntent? = null
    var acOnPending = false
    var alarmRecord: ServiceTask? = null
    var lastAuthTime: Long = 0L
    var deviceLabel: String? = null
    var cancelTask: ServiceTask? = null
    var connecting = false
    @Volatile
    var gattBusy = false
    var scanStarted = false
    var authRequested = false
    /**
     * Start of the window that startShortScan measures its back-off from. A new short scan is
     * allowed only once now minus this value reaches the 1, 4 or 8-minute interval chosen from
     * missedRounds.
     */
    var failWindowStart: Long = 0L
    var keySource: String? = null
    var deviceName: String? = null
    var restartIntent: PendingIntent? = null
    @Volatile var stopRequested = false
    var deliveryTask: ServiceTask? = null
    var keyPresentSince: Long = 0L
    /**
     * Last known door-lock state, shared by isVehicleLockedRemote, isVehicleLockedLocal and
     * updateLockedState. An unknown read is never stored here, so the next read asks again.
     */
    var cachedLockedResult: Boolean? = null
    var failureTimeoutTask: ServiceTask? = null
    /**
     * When true, isAutoLockSuppressed reports suppression whatever lockGraceUntil holds, and
     * checkKeyDisconnectTimeout then does nothing.
     */
    var autoLockBlocked = false
    var lastRssiAt = 0L
    var cachedLogFileName: String? = null
    /**
     * Pocket-compensation reason of the latest sighting, or null when no compensation applied.
     * rssiText and pocketAdjustedThreshold only check whether it is null.
     */
    var keyPocketReason: String? = null
    var lastAccuracy: Float = 0f
    var lastLockAttemptAt: Long = 0L
    var scanTimeoutRunnable: Runnable? = null
    var lastUnlockAt = 0L
    var stillDetected = false
    var lastStatusAt: Long = 0L
    var doorsLocked: Boolean? = null
    var lastMotionAt = 0L
    /**
     * Raw RSSI of the latest sighting in dBm. Lock decisions read this raw value: the
     * lock_threshold checks, scheduleAutoLockCheck and keepAutoLockArmed. Unlock decisions use the
     * compensated effectiveRssi instead.
     */
    var lastRssi: Int? = null
    var gearCount = 0
    @Volatile var scanInProgress = false
    /**
     * Raw RSSI of the latest sighting at or above inside_threshold, paired with insideSeenAt.
     * inCarProtectionReason reports it and blocks locking for 30 seconds after such a strong
     * sighting.
     */
    var insideSeenRssi: Int? = null
    var lastPollAt: Long = 0L
    var authSession: BleAuthSession? = null
    var cachedKeyLabel: String? = null
    var farFieldTask: ServiceTask? = null
    var pendingAuthSession: BleAuthSession? = null
    var preheatConnectTask: PreheatConnectTask? = null
    var hasAuthOverride = false
    var lastFarFieldAt: Long = 0L
    /**
     * Far-field standby flag, set by handleDirectConnectFailure after five missed connects. While
     * it is set, startBackgroundReconnect and tryActiveConnect refuse to run. Alarms, scan
     * deliveries, discovery and tryDirectConnect lead out of it.
     */
    var farFieldStandby = false
    @Volatile var commandInFlight = false
    var lastErrorCode: Int? = null
    /**
     * Bound to the main looper, so everything posted here runs on the main thread.
     *
     * Bound to the main looper, so every postDelayed task here runs on the main thread, in order
     * with onStartCommand.
     */
    val mainHandler = Handler(Looper.getMainLooper()) // 主线程Handler
    val primaryTask = ServiceTask(this, 0)
    val keeperCallback = KeeperCallback(this)
    /**
     * Day key used to group buffered log lines into per-day files. SimpleDateFormat is not
     * thread-safe, and appendLog only formats with it inside synchronized(stateLock).
     */
    val logDateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.US)
    /**
     * Monitor guarding logEntries and logFlushRunnable. appendLog adds entries and may flush while
     * holding it, and onDestroy takes it for the final flush.
     */
    val stateLock = Any()
    val logEntries = ArrayList<LogEntry>()
    /**
     * Distinct device addresses seen by the current unfiltered scan. The set drops repeats, so its
     * size is the device count in the summary log. clearUnfilteredScanState empties it.
     */
    val seenAddresses = LinkedHashSet<String>()
    val proximityListener = ProximitySensorListener(0, this)
    val scanCallback = BleScanCallback(this)
    // endregion

    @Volatile
    var active: Boolean? = null

    val keeperTask = ServiceTask(this, 0)
    var sensorListening = false
    var moving = false
    var motionTimeoutTask: Runnable? = null
    var lastDoorState: Boolean? = null
    var pendingAction: String? = null
    var pendingActionRssi: Int? = null
    var lastActionRssi: Int? = null
    var lastActionAt = 0L
    var lockConfirmTask: RssiLockConfirmTask? = null
    var eventListenerStartedAt = 0L
    var doorClosed: Boolean? = null
    var doorCheckPending = false
    var doorCheckStartedAt = 0L
    var doorOpened = false
    val dateTimeFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
    var contentUri: Uri? = null
    var connectLabel: String? = null
    var connectRetryTask: ServiceTask? = null
    var insideSeenAt = 0L
    var lastLockAt = 0L
    var lastKeepaliveAt = 0L
    var unlockInProgress = false
    var lockInProgress = false
    var commandRetryCount = 0
    var notificationShown = false
    var foregroundStarted = false
    var pulseCount = 0
    var pulseMissCount = 0
    var pulseAlarmIntent: PendingIntent? = null
    var pulseTask: ServiceTask? = null
    var systemScanRegistered = false
    var targetScanStopIntent: PendingIntent? = null
    var scanPulseTask: ServiceTask? = null
    var lastPulseAt = 0L
    var lastWatchdogAt = 0L
    var watchdogCount = 0
    var lastBluetoothEnabled: Boolean? = null
    var lastBluetoothChangeAt = 0L
    var autoLockOverride = false
    var foregroundBusy = false
    var backgroundMonitoring = false
    var scanTimeoutTask: Runnable? = null
    var farFieldLogged = false
    var wakeAlarmIntent: PendingIntent? = null
    var receiverRegistered = false
    /**
     * Unlock window of (time, compensated RSSI) pairs. evaluateRssi appends them in time order and
     * pruneStrongSightings trims the window to the last 4,000 ms. detectRssiTrend reads it, and
     * disconnects and stopBackgroundMonitor clear it.
     */
    val unlockSamples = ArrayDeque<Pair<Long, Int>>()
    /**
     * Lock window of (time, raw RSSI) pairs kept for 25,000 ms. evaluateRssi clears it as soon as
     * a reading rises more than 3 dB above lock_threshold.
     */
    val lockSamples = ArrayDeque<Pair<Long, Int>>()
    var keeperMonitor: KeeperMonitor? = null
    var startCount = 0
    var keepAliveAlarmTask: ServiceTask? = null
    var keepAliveAlarmIntent: PendingIntent? = null

    /**
     * Only acts while unfilteredScanActive is set. Every callback bumps unfilteredCallbackCount and every non-blank
     * address goes into seenAddresses, so the log's totals cover all devices seen, not just the
     * key.
     */
    fun handleUnfilteredScanResult(result: ScanResult?) {
        if (!unfilteredScanActive || result == null) return
        unfilteredCallbackCount++
        val address = result.device?.address.orEmpty()
        if (address.isNotBlank()) seenAddresses.add(address)
        // The saved address is trimmed and compared case-insensitively. A blank saved address
        // never matches, so the scan keeps counting devices but cannot end early.
        val saved = prefs.getString("device_address", null)?.trim().orEmpty()
        if (saved.isNotBlank() && address.equals(saved, ignoreCase = true)) {
            handleKeyDiscovered(address, result.rssi, "wake-pulse-diagnostic-scan", null, null)
            // Set before stopUnfilteredScan below, because that method snapshots unfilteredKeySeen
            // to decide whether to connect. Reversing the two lines would end the scan without a
            // connect attempt.
            unfilteredKeySeen = true
            val label = unfilteredScanLabel.ifBlank { "无过滤扫描" }
            appendLog("\uD83C\uDFAF $label 发现保存钥匙：${maskMacAddress(address)}，RSSI=${rssiLabel(result.rssi)}，累计回调=$unfilteredCallbackCount，设备=${seenAddresses.size}", false)
            stopUnfilteredScan(true)
        }
    }

    var directConnecting = false

    var directConnectTimeoutTask: Runnable? = null

    /**
     * Stops the callback scan that the preheat path runs with targetScanCallback and restores
     * every preheat field to its idle value. The RSSI sentinel Int.MIN_VALUE and a zero count and
     * start time mark that no preheat is running. The pulse and stop tasks are removed first so
     * neither fires after the scan has ended.
     */
    fun stopLeScan() {
        scanPulseTask?.let(mainHandler::removeCallbacks)
        scanPulseTask = null
        scanStopTask?.let(mainHandler::removeCallbacks)
        scanStopTask = null
        try { bluetoothAdapter?.bluetoothLeScanner?.stopScan(targetScanCallback) } catch (_: Exception) {}
        preheatScanning = false; preheatAddress = null; preheatDevice = null; preheatRssi = Int.MIN_VALUE; preheatConnectable = null; preheatResultCount = 0; preheatScanStartedNanos = 0L
        // The wake lock is released only when preheatWakeLockHeld marked it as taken here, and only if it
        // is still held.
        if (preheatWakeLockHeld) {
            preheatWakeLockHeld = false
            try {
                val lock = wakePulseWakeLock
                if (lock != null && lock.isHeld) lock.release()
            } catch (_: Exception) {}
        }
    }

    /**
     * Heartbeat reached from the keepalive intents and alarms. The previous alive stamp is read
     * before saveServiceAliveAt overwrites it, so gap measures how long the service went without
     * recording itself alive. A first run with no stamp gives a gap of 0.
     */
    fun checkServiceAlive(origin: String, logAlive: Boolean) {
        val now = System.currentTimeMillis()
        val previous = prefs.getLong("service_alive_at", 0L)
        saveServiceAliveAt(now)
        checkAccessibilityKeepalive(origin)
        // With force=true, the 30-minute auto-unlock reset only applies when nothing is
        // monitoring, connecting or holding a GATT link.
        resetAutoUnlockAfterLoss(now, "服务保活自检", true)
        startForegroundNotification(describeState())
        val gap = if (previous > 0L) now - previous else 0L
        // 15 × 60 × 1000 = 900,000 ms. A gap that long is logged as an outage, whatever
        // logAlive says.
        if (gap >= 15 * 60 * 1000L) {
            appendLog("⚠️ 后台服务存活日志断档 ${formatDuration(gap)}，已由${origin}唤回并自检", false)
        } else if (logAlive) {
            appendLog("\uD83E\uDDF7 ${origin}，后台服务存活确认", false)
        }
        // There are three outcomes. If nothing is monitoring and the foreground is idle,
        // refreshKeeper rebuilds everything. If monitoring runs with an idle foreground, the
        // target scan is re-registered only when Bluetooth is on and the key is not connected. If
        // the foreground is busy, nothing further happens.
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

    /**
     * Samples are appended in time order, so trimming from the head until the first sample is
     * inside 25,000 ms leaves exactly the recent window. Example: at now 100,000, a sample at
     * 74,000 (age 26,000) is dropped, while one at 76,000 (age 24,000) stays with everything after
     * it.
     */
    fun pruneRecentSightings(now: Long) {
        while (lockSamples.isNotEmpty() && now - lockSamples.first().first > 25_000L) {
            lockSamples.removeFirst()
        }
    }

    /**
     * Same head-trim as pruneRecentSightings with a 4,000 ms window. detectRssiTrend calls it
     * before reading, so trends only use the last four seconds of unlock samples.
     */
    fun pruneStrongSightings(now: Long) {
        while (unlockSamples.isNotEmpty() && now - unlockSamples.first().first > 4_000L) {
            unlockSamples.removeFirst()
        }
    }

    /** 停止系统托管的 PendingIntent 目标扫描。 */
    fun stopSystemScan(reason: String, logIt: Boolean) {
        // Below API 26 there is no PendingIntent scan to stop, so only the flags are cleared. On
        // API 26+ the cached targetScanStopIntent is used; if none is cached, a new intent from
        // ScanIntentFactory is built and cached for later stops.
        val wasRegistered = targetScanRegistered
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val pending = targetScanStopIntent ?: ScanIntentFactory.createTargetScanIntent(this).also {
                targetScanStopIntent = it
            }
            try {
                bluetoothAdapter?.bluetoothLeScanner?.stopScan(pending)
            } catch (_: Exception) {
            }
        }
        // The flags are cleared whether or not stopScan succeeded, so the next registerTargetScan
        // issues a fresh registration instead of trusting the old one.
        targetScanRegistered = false; registeredTargetMac = null
        if (wasRegistered && logIt) {
            appendLog("🛰️ 系统托管目标扫描已暂停 ($reason)", false)
        }
    }

    /**
     * Starts one direct GATT connect to the key outside the periodic loop. It returns early while
     * local BLE control holds the radio, when Bluetooth or permissions are missing, when the
     * address is not a valid MAC, and when a link or connect attempt already exists.
     */
    fun connectToKeyDirect(address: String, source: String) {
        if (isLocalBleBusy()) return
        val adapter = bluetoothAdapter ?: return
        if (!adapter.isEnabled || !hasBluetoothPermissions()) return
        val device = try {
            adapter.getRemoteDevice(address)
        } catch (_: IllegalArgumentException) {
            return
        }
        // The pending scan timeout is removed before the gatt/connecting check. It is therefore
        // gone even when that check returns, because a connect is either about to start or already
        // running.
        scanTimeoutTask?.let(mainHandler::removeCallbacks)
        scanTimeoutTask = null
        if (gatt != null || connecting) return
        val now = System.currentTimeMillis()
        connecting = true
        connectAttempted = false
        startPocketCompensation()
        // Holds a partial wake lock for the connect timeout plus 1,500 ms, so the device stays
        // awake until the timeout task below can run.
        acquireGattAttemptWakeLock(activeConnectTimeoutMs())
        if (now - lastDirectConnectLogAt >= 30_000L) {
            lastDirectConnectLogAt = now
            appendLog("🔗 后台主动直连钥匙: ${maskMacAddress(address)} ($source)", false)
        }
        directConnectTimeoutTask?.let(mainHandler::removeCallbacks)
        // A ServiceReasonTask with code 2 carries the address and runs after
        // activeConnectTimeoutMs, which is 5,000 ms by default. Any earlier timeout task was
        // removed just above, so only one is pending.
        val timeout = ServiceReasonTask(this, address, 2)
        directConnectTimeoutTask = timeout
        mainHandler.postDelayed(timeout, activeConnectTimeoutMs())
        try {
            gatt = connectGatt(device, address, "直连监测:$source", now)
        } catch (error: Exception) {
            // Clears the in-progress flag so a later call is not blocked by the gatt/connecting
            // guard.
            connecting = false
            recordGattFailure("后台主动直连启动失败: ${error.message}", true)
            // handleDirectConnectFailure returns true when it entered far-field standby or started
            // a short scan. Only when it did neither does the service fall back to
            // resumeBackgroundWake.
            if (!handleDirectConnectFailure()) {
                resumeBackgroundWake()
            }
        }
    }

    /**
     * Clears the pending door-open check and its state. active is set to false rather than null.
     * fullReset also clears the proximity and door-opened flags; stopBackgroundMonitor asks for a
     * full reset.
     */
    fun resetDoorCheckState(fullReset: Boolean) {
        doorOpenTask?.let(mainHandler::removeCallbacks)
        doorOpenTask = null
        active = false
        doorClosed = null
        doorCheckPending = false
        if (fullReset) {
            proximityDetected = false
            doorOpened = false
        }
        doorCheckStartedAt = 0L
    }

    /**
     * Re-enables auto-unlock once the key is judged to have left. Forgetting a remembered unlock
     * resets the 45-second repeat guard in handleCommand, and clearing unlockSamples keeps
     * readings from before the departure out of the next trend.
     */
    fun onKeyLeftCar(source: String) {
        if (!autoLockOverride) return
        autoLockOverride = false
        if (lastAction == "unlock") {
            lastAction = null
            lastActionSentAt = 0L
        }
        unlockSamples.clear()
        appendLog("ℹ️ 已确认离车，重新启用自动解锁布防（$source）", false)
    }

    /** 取消兜底闹钟及其回调。 */
    fun cancelWatchdogAlarm() {
        // When no intent was cached, a rebuilt foregroundScanAlarmIntent is used.
        // AlarmManager.cancel matches on the action and request code, so the rebuilt intent can
        // reach an alarm set earlier.
        keepAliveAlarmTask?.let(mainHandler::removeCallbacks)
        keepAliveAlarmTask = null
        val intent = keepAliveAlarmIntent ?: foregroundScanAlarmIntent()
        keepAliveAlarmIntent = null
        try {
            (getSystemService(Context.ALARM_SERVICE) as? AlarmManager)?.cancel(intent)
        } catch (_: Exception) {
        }
    }

    /**
     * Describes the latest sighting for logs, or returns null. The result is null when the saved
     * address and lastKeyAddress are both set and differ, when there is no raw RSSI, when the key
     * was never seen, when the clock moved back, or when the sighting is older than windowMs.
     */
    fun describeRecentRssi(windowMs: Long): String? {
        val savedAddress = prefs.getString("device_address", null)
            ?.trim()
            .orEmpty()
        val sourceAddress = lastKeyAddress.orEmpty()
        if (savedAddress.isNotBlank() && sourceAddress.isNotBlank() && !savedAddress.equals(sourceAddress, ignoreCase = true)) return null
        val seenAt = keyLastSeenAt
        val sourceRssi = lastRssi ?: return null
        val effectiveRssi = effectiveRssi ?: sourceRssi
        val age = System.currentTimeMillis() - seenAt
        if (seenAt <= 0L || age < 0L || age > windowMs) return null
        return "${formatDuration(age)}前，RSSI=${rssiText(keyPocketReason, sourceRssi, effectiveRssi)}"
    }

    /**
     * Link state and address are captured before the fields are cleared. The disconnect broadcast
     * therefore goes out only if something was linked, and it carries the address that was in use.
     */
    fun stopBackgroundMonitor() {
        val wasRunning = keyConnected || keeperConnected
        val address = gattAddress ?: lastKeyAddress
        cancelFarFieldStandby("停止后台监测", false)
        backgroundMonitoring = false
        releaseAuthSession("停止后台监测")
        keyConnected = false
        backgroundStartedAt = 0L
        scanTimeoutTask?.let(mainHandler::removeCallbacks)
        scanTimeoutTask = null
        directConnectTimeoutTask?.let(mainHandler::removeCallbacks)
        directConnectTimeoutTask = null
        cancelBackgroundReconnect()
        resetDoorCheckState(true)
        unlockSamples.clear()
        lockSamples.clear()
        effectiveRssi = null
        keyPocketReason = null
        stopProximityListening()
        if (wasRunning) {
            broadcastKeeperState(address, false)
        }
    }

    /**
     * Marks the key as still near the car. With autoLockOverride set, handleCommand skips
     * auto-unlock and computeRssiPollDelay drops to the 10-second idle poll. Calls from other
     * threads are reposted as ServiceReasonTask code 11.
     */
    fun beginLeaveCarCheck(origin: String) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(ServiceReasonTask(this, origin, 11))
            return
        }
        autoLockOverride = true
        if (lastAction == "unlock") {
            lastActionSentAt = System.currentTimeMillis()
        }
        appendLog(origin, false)
    }

    fun recordGattFailure(cause: String, logNow: Boolean) {
        val now = System.currentTimeMillis()
        // Only the first failure in a window is logged and arms the 300,000 ms (5 min) task. Later
        // failures just raise gattFailureCount and keep the latest cause.
        if (gattFailureCount == 0) {
            gattFailureSince = now
            gattFailureCount = 1
            gattFailureReason = cause
            appendLog("⏱️ GATT 连接失败：$cause", logNow)
            // Only one summary task is queued per failure window. flushGattFailureSummary removes
            // it and zeroes the counters, so the next failure opens a new window and is logged on
            // its own again.
            if (gattFailureSummaryTask == null) {
                gattFailureSummaryTask = ServiceTask(this, 8).also {
                    mainHandler.postDelayed(it, 300_000L)
                }
            }
        } else {
            gattFailureCount++
            gattFailureReason = cause
        }
    }

    /** 完全停止所有后台监测（手动断开） */
    fun stopAllMonitoring() {
        // Teardown runs in this order: preheat scan, reconnect loop, monitor state (which also
        // releases the auth session), GATT link, and finally any pending lock confirmation.
        stopLeScan()
        cancelBackgroundReconnect()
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
    fun computeRssiPollDelay(): Long {
        val DELAY_IDLE: Long = 10_000L
        val DELAY_NORMAL: Long = 3_000L
        val DELAY_PRE: Long = 1_500L
        val DELAY_CRITICAL: Long = 1_000L
        // Returns without calling updateRssiPollMode, so the last poll mode stays in place.
        if (!backgroundMonitoring || foregroundBusy) return DELAY_NORMAL

        // Auto-lock guarding holds while the lock is armed, while a lock confirmation is pending,
        // or while a lock command is running. A pending confirmation on its own forces the 1,000
        // ms critical poll.
        val autoLockEnabled = prefs.getBoolean("auto_lock", false)
        if (autoLockEnabled) {
            val guarding = autoLockArmed || lockConfirmTask != null || (remoteCommandRunning && lastAction == "lock")
            if (guarding) {
                if (lockConfirmTask != null) {
                    updateRssiPollMode("离车锁车临界", DELAY_CRITICAL); return DELAY_CRITICAL
                }
                val rawRssi = lastRssi
                // While guarding, a raw reading below inside_threshold (default -65) also counts
                // as critical. Example: a raw -70 with default settings gives a 1,000 ms poll,
                // whatever the unlock thresholds would choose.
                if (rawRssi != null && rawRssi < prefs.getInt("inside_threshold", -65)) {
                    updateRssiPollMode("离车锁车临界", DELAY_CRITICAL); return DELAY_CRITICAL
                }
            }
        }

        if (autoLockOverride) {
            updateRssiPollMode("已解锁巡航", DELAY_IDLE); return DELAY_IDLE
        }
        val autoUnlockEnabled = prefs.getBoolean("auto_unlock", true)
        if (!autoUnlockEnabled) return DELAY_NORMAL
        val estimatedRssi = effectiveRssi ?: return DELAY_NORMAL
        val unlockThreshold = prefs.getInt("unlock_threshold", -70)
        // 预解锁下限比解锁阈值低 20，但不低于 -90
        val preThreshold = (unlockThreshold - 20).coerceAtLeast(-90)
        // Worked example with unlock_threshold -70: preThreshold is -90, and criticalThreshold is
        // -73 without pocket compensation or -78 with it (-70 - 5 - 3). An estimate of -72 polls
        // every 1,000 ms, -85 every 1,500 ms and -95 every 3,000 ms.
        val criticalThreshold = pocketAdjustedThreshold(unlockThreshold, keyPocketReason) - 3

        val mode = when {
            estimatedRssi >= criticalThreshold -> "解锁临界"
            estimatedRssi >= preThreshold -> "预解锁"
            else -> "常规"
        }
        return when (mode) {
            "解锁临界" -> {
                updateRssiPollMode(mode, DELAY_CRITICAL); DELAY_CRITICAL
            }
            "预解锁" -> {
                updateRssiPollMode(mode, DELAY_PRE); DELAY_PRE
            }
            else -> {
                updateRssiPollMode(mode, DELAY_NORMAL); DELAY_NORMAL
            }
        }
    }

    /**
     * Records one sighting of the key: in-memory state, the persisted cache and a throttled log
     * line. It also re-checks pocket compensation and the door monitor. evaluateRssi passes its
     * already compensated value so compensateRssi is not applied twice; other callers pass null
     * and let it be computed here.
     */
    fun handleKeyDiscovered(
        address: String,
        rssi: Int,
        source: String,
        knownCompensatedRssi: Int? = null,
        knownPocketReason: String? = null
    ) {
        // Only scan sources are filtered here. A source containing scan with an RSSI outside
        // -127..-1, such as 0 or 127, returns before any state changes, while GATT readings are
        // taken as they come.
        if (source.contains("scan") && validRssi(rssi) == null) {
            appendLog("ℹ️ 忽略无效扫描 RSSI=$rssi：继续尝试连接，但不写入近场缓存", false)
            return
        }
        val now = System.currentTimeMillis()
        if (farFieldStandby && source.contains("scan")) { cancelFarFieldStandby("扫描重新发现钥匙", false) }
        // Called with force=false, so a reappearing key can end a 30-minute-old auto-unlock
        // override even while a connect is running.
        resetAutoUnlockAfterLoss(now, "钥匙重新出现", false)

        val compensated = if (knownCompensatedRssi != null) {
            knownCompensatedRssi to knownPocketReason
        } else {
            compensateRssi(rssi)
        }
        val compensatedRssi = compensated.first
        val pocketReason = compensated.second

        keyLastSeenAt = now
        keyRssiTime = now
        lastRssi = rssi
        effectiveRssi = compensatedRssi
        keyPocketReason = pocketReason
        keySource = source
        lastKeyAddress = address
        lastKeyRssi = rssi
        startPocketCompensation()
        updateDoorOpenMonitor()

        // The in-car mark uses the raw reading. Example: a raw -62 with inside_threshold -65
        // stamps insideSeenAt, which blocks locking for the next 30 seconds.
        if (rssi >= prefs.getInt("inside_threshold", -65)) {
            insideSeenAt = now
            insideSeenRssi = rssi
        }

        if (keySightingSavedAt <= 0L || now - keySightingSavedAt >= 15_000L) {
            keySightingSavedAt = now
            prefs.edit()
                .putString("last_key_seen_address", address)
                .putLong("last_key_seen_at", now)
                .putInt("last_key_seen_rssi", rssi)
                .putInt("last_key_seen_effective_rssi", compensatedRssi)
                .putString("last_key_seen_pocket_reason", pocketReason.orEmpty())
                .putString("last_key_seen_source", source)
                .apply()
        }
        // Sighting log lines are limited to one per 3,000 ms. Sources not listed fall into the
        // default label, which splits on whether the raw RSSI is at or below lock_threshold.
        if (now - lastSightingLogAt >= 3_000L) {
            lastSightingLogAt = now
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
            appendLog("📥 $action: address=${maskMacAddress(address)} rssi=${rssiText(pocketReason, rssi, compensatedRssi)}", false)
        }
    }
    var lastReportedState: Boolean? = null
    var keyMissCount = 0
    var activeChangedAt = 0L
    var shortScanStarted = false
    var shortScanKeyHit = false
    var lastAccessibilityWarningAt = 0L
    var targetScanKeyHit = false
    var keeperState: KeeperState? = null
    var lastAttemptAt = 0L
    var shortScanPending = false
    var pendingRunnable: Runnable? = null
    var shortScanTimeoutTask: ServiceTask? = null
    var shortScanStopTask: ServiceTask? = null
    var callbackScanStarted = false
    var targetHitPending = false
    var pendingIntentScanStarted = false
    var callbackScanResults = 0
    var pendingIntentScanResults = 0
    var shortScanStartedAt = 0L
    var unfilteredScanActive = false
    var serviceAliveAt = 0L
    var soundUri: Uri? = null
    var unfilteredScanStartedAt = 0L
    var unfilteredCallbackCount = 0
    var unfilteredDeliveryCount = 0
    var unfilteredKeySeen = false
    var unfilteredUsesPendingIntent = false
    var unfilteredScanIntent: PendingIntent? = null
    var unfilteredScanNotify = false
    var started = false
    var unfilteredScanTimeoutTask: Runnable? = null
    var gattAttemptActive = false
    /**
     * True once registerTargetScan's PendingIntent registration succeeded or the system reported
     * it already active. stopSystemScan, the failure paths and the Bluetooth-off path clear it.
     */
    var targetScanRegistered = false
    var lastScanAt = 0L
    /**
     * Set after the first registerTargetScan of this instance has issued a clean-up stopScan on
     * the target intent, so that stop runs only once per service instance.
     */
    var targetScanReset = false
    /**
     * MAC that the target scan is registered for. registerTargetScan skips re-registering only
     * while this matches the saved address.
     */
    var registeredTargetMac: String? = null
    var targetScanIntent: PendingIntent? = null
    @Volatile var proximityCovered = false
    var targetScanLoggedAt = 0L
    var lastActiveAt = 0L
    var keeperStatus: KeeperStatus? = null
    var shortScanLabel = ""
    var unfilteredScanLabel = ""
    /**
     * Separate callback objects let stopScan end the short scan and the unfiltered scan
     * independently, because the scanner identifies a callback scan by its callback instance.
     */
    val shortScanCallback = BleScanCallback(this, 0)
    val unfilteredScanCallback = BleScanCallback(this, 1)

    /**
     * Runs once unlock attempts have run out. Calls from other threads are reposted to the main
     * looper as ServiceTask code 18.
     */
    fun onUnlockAttemptsExhausted() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(ServiceTask(this, 18))
            return
        }
        val autoLock = prefs.getBoolean("auto_lock", false)
        notifyInfo(
            "\u2139\ufe0f \u540e\u53f0\u89e3\u9501\u5df2\u5c1d\u8bd5 3 \u6b21\u4ecd\u672a\u786e\u8ba4\u6210\u529f\uff0c\u5df2\u505c\u6b62\u672c\u8f6e\u81ea\u52a8\u89e3\u9501" +
                (if (autoLock)
                    "\uff1b\u81ea\u52a8\u9501\u8f66\u7ee7\u7eed\u5e03\u9632\uff0c\u79bb\u8f66\u540e\u4ecd\u4f1a\u5c1d\u8bd5\u4e0a\u9501"
                else
                    "\uff1b\u81ea\u52a8\u9501\u8f66\u672a\u5f00\u542f")
        )
        // With auto-lock on, a raw reading already at or below lock_threshold goes straight to
        // tryAutoLock, a zero-wait confirmation. Otherwise a disconnected key arms auto-lock. A
        // connected key with a stronger reading only gets the notification update.
        if (autoLock) {
            startForegroundNotification("\u89e3\u9501\u672a\u786e\u8ba4\uff0c\u7b49\u5f85\u79bb\u8f66\u9501\u8f66")
            val threshold = prefs.getInt("lock_threshold", -80)
            val rssi = lastRssi
            if (rssi != null && rssi <= threshold) {
                tryAutoLock(rssi, threshold)
            } else if (!keyConnected) {
                armBackgroundAutoLock("后台解锁未确认，等待离车锁车")
            }
        }
    }

    // 口袋补偿：近距离传感器被遮挡时把 RSSI 上调 10
    fun compensateRssi(rssi: Int): Pair<Int, String?> {
        // All three conditions must hold: the pocket_compensation setting, an active proximity
        // registration, and a covered sensor. Example: raw -78 with all three gives (-68, reason);
        // if any one is false the result is (-78, null).
        val reason = if (!prefs.getBoolean("pocket_compensation", false) || !pocketCompensating || !proximityCovered) {
            null
        } else {
            "\u8fd1\u8ddd\u79bb\u4f20\u611f\u5668\u88ab\u906e\u6321"
        }
        return if (reason != null) {
            Pair(rssi + 10, reason)
        } else {
            Pair(rssi, null)
        }
    }

    /**
     * Keeps the field and the preference in step. appendLog compares against the field and
     * refreshes the stamp at most once a minute.
     */
    fun saveServiceAliveAt(time: Long) {
        serviceAliveAt = time
        prefs.edit().putLong("service_alive_at", time).apply()
    }

    fun stopShortScan() {
        // Results and flags are snapshotted first, because the reset block below clears them
        // before the summary log and the follow-up connect read them.
        val wasActive = shortScanActive
        val keyHit = shortScanKeyHit || targetScanKeyHit
        val callbackStarted = callbackScanStarted
        val intentStarted = pendingIntentScanStarted
        val callbackResults = callbackScanResults
        val intentResults = pendingIntentScanResults
        shortScanTimeoutTask?.let { mainHandler.removeCallbacks(it) }
        shortScanTimeoutTask = null
        shortScanStopTask?.let { mainHandler.removeCallbacks(it) }
        shortScanStopTask = null
        if (callbackStarted) {
            try {
                bluetoothAdapter?.bluetoothLeScanner?.stopScan(shortScanCallback)
            } catch (e: Exception) {
            }
        }
        // Also stops the PendingIntent half of the short scan, which startShortScan registers on
        // API 26+ next to the callback scan.
        stopWakePulseScan()
        if (wasActive) {
            var label = shortScanLabel
            if (label.isBlank()) {
                label = "BLE \u8f85\u52a9\u77ed\u626b"
            }
            val startedAt = shortScanStartedAt
            // A scan that never started reports 0 and no elapsed text. Otherwise the elapsed time
            // is printed in whole seconds, so 3,499 ms prints as 3.
            val elapsed = if (shortScanStarted && startedAt > 0L) {
                (System.currentTimeMillis() - startedAt).coerceAtLeast(0L)
            } else {
                0L
            }
            val elapsedText = if (elapsed > 0L) "\uff0c\u5b9e\u9645" + elapsed / 1000 + "\u79d2" else ""
            val hitText = if (!shortScanStarted) ""
            else if (keyHit) "\uff0c\u547d\u4e2d\u4fdd\u5b58\u94a5\u5319"
            else if (candidateCount > 0) "\uff0c\u672a\u89c1\u4fdd\u5b58\u94a5\u5319"
            else "\uff0c\u65e0\u5019\u9009\u5e7f\u64ad"
            appendLog(
                "\ud83d\udd0e " + label + "\u5df2\u6267\u884c\uff1a" +
                    (if (shortScanStarted) "\u5019\u9009\u5e7f\u64ad=" + candidateCount + hitText + elapsedText + scanDetailSuffix() else "\u5019\u9009\u5e7f\u64ad=0") +
                    "\uff0cScanCallback=" + (if (callbackStarted) callbackResults.toString() else "\u672a\u542f\u52a8") +
                    "\uff0cPendingIntent=" + (if (intentStarted) intentResults.toString() else "\u672a\u542f\u52a8"),
                false
            )
            // Back-off bookkeeping for startShortScan. Any candidate resets both miss counters, a
            // started round with no candidates raises missedRounds, and a round that never started
            // changes neither counter.
            if (candidateCount > 0) {
                keyMissCount = 0
                missedRounds = 0
            } else if (shortScanStarted) {
                missedRounds++
            }
        }
        shortScanActive = false
        shortScanStarted = false
        candidateCount = 0
        shortScanKeyHit = false
        shortScanPending = false
        shortScanLabel = ""
        shortScanStartedAt = 0L
        callbackScanStarted = false
        pendingIntentScanStarted = false
        callbackScanResults = 0
        pendingIntentScanResults = 0
        // The scan wake lock is released here whether or not this call ended an active scan. An
        // exception from release is swallowed.
        try {
            val wakeLock = scanWakeLock
            if (wakeLock != null && wakeLock.isHeld) {
                wakeLock.release()
            }
        } catch (e: Exception) {
        }
        // The follow-up only runs when this call ended an active scan and background monitoring
        // may still use Bluetooth. Once foregroundBusy is set or monitoring has stopped, stopping
        // a scan starts no connect.
        if (wasActive && backgroundMonitoring && !foregroundBusy && hasScanPermission() && hasConnectPermission()) {
            val adapter = bluetoothAdapter
            if (adapter != null && adapter.isEnabled) {
                // A target PendingIntent hit with targetHitPending set ends far-field standby. A
                // GATT attempt that is still running without a link is then recycled, so
                // prepareConnect can start a fresh one.
                if (keyHit && targetHitPending) {
                    onKeyDiscovered("\u76ee\u6807 MAC \u8fc7\u6ee4\u626b\u63cf\u53d1\u73b0\u94a5\u5319", true)
                }
                if (keyHit && !keyConnected && gattAttemptActive) {
                    appendLog(
                        "\ud83d\udd01 \u76ee\u6807\u626b\u63cf\u5df2\u786e\u8ba4\u94a5\u5319\u5728\u573a\uff0c\u56de\u6536\u65e7 GATT \u5c1d\u8bd5\u5e76\u7acb\u5373\u91cd\u8fde",
                        false
                    )
                    recycleGattAttempt()
                }
                prepareConnect()
                if (keyHit) {
                    // After a key hit, ServiceTask code 5 is posted 300 ms later, once
                    // prepareConnect has restarted the reconnect loop.
                    mainHandler.postDelayed(ServiceTask(this, 5), 300L)
                }
            }
        }
        // Cleared after the follow-up has read it, so a hit delivered before this stop counts for
        // exactly one round.
        targetScanKeyHit = false
    }

    /**
     * Registers a low-power system scan that delivers matches for the saved MAC to a
     * PendingIntent, so discovery goes on while the app is idle. Returns true when a registration
     * is believed active, and false when any gate fails or the start is refused.
     */
    fun registerTargetScan(reason: String, force: Boolean): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return false
        }
        if (foregroundBusy) {
            return false
        }
        if (!prefs.getBoolean("background_enabled", true) || !hasScanPermission() || !hasConnectPermission()) {
            return false
        }
        val adapter = bluetoothAdapter ?: return false
        if (!adapter.isEnabled) {
            return false
        }
        val targetMac = prefs.getString("device_address", null)?.trim() ?: ""
        if (targetMac.isBlank()) {
            return false
        }
        val scanner = adapter.bluetoothLeScanner ?: return false
        val intent = targetScanIntent ?: ScanIntentFactory.createTargetScanIntent(this).also { targetScanIntent = it }
        // 首次注册前先清掉系统里可能残留的旧注册
        if (!targetScanReset) {
            try {
                scanner.stopScan(intent)
            } catch (e: Exception) {
            }
            // Marks the registration as absent after the clean-up stop, so the equality check
            // below cannot skip the first real registration.
            targetScanReset = true
            targetScanRegistered = false
            registeredTargetMac = null
        }
        // A non-forced call for the MAC already registered returns true at once without touching
        // the scanner.
        if (!force && targetScanRegistered && registeredTargetMac.equals(targetMac, ignoreCase = true)) {
            return true
        }
        // A forced call, or a registration for a different MAC, first stops the old registration
        // without logging.
        if (targetScanRegistered || force) {
            stopSystemScan("\u66f4\u65b0\u76ee\u6807\u53d1\u73b0\u6ce8\u518c", false)
        }
        // setDeviceAddress throws IllegalArgumentException for a string that is not a valid MAC,
        // which ends the attempt with false.
        val filter = try {
            ScanFilter.Builder().setDeviceAddress(targetMac).build()
        } catch (e: IllegalArgumentException) {
            return false
        }
        // Low power, first match only, one advertisement and no batching: the system hands over
        // the first sighting of the key instead of a stream of results.
        val settings = ScanSettings.Builder()
            .setScanMode(ScanSettings.SCAN_MODE_LOW_POWER)
            .setCallbackType(ScanSettings.CALLBACK_TYPE_FIRST_MATCH)
            .setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE)
            .setNumOfMatches(ScanSettings.MATCH_NUM_ONE_ADVERTISEMENT)
            .setReportDelay(0L)
            .build()
        val failure = try {
            val result = scanner.startScan(listOf(filter), settings, intent)
            // SCAN_FAILED_ALREADY_STARTED：系统中已有同一注册，按成功处理
            if (result != 0 && result != ScanCallback.SCAN_FAILED_ALREADY_STARTED) {
                targetScanRegistered = false
                registeredTargetMac = null
                appendLog(
                    "\u26a0\ufe0f \u7cfb\u7edf\u6258\u7ba1\u76ee\u6807\u626b\u63cf\u6ce8\u518c\u5931\u8d25: " + result + " (" + reason + ")",
                    true
                )
                return false
            }
            // Reached on status 0 or already-started; both cases record the MAC as registered.
            targetScanRegistered = true
            registeredTargetMac = targetMac
            val now = System.currentTimeMillis()
            // The success log is limited to once per 600,000 ms (10 minutes), because this method
            // runs on many heartbeat and recovery paths.
            if (now - targetScanLoggedAt >= 600000L) {
                targetScanLoggedAt = now
                appendLog(
                    "\ud83d\udef0\ufe0f \u7cfb\u7edf\u6258\u7ba1\u76ee\u6807\u626b\u63cf\u5df2\u6ce8\u518c" +
                        (if (result == ScanCallback.SCAN_FAILED_ALREADY_STARTED) "\uff08\u6cbf\u7528\u7cfb\u7edf\u5df2\u6709\u6ce8\u518c\uff09" else "") +
                        "\uff1a\u4ec5\u5339\u914d " + maskMacAddress(targetMac) +
                        "\uff0c\u9501\u5c4f/Doze \u65f6\u7b49\u5f85\u7cfb\u7edf\u53d1\u73b0 (" + reason + ")",
                    false
                )
            }
            return true
        } catch (e: SecurityException) {
            // The exception paths clear the registration and produce a message, which is logged
            // with a forced flush after the try.
            targetScanRegistered = false
            registeredTargetMac = null
            "\u26a0\ufe0f \u7cfb\u7edf\u6258\u7ba1\u76ee\u6807\u626b\u63cf\u672a\u542f\u52a8\uff1a\u7f3a\u5c11\u84dd\u7259\u626b\u63cf\u6743\u9650"
        } catch (e: Exception) {
            targetScanRegistered = false
            registeredTargetMac = null
            "\u26a0\ufe0f \u7cfb\u7edf\u6258\u7ba1\u76ee\u6807\u626b\u63cf\u6ce8\u518c\u5931\u8d25: " + e.message
        }
        appendLog(failure, true)
        return false
    }

    /**
     * Calls from other threads are reposted as ServiceFlagTask code 1. On the main looper it
     * stores the inverse of inactive in active and stamps the time of the change.
     */
    fun setInactive(inactive: Boolean) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(ServiceFlagTask(this, inactive, 1))
            return
        }
        active = !inactive
        activeChangedAt = System.currentTimeMillis()
    }

    /**
     * Ends the unfiltered scan, logs a summary and, when the saved key was seen, decides whether
     * to connect. Every counter is read first because clearUnfilteredScanState wipes them.
     */
    fun stopUnfilteredScan(report: Boolean) {
        if (!unfilteredScanActive) {
            return
        }
        val label = if (unfilteredScanLabel.isBlank()) "BLE \u8f85\u52a9\u77ed\u626b" else unfilteredScanLabel
        val deviceCount = seenAddresses.size
        val callbackCount = unfilteredCallbackCount
        val deliveryCount = unfilteredDeliveryCount
        val keySeen = unfilteredKeySeen
        val usesIntent = unfilteredUsesPendingIntent
        val intent = unfilteredScanIntent
        val notify = unfilteredScanNotify
        val startedAt = unfilteredScanStartedAt
        val elapsed = if (startedAt <= 0L) {
            0L
        } else {
            (System.currentTimeMillis() - startedAt).coerceAtLeast(0L)
        }
        unfilteredScanTimeoutTask?.let { mainHandler.removeCallbacks(it) }
        unfilteredScanTimeoutTask = null
        try {
            // The scan is stopped the same way it was started: through its PendingIntent when one
            // was used, otherwise through unfilteredScanCallback.
            if (usesIntent && intent != null) {
                bluetoothAdapter?.bluetoothLeScanner?.stopScan(intent)
            } else {
                bluetoothAdapter?.bluetoothLeScanner?.stopScan(unfilteredScanCallback)
            }
        } catch (e: Exception) {
            appendLog(
                "\u26a0\ufe0f " + label + " \u65e0\u8fc7\u6ee4\u626b\u63cf\u505c\u6b62\u5931\u8d25: " + e.message,
                true
            )
        }
        clearUnfilteredScanState()
        if (report) {
            // Unlike stopShortScan, this elapsed time is printed in milliseconds.
            val elapsedText = if (elapsed > 0L) "\uff0c\u5b9e\u9645" + elapsed + "ms" else ""
            appendLog(
                "\ud83d\udd0e " + label +
                    (if (usesIntent) "PendingIntent \u65e0\u8fc7\u6ee4\u626b\u63cf" else "\u65e0\u8fc7\u6ee4\u626b\u63cf") +
                    "\u5b8c\u6210\uff1a\u56de\u8c03=" + callbackCount + "\uff0c\u8bbe\u5907=" + deviceCount + "\uff0c" +
                    (if (keySeen) "\u5df2\u626b\u5230\u5f53\u524d\u84dd\u7259" else "\u672a\u626b\u5230\u5f53\u524d\u84dd\u7259") +
                    (if (usesIntent) "\uff0c\u7cfb\u7edf\u6295\u9012=" + deliveryCount + " \u6279" else "") +
                    (if (callbackCount > 0)
                        "\uff0c\u73af\u5883\u626b\u63cf\u56de\u8c03\u6b63\u5e38"
                    else
                        "\uff0c\u672a\u6536\u5230\u4efb\u4f55\u73af\u5883\u5e7f\u64ad\uff0c\u53ef\u80fd\u88ab\u7cfb\u7edf\u538b\u5236\u6216\u5468\u8fb9\u6682\u65e0 BLE \u5e7f\u64ad") +
                    elapsedText,
                false
            )
        }
        // notify was chosen by the caller of startLeScan. When it is true, onAuxScanFinished also
        // logs with a forced flush and updates the foreground notification.
        onAuxScanFinished(label + " \u5df2\u7ed3\u675f", notify)
        if (keySeen) {
            // These skip reasons mirror backgroundBlockReason, except that only the connect
            // permission is checked here. The first reason that applies is logged and no connect
            // starts.
            val skipReason = if (keyConnected) {
                "\u94a5\u5319\u5df2\u7ecf\u8fde\u63a5"
            } else if (!backgroundMonitoring) {
                "\u540e\u53f0\u76d1\u6d4b\u5df2\u505c\u6b62"
            } else if (foregroundBusy) {
                "\u524d\u53f0\u6b63\u5728\u63a5\u7ba1\u84dd\u7259"
            } else if (getConfigWarning() != null) {
                getConfigWarning()
            } else if (!hasConnectPermission()) {
                "\u7f3a\u5c11\u84dd\u7259\u8fde\u63a5\u6743\u9650"
            } else {
                val adapter = bluetoothAdapter
                if (adapter != null && adapter.isEnabled) {
                    null
                } else {
                    "\u624b\u673a\u84dd\u7259\u5df2\u5173\u95ed"
                }
            }
            if (skipReason != null) {
                appendLog(
                    "\u2139\ufe0f \u65e0\u8fc7\u6ee4\u626b\u63cf\u5df2\u53d1\u73b0\u4fdd\u5b58\u94a5\u5319\uff0c\u4f46\u672a\u53d1\u8d77\u8fde\u63a5\uff1a" + skipReason,
                    false
                )
            } else {
                val targetMac = prefs.getString("device_address", null)?.trim() ?: ""
                if (targetMac.isBlank()) {
                    appendLog(
                        "\u26a0\ufe0f \u65e0\u8fc7\u6ee4\u626b\u63cf\u5df2\u53d1\u73b0\u94a5\u5319\uff0c\u4f46\u4fdd\u5b58\u7684\u84dd\u7259 MAC \u4e3a\u7a7a",
                        true
                    )
                } else {
                    // The connect path ends far-field standby, resets the miss counters, recycles
                    // any stale attempt and restarts the reconnect loop. A ServiceReasonTask with
                    // code 4 carrying the MAC then runs 300 ms later.
                    onKeyDiscovered("\u65e0\u8fc7\u6ee4\u626b\u63cf\u53d1\u73b0\u4fdd\u5b58\u94a5\u5319", false)
                    keyMissCount = 0
                    if (!keyConnected && gattAttemptActive) {
                        appendLog(
                            "\ud83d\udd01 \u65e0\u8fc7\u6ee4\u626b\u63cf\u786e\u8ba4\u94a5\u5319\u5728\u573a\uff0c\u56de\u6536\u65e7 GATT \u5c1d\u8bd5\u540e\u91cd\u65b0\u8fde\u63a5",
                            false
                        )
                        recycleGattAttempt()
                    }
                    prepareConnect()
                    appendLog(
                        "\ud83d\udd0c \u65e0\u8fc7\u6ee4\u626b\u63cf\u786e\u8ba4\u4fdd\u5b58\u94a5\u5319 " + maskMacAddress(targetMac) +
                            " \u5728\u573a\uff0c300ms \u540e\u53d1\u8d77\u4e3b\u52a8\u8fde\u63a5",
                        false
                    )
                    mainHandler.postDelayed(ServiceReasonTask(this, targetMac, 4), 300L)
                }
            }
        }
    }

    /**
     * Starts at Int.MIN_VALUE so any real reading compares higher.
     *
     * Starts at Int.MIN_VALUE, so any real RSSI reading is higher.
     */
    var bestRssi = Int.MIN_VALUE
    var autoLockPending = false
    var batchPollingTask: Runnable? = null
    var doorOpenDetected = false
    var currentBatteryPct: Int? = null
    var scanTargetMac: String = ""
    var sleepModeActivatedByForeground = false
    var scanRefreshTask: Runnable? = null
    var unlockPostVerifyTask: Runnable? = null
    var screenOffReceiver: ScreenOffReceiver? = null
    var lastBackgroundReconnectValue = 0L
    var lastEnqueueTime = 0L
    var lockedState: Boolean? = null
    var lastPowerState: Boolean? = null
    /**
     * One GATT callback object is passed to every connectGatt call made by this service.
     */
    val gattCallback = BleGattCallback(this)
    var lastConnectAttemptAt = 0L
    var scanStartedAt = 0L
    var nearFieldActive = false
    var lastScanResultAt = 0L
    /**
     * Used by the preheat scan. Both stopLeScan and stopPreheatScan stop scans registered with
     * this callback.
     */
    val targetScanCallback = TargetScanCallback(this)
    var lastDoorPowerOnAt = 0L
    var bleLockPending = false
    var farFieldAlarmIntent: PendingIntent? = null
    var wakeLockHeld = false
    var lastEventAt = 0L
    var sensor: Sensor? = null
    var scanActive = false
    var passiveMode = false
    var rssiReadTask: ServiceTask? = null
    var lastStatusText: String? = null
    var lastScanSource: String? = null
    var attemptCount = 0
    var pendingScanIntent: PendingIntent? = null
    var alarmPending = false
    val keeperController = KeeperController()

    /**
     * Checks every precondition and either tears monitoring down or rebuilds it from a clean
     * state. The gates are checked in this order: feature gate, background setting, foreground
     * busy, config, permissions, Bluetooth on. The first failing gate stops monitoring and
     * returns, and only the first two also stop the service.
     */
    fun refreshKeeper(reason: String) {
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
            stopShortScan()
            cancelUnlockScan()
            stopUnfilteredScan(false)
            appendLog("⏹️ 后台蓝牙监测已关闭 ($reason)", false)
            stopForeground(true)
            stopSelf()
            return
        }
        // Foreground ownership outranks every later gate: nothing is scanned or connected while
        // the app's own BLE operation is running.
        if (foregroundBusy) {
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
        // the target-scan registration.
        if (adapter == null || !adapter.isEnabled) {
            targetScanRegistered = false
            registeredTargetMac = null
            stopAllMonitoring()
            cancelPendingLock()
            appendLog("⚠️ 后台直连未启动：手机蓝牙未开启 ($reason)", false)
            startForegroundNotification("等待手机蓝牙开启")
            return
        }
        // Removes connect_mode and sleep_mode_passive_gatt_pending_at, so after a refresh direct
        // connect is the only mode in effect.
        prefs.edit()
            .remove("connect_mode")
            .remove("sleep_mode_passive_gatt_pending_at")
            .apply()
        // Stopping everything before starting again means each refresh begins from a clean state
        // rather than stacking on leftover tasks.
        stopAllMonitoring()
        val modeLabel = "主动直连，间隔 ${activeConnectIntervalMs() / 1000} 秒，超时 ${activeConnectTimeoutMs() / 1000} 秒"
        appendLog("🔄 后台监测已就绪：仅直连保存的钥匙 MAC，方式=$modeLabel ($reason)", false)
        startForegroundNotification(getDirectConnectStatus())
        // The system target scan is registered before direct monitoring starts, so discovery keeps
        // working even when the direct path below is skipped.
        registerTargetScan("$reason，后台无感发现", false)

        // 启动后台直连钥匙位置监听
        if (isSetupComplete() && hasBluetoothPermissions() &&
            bluetoothAdapter?.isEnabled == true
        ) {
            val autoConnectKeyMac = prefs.getString("device_address", null)?.trim().orEmpty()
            // Direct monitoring needs a non-blank saved MAC. It ends far-field standby, resets the
            // miss counter, checks the pocket and door monitors and starts the periodic reconnect
            // loop.
            if (autoConnectKeyMac.isNotBlank()) {
                cancelFarFieldStandby(reason, false)
                backgroundMonitoring = true
                activeConnectMissCount = 0
                unlockSamples.clear()
                startPocketCompensation()
                updateDoorOpenMonitor()
                startBackgroundReconnect()
                // The loop's first run waits 1,500 ms, so an idle service also starts one connect
                // straight away.
                if (gatt == null && !connecting) {
                    connectToKeyDirect(autoConnectKeyMac, reason)
                }
            }
        }
    }

    /**
     * Hands unlock or lock to a PreheatConnectTask on a new thread when the cloud path is usable:
     * not in direct-account mode, with validated internet and a saved server URL. In every other
     * case it returns silently.
     */
    fun sendLockCommand(command: String) {
        if (command != "unlock" && command != "lock") return
        if (isDirectAccountMode()) return
        if (!hasValidatedInternet()) return
        val baseUrl = prefs.getString("server_url", null)?.trimEnd('/')
        if (baseUrl.isNullOrBlank()) return
        val pin = prefs.getString("pin", null).orEmpty()
        Thread(PreheatConnectTask(baseUrl, pin, command, this)).start()
    }

    /**
     * Stops the wake-pulse PendingIntent scan. When no intent was cached, one built with an empty
     * label and start time 0 is used for the stop.
     */
    fun stopWakePulseScan() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val intent = scanIntent ?: ScanPendingIntents.buildScanIntent(this, "", 0L)
            try {
                bluetoothAdapter?.bluetoothLeScanner?.stopScan(intent)
            } catch (_: Exception) {
            }
        }
        bleLockPending = false
    }

    /**
     * The far-field action and request code 1007 identify this intent, so rebuilding it gives one
     * that AlarmManager treats as the same when cancelling. On API 26+ it starts the service as a
     * foreground service.
     */
    fun buildFarFieldAlarmIntent(): PendingIntent {
        val intent = Intent(this, BleKeeperService::class.java).apply {
            action = "com.fenvevia.ocean.BLE_KEEPER_FAR_FIELD_FALLBACK_ALARM"
        }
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

    /**
     * Resets every unfiltered-scan field. The timeout task reference is dropped but not removed
     * from the handler; stopUnfilteredScan removes it before calling this method.
     */
    fun clearUnfilteredScanState() {
        unfilteredScanActive = false
        unfilteredScanLabel = ""
        unfilteredScanStartedAt = 0L
        unfilteredCallbackCount = 0
        unfilteredDeliveryCount = 0
        unfilteredKeySeen = false
        unfilteredUsesPendingIntent = false
        unfilteredScanIntent = null
        unfilteredScanNotify = false
        unfilteredScanTimeoutTask = null
        seenAddresses.clear()
    }

    fun cancelRssiRead() {
        // Callbacks are removed before the reference is dropped, so no pending RSSI read is left
        // unreachable.
        rssiReadTask?.let { mainHandler.removeCallbacks(it) }
        rssiReadTask = null
        deviceLabel = null
    }

    /**
     * Returns the vehicleInfo object from a DirectStatusClient status, or null. A result without
     * ok=true, or any exception, gives null, and failures are logged only when logPrefix is given.
     */
    fun fetchVehicleInfo(logPrefix: String?): JSONObject? {
        return try {
            val result = DirectStatusClient(this).queryStatus()
            if (!result.optBoolean("ok", false)) {
                if (logPrefix != null) {
                    appendLog("⚠️ ${logPrefix}失败: ${result.optString("error", "直连车况返回失败")}", true)
                }
                null
            } else {
                result.optJSONObject("vehicleInfo")
            }
        } catch (e: Exception) {
            if (logPrefix != null) {
                appendLog("⚠️ ${logPrefix}失败: ${e.message}", true)
            }
            null
        }
    }

    /**
     * Does nothing unless resetAttempts is true. In that case it forces a fresh target-scan
     * registration and logs whether it took.
     */
    fun restoreStandbyTarget(reason: String, resetAttempts: Boolean) {
        if (!resetAttempts) return
        val restored = registerTargetScan("$reason，恢复常驻目标扫描", true)
        if (restored) {
            appendLog("▶️ $reason：常驻目标 MAC PendingIntent 已恢复", false)
        } else {
            appendLog("⚠️ $reason：常驻目标 MAC PendingIntent 暂未恢复，将由保活自检重建", true)
        }
    }

    /**
     * Sends power-on when the driver door opens. It is skipped while a remote command runs, with a
     * warning limited to one per minute, and during a 600,000 ms cooldown. Example: 240,000 ms
     * after the last power-on, 360 seconds remain.
     */
    fun handleDoorOpen() {
        if (remoteCommandRunning) {
            logDriverDoorWarning("检测到主驾门打开，但已有远控指令执行中，下一轮继续确认")
            return
        }
        val now = System.currentTimeMillis()
        val elapsed = now - lastDoorPowerOnAt
        // A negative elapsed time means the clock moved back; that ends the cooldown instead of
        // extending it.
        if (elapsed < 600_000L && elapsed >= 0L) {
            doorOpenDetected = true
            appendLog("ℹ️ 主驾门开上电已跳过：仍在冷却中，约 ${(600_000L - elapsed) / 1000} 秒后可再次触发", false)
            return
        }
        doorOpenDetected = true
        // A new door-open cycle starts: clear the power-on flags
        acOnSent = false
        acOnPending = false
        lastDoorPowerOnAt = now
        appendLog("🚪 检测到主驾门打开，自动发送上电命令", false)
        triggerBackgroundCommand("ac-on", "主驾门由关闭变为打开", 1)
    }

    /**
     * Reads vehicle status without logging. Direct-account mode goes through fetchVehicleInfo;
     * otherwise a server URL is needed and fetchStatusData is called.
     */
    fun fetchVehicleStatus(): JSONObject? {
        return if (isDirectAccountMode()) {
            fetchVehicleInfo(null)
        } else {
            val baseUrl = prefs.getString("server_url", null)?.trimEnd('/')
            if (baseUrl == null) {
                null
            } else {
                val pin = prefs.getString("pin", null).orEmpty()
                fetchStatusData(baseUrl, pin, null)
            }
        }
    }

    /**
     * Restores the last sighting persisted by handleKeyDiscovered, so a restarted process still
     * knows how close the key was. The cache must belong to the current saved address, be under 30
     * minutes old, and hold a raw RSSI other than Int.MIN_VALUE.
     */
    fun restoreKeySeenCache(logIfApplied: Boolean) {
        val expectedAddress = prefs.getString("device_address", null)?.trim().orEmpty()
        if (expectedAddress.isBlank()) return
        val cachedAddress = prefs.getString("last_key_seen_address", null)?.trim().orEmpty()
        if (!cachedAddress.equals(expectedAddress, ignoreCase = true)) return
        val seenAt = prefs.getLong("last_key_seen_at", 0L)
        val age = System.currentTimeMillis() - seenAt
        if (seenAt <= 0L || age < 0L || age > 1_800_000L) return
        if (!prefs.contains("last_key_seen_rssi")) return
        val rssi = prefs.getInt("last_key_seen_rssi", Int.MIN_VALUE)
        if (rssi == Int.MIN_VALUE) return
        // The compensated value falls back to the raw one when it was never stored.
        val effective = if (prefs.contains("last_key_seen_effective_rssi")) {
            prefs.getInt("last_key_seen_effective_rssi", rssi)
        } else {
            rssi
        }

        // keyLostSince starts at the cached sighting, so the 30-minute auto-unlock reset counts
        // from when the key was last actually seen, not from the restart.
        keyLostSince = seenAt
        keyLastSeenAt = seenAt
        lastRssi = rssi
        effectiveRssi = effective
        keyPocketReason = prefs.getString("last_key_seen_pocket_reason", null)?.takeIf { it.isNotBlank() }
        keySource = prefs.getString("last_key_seen_source", null)?.takeIf { it.isNotBlank() }
        lastKeyAddress = expectedAddress
        lastKeyRssi = rssi
        if (logIfApplied) {
            appendLog("♻️ 已恢复钥匙近场缓存：${describeRecentRssi(1_800_000L) ?: ""}", false)
        }
    }

    /**
     * Immediate probe out of far-field standby. It returns false unless standby is active,
     * monitoring may use Bluetooth, no preheat or reconnect loop is running, and minIntervalMs has
     * passed since lastDirectProbeAt. Example: with minIntervalMs 15,000 and a probe 9,000 ms ago
     * it returns false.
     */
    fun tryDirectConnect(minIntervalMs: Long, reason: String, withShortScan: Boolean): Boolean {
        if (!farFieldStandby) return false
        if (!backgroundMonitoring || keyConnected || foregroundBusy || !isSetupComplete()) return false
        if (!hasBluetoothPermissions() || bluetoothAdapter?.isEnabled != true || preheatScanning || connectTask != null) return false
        val now = System.currentTimeMillis()
        if ((now - lastDirectProbeAt) < minIntervalMs) return false
        val keyAddr = prefs.getString("device_address", null)?.trim().orEmpty()
        if (keyAddr.isBlank()) return false

        val device = try {
            val adapter = bluetoothAdapter ?: return false
            adapter.getRemoteDevice(keyAddr)
        } catch (_: IllegalArgumentException) {
            return false
        }

        // Stamped before the connect, so a connect that fails still counts toward the throttle.
        lastDirectProbeAt = now
        cancelFarFieldStandby(reason, false)
        activeConnectMissCount = 0
        registerTargetScan("$reason，即时探测", false)
        appendLog("🚶 $reason：立即主动直连钥匙，恢复 ${activeConnectIntervalMs() / 1000} 秒间隔探测（连续 5 次未命中回到远场待命）", false)
        // Any existing link or attempt is released so connectDirect starts clean, and the
        // reconnect loop is restarted to follow up at the normal interval.
        if (gatt != null || connecting) releaseGatt()
        startBackgroundReconnect()
        connectDirect(device, keyAddr, now, activeConnectTimeoutMs(), reason)
        // The optional target scan lasts 300 ms and skips the short-scan back-off
        // (skipBackoff=true). far=true lets it run beside the GATT connect that has just started.
        if (withShortScan) {
            if (!startShortScan(300L, "$reason 目标钥匙扫描", true, true)) {
                appendLog("ℹ️ $reason 目标钥匙扫描未启动，继续使用主动 GATT 探测", false)
            }
        }
        return true
    }

    /**
     * Blocking GET of /api/status-data with a 5 s connect and 8 s read timeout; the PIN is sent in
     * X-Api-Pin only when set. A non-2xx response returns null without logging. A missing body
     * makes JSONObject throw, which is caught and logged when logPrefix is given.
     */
    fun fetchStatusData(baseUrl: String, pin: String, logPrefix: String?): JSONObject? {
        try {
            val connection = URL("$baseUrl/api/status-data").openConnection() as HttpURLConnection
            connection.requestMethod = "GET"
            connection.connectTimeout = 5000
            connection.readTimeout = 8000
            if (pin.isNotBlank()) {
                connection.setRequestProperty("X-Api-Pin", pin)
            }
            val responseCode = connection.responseCode
            if (responseCode !in 200..299) {
                connection.disconnect()
                return null
            }
            val body = connection.inputStream?.let { stream ->
                stream.bufferedReader(Charsets.UTF_8).use { it.readText() }
            }
            connection.disconnect()
            return JSONObject(body ?: "").optJSONObject("vehicleInfo")
        } catch (e: Exception) {
            if (logPrefix != null) {
                appendLog("⚠️ ${logPrefix}失败: ${e.message}", true)
            }
        }
        return null
    }

    var commandStartedAt = 0L
    var scheduledCommand: VehiclePollTask? = null
    var connectAttempts = 0
    var scanCount = 0
    var keyDisconnectedAt = 0L
    var pendingLockRunnable: Runnable? = null
    var doorMonitorTask: VehiclePollTask? = null
    var driverDoorOpen: Boolean? = null
    var screenOn = false
    var insideVehicle = false
    var scanScheduled = false
    var doorOpenHandled = false
    var acOnNotifSent = false
    var gattFailureCount = 0
    var doorMonitorStartedAt = 0L
    var gattFailureSummaryTask: ServiceTask? = null
    var logExportUri: Uri? = null
    var lockCount = 0
    var logFlushRunnable: ServiceTask? = null
    var proximitySensor: Sensor? = null
    var healthCheckTask: ServiceTask? = null
    @Volatile
    var pocketCompensating = false
    var lastNotifyAt = 0L
    var proximityNear: Boolean? = null
    var preheatScanning = false
    var proximityChangedAt = 0L
    var preheatAddress: String? = null
    var lastDistance = 0f
    var preheatDevice: BluetoothDevice? = null
    var proximityRunnable: Runnable? = null
    var keyFoundTime = 0L
    var pocketWarningShown = false
    var preheatConnectable: Boolean? = null
    var preheatResultCount = 0
    var preheatTimeoutTask: ServiceTask? = null
    var pendingConnectRunnable: PreheatConnectTask? = null
    val lock = Any()
    var preheatRssi = Int.MIN_VALUE
    var gattFailureReason = ""

    fun onKeyDisconnected(rescheduleLock: Boolean) {
        keyConnected = false
        keyDisconnectedAt = System.currentTimeMillis()
        unlockSamples.clear()
        // unlockSamples is cleared on every disconnect, so RSSI history from the previous link never
        // carries into the next scan.
        if (rescheduleLock) {
            // rescheduleLock restarts the 3-minute lock countdown from now.
            schedule3MinuteLockCountdown()
        }
        if (backgroundMonitoring && !foregroundBusy) {
            startBackgroundScan()
        }
    }

    /**
     * Returns the first reason background scanning cannot act, or null when it can. The order
     * decides which reason is logged: a connected key is reported before missing config or
     * permissions.
     */
    fun backgroundBlockReason(): String? {
        val reason: String?
        if (keyConnected) {
            reason = "\u94a5\u5319\u5df2\u7ecf\u8fde\u63a5"
        } else if (!backgroundMonitoring) {
            reason = "\u540e\u53f0\u76d1\u6d4b\u672a\u8fd0\u884c"
        } else if (foregroundBusy) {
            reason = "\u524d\u53f0\u6b63\u5728\u63a5\u7ba1\u84dd\u7259"
        } else if (getConfigWarning() != null) {
            reason = getConfigWarning()
        } else if (!hasBluetoothPermissions()) {
            reason = "\u7f3a\u5c11\u84dd\u7259\u626b\u63cf\u6743\u9650"
        } else {
            val adapter = bluetoothAdapter
            reason = if (adapter != null && adapter.isEnabled) null else "\u624b\u673a\u84dd\u7259\u672a\u5f00\u542f"
        }
        return reason
    }

    /**
     * Calls from other threads are reposted as ServiceReasonTask code 6. Because the doors are
     * already locked, the lock arm is dropped, the 3-minute countdown restarts, active becomes
     * true, and any pending lock confirmation is cancelled.
     */
    fun onAlreadyLocked(reason: String) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(ServiceReasonTask(this, reason, 6))
            return
        }
        autoLockArmed = false
        alarmArmed = true
        schedule3MinuteLockCountdown()
        setInactive(false)
        cancelPendingLock()
        appendLog(
            "\u2705 " + reason +
                "\u9501\u8f66\u65e0\u9700\u91cd\u590d\u6267\u884c\uff1a\u56db\u95e8\u9501\u5f53\u524d\u5df2\u662f\u5df2\u9501\u72b6\u6001",
            false
        )
    }

    /**
     * Queues one 10,000 ms recheck (ServiceTask code 13), but only when the key is disconnected
     * with no auth session, monitoring runs, and auto-lock is both enabled and armed. An earlier
     * recheck is replaced, never doubled.
     */
    fun scheduleLockRecheck(reason: String) {
        if (!keyConnected && !hasAuthSession() && backgroundMonitoring && !foregroundBusy) {
            if (prefs.getBoolean("auto_lock", false) && autoLockArmed) {
                appendLog(
                    "\ud83d\udd01 \u94a5\u5319\u65ad\u5f00\u9501\u8f66\u6682\u672a\u6267\u884c\uff1a" + reason +
                        "\uff0c10\u79d2\u540e\u590d\u67e5",
                    false
                )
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
        // The runnable and proximity state are always reset. Unregistering and clearing proximityCovered
        // happen only when a listener was actually registered.
        if (!pocketCompensating) {
            return
        }
        try {
            sensorManager?.unregisterListener(proximityListener)
        } catch (e: Exception) {
        }
        pocketCompensating = false
        proximityCovered = false
    }

    fun onCommandFinished(command: String, success: Boolean) {
        val runnable: Runnable
        // Off the main looper the whole call is reposted as CommandEndTask. On it, the running
        // flag is cleared first so the recheck below can start a new command.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            runnable = CommandEndTask(this, command, success)
        } else {
            remoteCommandRunning = false
            if (command == "unlock") {
                // After an unlock, the delayed check (ServiceTask code 7) is moved to 20,000 ms
                // from now.
                scheduleDelayedCheck(20000L)
            }
            // A recheck recorded by evaluateRssi during the command is taken once. Its fields are
            // snapshotted and cleared, then handed to CommandResultTask, which is posted rather
            // than run inline.
            if (!pendingRecheck) {
                return
            }
            pendingRecheck = false
            val action = pendingAction
            val rawRssi = pendingRawRssi
            val adjustedRssi = pendingRssi
            val address = pendingAddress
            val count = pendingCount
            val seenAt = pendingTime
            clearPendingCommand()
            runnable = CommandResultTask(this, command, success, action, rawRssi, adjustedRssi, address, count, seenAt)
        }
        mainHandler.post(runnable)
    }

    /**
     * Reschedules a lock only while the raw reading is still at or below lock_threshold, through
     * handleRssiDrop with a 10,000 ms wait. A stronger reading does nothing.
     */
    fun lockWithDelayCheck(reason: String) {
        val rssi = lastRssi
        val lockThreshold = prefs.getInt("lock_threshold", -80)
        if (rssi != null && rssi <= lockThreshold) {
            appendLog(
                "\ud83d\udd01 \u540e\u53f0\u9501\u8f66\u6682\u672a\u6267\u884c\uff1a" + reason +
                    "\uff0c10\u79d2\u540e\u590d\u67e5",
                false
            )
            handleRssiDrop(rssi, lockThreshold, prefs.getBoolean("auto_lock", false), 10000L)
        }
    }

    /**
     * Starts the door poll (VehiclePollTask code 2) 2,000 ms after the monitor becomes eligible,
     * and only once; a running poll is left alone. When not eligible, the poll stops and its door
     * state is reset, unless the phone is inside the vehicle or a door opening was already seen.
     */
    fun updateDoorOpenMonitor() {
        if (isDriverDoorPowerEnabled()) {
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
            stopDoorOpenMonitor(!(insideVehicle || doorOpenDetected))
        }
    }

    /**
     * Ends a preheat scan and decides how to connect. If monitoring may still connect and a device
     * was found, a cold GATT connect is posted 1,000 ms later and the reconnect loop is restarted.
     * Otherwise the preheat result is dropped through onPreheatSkipped.
     */
    fun stopPreheatScan() {
        if (!preheatScanning) {
            return
        }
        val timeoutTask = preheatTimeoutTask
        if (timeoutTask != null) {
            mainHandler.removeCallbacks(timeoutTask)
        }
        preheatTimeoutTask = null
        try {
            bluetoothAdapter?.bluetoothLeScanner?.stopScan(targetScanCallback)
        } catch (e: Exception) {
        }
        preheatScanning = false
        val address = preheatAddress ?: ""
        val device = preheatDevice
        if (!address.isBlank() && device != null && backgroundMonitoring && !foregroundBusy && !keyConnected &&
            isSetupComplete() && hasBluetoothPermissions()
        ) {
            val adapter = bluetoothAdapter
            if (adapter != null && adapter.isEnabled) {
                val advertCount = preheatResultCount
                appendLog(
                    if (advertCount <= 0)
                        "\ud83d\udd25 \u94a5\u5319\u8fde\u63a5\u9884\u70ed\u672a\u6536\u5230\u540e\u7eed\u5e7f\u64ad\uff0c\u4f46\u7cfb\u7edf\u5df2\u53d1\u73b0\u76ee\u6807\uff1b\u4f7f\u7528\u9996\u6b21\u7ed3\u679c\u7ee7\u7eed\u53d1\u8d77 GATT\uff0cRSSI=" +
                            rssiLabel(preheatRssi)
                    else
                        "\ud83d\udd25 \u94a5\u5319\u8fde\u63a5\u9884\u70ed\u5b8c\u6210\uff1a\u65b0\u5e7f\u64ad=" + advertCount +
                            "\u6761\uff0c\u6700\u4f73 RSSI=" + rssiLabel(preheatRssi) + "\uff0cconnectable=" +
                            yesNoText(preheatConnectable) + "\uff0c1000ms \u540e\u53d1\u8d77\u51b7\u6001 GATT",
                    false
                )
                val label = if (advertCount > 0) "\u76ee\u6807\u65b0\u5e7f\u64ad\u9884\u70ed\u540e\u51b7\u6001\u8fde\u63a5"
                else "\u7cfb\u7edf\u9996\u6b21\u53d1\u73b0\u540e\u51b7\u6001\u8fde\u63a5"
                // Posted with a delay rather than run inline, so the scanner has stopped before
                // the connect begins. pendingConnectRunnable holds the task, and
                // startPocketCompensation counts it as a connect in progress.
                val coldConnectTask = PreheatConnectTask(this, device, address, label, 0)
                pendingConnectRunnable = coldConnectTask
                mainHandler.postDelayed(coldConnectTask, 1000L)
                // The reconnect loop, cancelled in far-field standby, takes over if this connect misses.
                startBackgroundReconnect()
                return
            }
        }
        onPreheatSkipped()
    }

    /**
     * Starts or stops the proximity listener behind pocket compensation. It runs only with
     * background monitoring on, an idle foreground, the phone not inside the vehicle, the setting
     * on, and key activity: a connect under way or a sighting in the last 60,000 ms.
     */
    fun startPocketCompensation() {
        val now = System.currentTimeMillis()
        // Only active while a key connection is under way or a key was found within the last minute
        val keyActive = if (!keyConnected && !connecting && scheduledCommand == null && !preheatScanning &&
            pendingConnectRunnable == null
        ) {
            val foundAt = keyFoundTime
            !(foundAt <= 0L || now - foundAt > 60000L)
        } else {
            true
        }
        // An already registered listener is kept. A missing sensor or a refused registration is
        // logged only once per process, through pocketWarningShown.
        if (backgroundMonitoring && !foregroundBusy && !insideVehicle && keyActive) {
            if (prefs.getBoolean("pocket_compensation", false)) {
                if (pocketCompensating) {
                    return
                }
                val manager = sensorManager ?: return
                val sensor = proximitySensor
                if (sensor == null) {
                    if (!pocketWarningShown) {
                        pocketWarningShown = true
                        appendLog(
                            "\u26a0\ufe0f \u53e3\u888b\u8865\u507f\u672a\u542f\u7528\uff1a\u672a\u53d1\u73b0\u8fd1\u8ddd\u79bb\u4f20\u611f\u5668\uff0c\u65e0\u6cd5\u53ef\u9760\u5224\u65ad\u624b\u673a\u662f\u5426\u5728\u53e3\u888b\u91cc",
                            true
                        )
                    }
                    return
                }
                // Events arrive on mainHandler.
                // The flag stores the result, so stopProximityListening only unregisters after a
                // successful registration.
                val registered = manager.registerListener(proximityListener, sensor, SensorManager.SENSOR_DELAY_NORMAL, mainHandler)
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
        // Any failed condition above ends here, which unregisters the listener.
        stopProximityListening()
    }

    /**
     * Sends air-conditioning off (9009) after an auto-lock when power-off is enabled. finishAction
     * is created first and is called on each path shown here. Without an auth session the callback
     * is finished at once and a fresh local BLE connection is tried instead.
     */
    fun turnOffAcAfterLock(callback: LockCallback) {
        val finishHolder = AtomicBoolean()
        val finishAction = LockFinishAction(finishHolder, 1, callback)
        if (!shouldLockPowerOff()) {
            finishAction.finish()
            return
        }
        val session = authSession
        if (session == null) {
            finishAction.finish()
            turnOffAcOnLockViaLocalBle()
            return
        }
        appendLog(
            "\u26a1 \u81ea\u52a8\u9501\u8f66\u6210\u529f\uff0c\u9501\u8f66\u4e0b\u7535\u590d\u7528\u8ba4\u8bc1\u4f1a\u8bdd\u79d2\u53d1\uff1a\u5173\u7a7a\u8c03\uff089009\uff09",
            false
        )
        // The command runs on the session's handler. An 8,000 ms TimeoutTask on the main handler
        // and the AuthCallback share timeoutHolder and finishAction.
        val timeoutHolder = AtomicBoolean()
        val timeoutTask = TimeoutTask(timeoutHolder, this, finishAction, 1)
        mainHandler.postDelayed(timeoutTask, 8000L)
        val commandCallback = AuthCallback(this, timeoutHolder, timeoutTask, finishAction, 0)
        session.handler.post(SessionCommandTask(session, commandCallback, true, 9009))
    }

    /**
     * Closes the current failure window. The counters are reset even for zero or one failures, but
     * a summary is logged only for two or more, since recordGattFailure already logged the first.
     * Example: 7 failures over 3 minutes give one line with count 7 and the latest cause.
     */
    fun flushGattFailureSummary(reason: String) {
        val summaryTask = gattFailureSummaryTask
        if (summaryTask != null) {
            mainHandler.removeCallbacks(summaryTask)
        }
        gattFailureSummaryTask = null
        val failureCount = gattFailureCount
        val failureSince = gattFailureSince
        val lastReason = gattFailureReason
        gattFailureCount = 0
        gattFailureSince = 0L
        gattFailureReason = ""
        if (failureCount <= 1) {
            return
        }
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

    /**
     * Cloud fallback for air-conditioning off after a lock. It needs the power-off setting,
     * validated internet, and a server URL unless in direct-account mode. The request runs on a
     * new thread through CloudPowerOffTask.
     */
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
        Thread(CloudPowerOffTask(this, serverUrl, trimmedPin, directAccountMode)).start()
    }

    fun flushLogs() {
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
            // Lines are grouped by the day key stamped on each entry, so a flush that spans
            // midnight writes to two files.
            for ((day, entries) in snapshot.groupBy { it.day }) {
                val text = entries.joinToString("") { it.line }
                File(logsDir, "ls-\u84dd\u7259\u65e5\u5fd7-" + day + ".log").appendText(text, Charsets.UTF_8)
                writeLogFile("ls-\u84dd\u7259\u65e5\u5fd7-" + day + ".txt", text)
            }
        } catch (_: Exception) {
        }
    }

    var lastActivityAt = 0L
    var gattAttemptWakeLock: PowerManager.WakeLock? = null
    // Set once a disconnect-triggered lock was skipped and should be retried by the disconnect check.
    var pendingAutoLock = false
    @Volatile var backgroundCommandInterrupted = false
    var deferredTask: Runnable? = null
    var departureLogged = false
    var lastScanStartAt = 0L
    var lastFailureAt = 0L
    var lastSuccessAt = 0L
    var scanHelper: BleScanHelper? = null
    var lastIntentData: Uri? = null
    var lastAlarmAt = 0L
    var sensorsRegistered = false
    var accelerometer: Sensor? = null
    var keyNearby = false
    var stepDetector: Sensor? = null
    /**
     * Radio hold for local BLE control. isLocalBleBusy clears it once localBleBusyUntil has
     * passed, and connectToKeyDirect and tryActiveConnect stay away while it holds.
     */
    @Volatile var localBleBusy = false
    /**
     * Set to now + 35,000 ms whenever a local BLE session starts.
     */
    var localBleBusyUntil = 0L
    var pendingCheckTask: ServiceTask? = null
    var lastPeriodicRunAt = 0L
    var periodicRunnable: ServiceTask? = null
    @Volatile var destroyed = false
    /**
     * Last poll mode logged by updateRssiPollMode; each change of mode is logged once and repeats
     * stay silent.
     */
    var rssiPollMode: String? = null
    var lastLogMessage: String? = null
    var lastAcceleration = 0f
    var rssiPollTask: Runnable? = null
    var lastKeyPresent: Boolean? = null
    @Volatile var remoteCommandRunning = false
    /**
     * Session opened for local lock, unlock or power-off commands. A new command closes the
     * previous one before starting.
     */
    var localBleSession: BleAuthSession? = null
    var wakePulseTask: ServiceTask? = null
    /**
     * Authenticated session reused by sendViaRangingSession. releaseAuthSession clears it when it
     * is the same object as authSession.
     */
    var rangingSession: BleAuthSession? = null
    var wakePulseWakeLock: PowerManager.WakeLock? = null
    var lastLockReason: String? = null
    var scanFailureCount = 0
    var wakePulseCount = 0

    // On lock, opens a fresh local BLE connection and sends the air-conditioning-off command (9009).
    fun turnOffAcOnLockViaLocalBle() {
        if (!shouldLockPowerOff()) {
            return
        }
        val adapter = bluetoothAdapter
        val address = prefs.getString("device_address", null)?.trim() ?: ""
        // Authorization is only loaded when the transport is BLE and local keys are available. It
        // is parsed from JSON stored in the control preferences file; unreadable JSON or any
        // exception gives null.
        val keyAuth: BleAuthInfo? = if (isBleTransport() && isBtKeyLocalAvailable()) {
            try {
                val keyPrefs = applicationContext.getSharedPreferences("byd_control_prefs", Context.MODE_PRIVATE)
                val codec = Gson()
                val json = keyPrefs.getString("ble_info", null)
                val info = if (json != null) {
                    runCatching {
                        codec.fromJson(json, WatchBlueToothKeyStatInfo::class.java)
                    }.getOrNull()
                } else {
                    null
                }
                if (info != null) {
                    BleAuthInfo(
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
        // Problems are checked in this order: no authorization, then Bluetooth unavailable or a
        // missing permission, then a blank MAC. Only the path with no problem opens a connection.
        var problem: String? = null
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
            // The radio is held for 35,000 ms, the ranging link and auth session are released, and
            // the previous local session is closed before a new one starts.
            localBleBusy = true
            localBleBusyUntil = System.currentTimeMillis() + 35000L
            releaseBleLink()
            localBleSession?.close()
            val session = BleAuthSession(applicationContext, SessionListener(this, 1))
            localBleSession = session
            session.start(address, adapter, keyAuth, 9009, false, onEnd = LocalSessionCallback(this, 0, session))
            return
        }
        // Any problem is reported through cloudPowerOffLock and no connection is attempted.
        cloudPowerOffLock(problem ?: "\u84dd\u7259\u4e0d\u53ef\u7528")
    }

    /**
     * Request code 1004 below API 26; FLAG_IMMUTABLE because nothing needs to fill it in.
     */
    fun foregroundScanAlarmIntent(): PendingIntent {
        val intent = Intent(this, BleKeeperService::class.java)
        intent.action = "com.fenvevia.ocean.BLE_KEEPER_FOREGROUND_SCAN_ALARM"
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            PendingIntentApi26.foregroundScanAlarm(this, intent, flags)
        } else {
            PendingIntent.getService(this, 1004, intent, flags)
        }
    }

    // source == 1 marks a command raised by the background keeper itself.
    fun triggerBackgroundCommand(command: String, reason: String, source: Int) {
        // Dispatches a vehicle command. Calls from other threads are reposted through
        // MainThreadCommandRunnable code 0.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(MainThreadCommandRunnable(this, command, reason, source, 0))
            return
        }
        // Only keeper-raised commands (source 1) are dropped while another command runs; commands
        // from other sources go ahead.
        if (source == 1 && remoteCommandRunning) {
            appendLog(
                "\u2139\ufe0f \u540e\u53f0" + commandLabel(command) +
                    "\u5df2\u8df3\u8fc7\uff1a\u5df2\u6709\u8fdc\u63a7\u6307\u4ee4\u8fdb\u884c\u4e2d",
                false,
            )
            return
        }
        // Set before dispatch, so a second keeper trigger that arrives during the network or BLE
        // call is rejected. The failure branches below clear it again.
        remoteCommandRunning = true
        if (source == 1) {
            backgroundCommandInterrupted = false
        }
        // Route choice: a keeper lock or unlock with BLE transport and local keys goes to local
        // BLE; otherwise direct-account mode is used; otherwise the cloud server URL on a new
        // thread.
        if (source == 1 && (command == "unlock" || command == "lock") && isBleTransport() && isBtKeyLocalAvailable()) {
            triggerLocalBleCommand(command, reason, source)
            return
        }
        if (isDirectAccountMode()) {
            triggerAccountDirectCommand(command, reason, source)
            return
        }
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
            // With no server URL, the command is finished as failed, and an unlock also releases
            // the BLE link so pre-wake connections do not linger.
            remoteCommandRunning = false
            onCommandFinished(command, false)
            if (command == "unlock") {
                releaseBleLink()
            }
        }
    }

    fun triggerAccountDirectCommand(command: String, reason: String, source: Int) {
        val status: JSONObject? = AuthStatusReader(this).read("remote")
        val error = status?.optString("error")?.let {
            if (it.isBlank()) "\u8fdc\u63a7\u6388\u6743\u4e0d\u53ef\u7528" else it
        }
        // An error ends the attempt: the command is finished as failed, and an unlock also
        // releases the BLE link.
        if (error != null) {
            appendLog(
                "\u26a0\ufe0f \u540e\u53f0\u8d26\u53f7\u76f4\u8fde" + commandLabel(command) + "\u672a\u6267\u884c\uff1a" + error,
                true,
            )
            remoteCommandRunning = false
            onCommandFinished(command, false)
            if (command == "unlock") {
                releaseBleLink()
            }
            return
        }
        val pin = prefs.getString("pin", null)?.trim() ?: ""
        appendLog("\u26a1 \u540e\u53f0\u89e6\u53d1\u8d26\u53f7\u76f4\u8fde" + commandLabel(command) + ": " + reason, false)
        // The PIN is trimmed here, unlike the untrimmed PIN used on the cloud path.
        Thread(AccountDirectCommandTask(this, command, source, pin, reason)).start()
    }

    // Decides what to do once the key has stayed disconnected past the grace period.
    fun checkKeyDisconnectTimeout() {
        // Same state that scheduleLockRecheck required when it queued this check.
        if (!foregroundBusy && !isAutoLockSuppressed() && backgroundMonitoring && !keyConnected) {
            // Seconds shown in the logs are measured since the disconnect with a floor of 1, or
            // taken from the configured absence lock time when the disconnect time is unknown.
            // Example: a disconnect 47,300 ms ago gives 47.
            val seconds = if (keyDisconnectedAt > 0L) {
                ((System.currentTimeMillis() - keyDisconnectedAt) / 1000L).coerceAtLeast(1L)
            } else {
                getAbsenceLockMillis() / 1000
            }
            val postponeReason: String
            // A lock confirmation or remote command in progress postpones the decision. With
            // neither, the in-car protection window decides between declaring departure and
            // postponing.
            if (!remoteCommandRunning && lockConfirmTask == null) {
                val protection = inCarProtectionReason()
                if (protection == null) {
                    onKeyLeftCar("\u94a5\u5319\u65ad\u5f00 " + seconds + " \u79d2\u672a\u91cd\u8fde")
                    // A lock fires only when auto_lock is on and an earlier lock was skipped with
                    // pendingAutoLock. The flag is consumed before handleCommand runs.
                    if (prefs.getBoolean("auto_lock", false) && pendingAutoLock) {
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
                    return
                }
                appendLog("\ud83e\ude91 \u94a5\u5319\u65ad\u5f00\u9501\u8f66\u6682\u7f13\uff1a" + protection, false)
                postponeReason = "\u8f66\u5185\u5f3a\u4fe1\u53f7\u4fdd\u62a4"
            } else {
                postponeReason = "\u8fdc\u63a7\u6216 RSSI \u9501\u8f66\u786e\u8ba4\u8fdb\u884c\u4e2d"
            }
            // Both postpone paths use scheduleLockRecheck, which only queues a retry when
            // auto-lock is armed.
            scheduleLockRecheck(postponeReason)
        }
    }

    fun triggerLocalBleCommand(command: String, reason: String, source: Int) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(MainThreadCommandRunnable(this, command, reason, source, 1))
            return
        }
        // A lock first goes through requestLocalLock. An unlock goes straight to the ranging
        // session or a new connection.
        if (command == "lock") {
            requestLocalLock(LocalCommandCallback(this, command, reason, source, 0))
            return
        }
        sendViaRangingSession(command, reason, source)
    }

    /**
     * Receives batches from an unfiltered scan. On API 31+ FLAG_MUTABLE is needed because the
     * Bluetooth stack adds the scan results to this PendingIntent as extras. Below API 26 request
     * code 1005 is used.
     */
    fun wakePulseScanResultIntent(): PendingIntent {
        val intent = Intent(this, BleKeeperService::class.java)
        intent.action = "com.fenvevia.ocean.BLE_KEEPER_WAKE_PULSE_DIAGNOSTIC_SCAN_RESULT"
        val sdk = Build.VERSION.SDK_INT
        val flags = (if (sdk >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0) or PendingIntent.FLAG_UPDATE_CURRENT
        return if (sdk >= Build.VERSION_CODES.O) {
            PendingIntentApi26.wakePulseScanResult(this, intent, flags)
        } else {
            PendingIntent.getService(this, 1005, intent, flags)
        }
    }

    fun hasBluetoothPermissions(): Boolean {
        val scanPermission: String
        val connectPermission: String
        // API 31+ uses the runtime BLUETOOTH_SCAN and BLUETOOTH_CONNECT pair; older releases use
        // the install-time BLUETOOTH and BLUETOOTH_ADMIN permissions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            scanPermission = "android.permission.BLUETOOTH_SCAN"
            connectPermission = "android.permission.BLUETOOTH_CONNECT"
        } else {
            scanPermission = "android.permission.BLUETOOTH"
            connectPermission = "android.permission.BLUETOOTH_ADMIN"
        }
        // All three permissions are required, fine location included. Any one not granted (a check
        // result other than PERMISSION_GRANTED) gives false.
        val permissions = arrayOf(scanPermission, connectPermission, "android.permission.ACCESS_FINE_LOCATION")
        for (permission in permissions) {
            if (PermissionChecks.checkSelf(this, permission) != PackageManager.PERMISSION_GRANTED) {
                return false
            }
        }
        return true
    }

    // Reuses the authenticated ranging session when one is open; otherwise falls back to a new connection.
    fun sendViaRangingSession(command: String, reason: String, source: Int) {
        val session = rangingSession
        if (session != null) {
            // Command codes for this session: 9002 for lock and 9001 for any other command.
            val code = if (command == "lock") 9002 else 9001
            appendLog(
                "\u26a1 \u590d\u7528\u8ba4\u8bc1\u6d4b\u8ddd\u4f1a\u8bdd\u76f4\u63a5" + commandLabel(command) +
                    "\uff08\u79d2\u53d1\uff09: " + reason,
                false,
            )
            val callback = LocalCommandCallback(this, command, reason, source, 1)
            session.handler.post(SessionCommandTask(session, callback, true, code))
            return
        }
        connectLocalBleCommand(command, reason, source)
    }

    /**
     * Setup counts as complete exactly when getConfigWarning finds nothing missing.
     */
    fun isSetupComplete(): Boolean {
        return getConfigWarning() == null
    }

    // Opens a new local BLE connection to the car and sends unlock (9001) or lock (9002).
    fun connectLocalBleCommand(command: String, reason: String, source: Int) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(MainThreadCommandRunnable(this, command, reason, source, 4))
            return
        }
        // Connectivity is sampled once here; the failure handler and the offline lock check below
        // both use this value.
        val online = hasValidatedInternet()
        val failure = LocalBleFailureHandler(online, this, command, reason, source)
        val adapter = bluetoothAdapter
        if (hasBluetoothPermissions() && adapter != null && adapter.isEnabled) {
            val address = prefs.getString("device_address", null)?.trim() ?: ""
            if (address.isBlank()) {
                failure.fail("\u65e0\u8f66\u8f86 MAC")
                return
            }
            val keyAuth: BleAuthInfo? = try {
                val keyPrefs = applicationContext.getSharedPreferences("byd_control_prefs", Context.MODE_PRIVATE)
                val codec = Gson()
                val json = keyPrefs.getString("ble_info", null)
                val info = if (json != null) {
                    runCatching {
                        codec.fromJson(json, WatchBlueToothKeyStatInfo::class.java)
                    }.getOrNull()
                } else {
                    null
                }
                if (info != null) {
                    BleAuthInfo(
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
            // An offline lock cannot run the server safety check, so only the in-car RSSI
            // protection can block it. A block sets pendingAutoLock and finishes the command as
            // failed.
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
            localBleBusy = true
            localBleBusyUntil = System.currentTimeMillis() + 35000L
            releaseBleLink()
            localBleSession?.close()
            val session = BleAuthSession(applicationContext, SessionListener(this, 2))
            localBleSession = session
            session.start(address, adapter, keyAuth, code, false, onEnd = LocalBleResultCallback(this, command, failure, 1))
            return
        }
        failure.fail("\u84dd\u7259\u4e0d\u53ef\u7528/\u7f3a\u6743\u9650")
    }

    /**
     * Any value other than network, including an unset value (default ble-local), counts as BLE
     * transport.
     */
    fun isBleTransport(): Boolean {
        return prefs.getString("control_transport", "ble-local") != "network"
    }

    /**
     * Logs only when the mode changes, so repeated polls in the same mode stay silent.
     */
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
            val manager = getSystemService(Context.POWER_SERVICE) as? PowerManager ?: return
            var lock = gattAttemptWakeLock
            if (lock == null) {
                lock = manager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "BYD-BLE:GattAttempt")
                // The lock is not reference counted: one release frees it however many times it
                // was acquired, which makes the release-then-acquire below a reset of its timeout.
                lock.setReferenceCounted(false)
                gattAttemptWakeLock = lock
            }
            if (lock.isHeld) {
                lock.release()
            }
            // Timeout plus 1,500 ms of margin. Example: a 5,000 ms connect timeout holds the lock
            // for 6,500 ms, after which it releases itself.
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
            if (lock.isHeld) {
                lock.release()
            }
            // Adds a 5,000 ms margin. Example: the preheat path asks for 13,000 + 1,500 ms, so the
            // lock is held for 19,500 ms.
            lock.acquire(durationMs + 5000L)
        } catch (e: Exception) {
            appendLog("\u26a0\ufe0f \u540e\u53f0 BLE \u5524\u9192\u8109\u51b2\u4fdd\u6d3b\u5931\u8d25: " + e.message, true)
        }
    }

    fun isDirectAccountMode(): Boolean {
        return prefs.getString("connection_mode", "remote-api") == "direct-account"
    }

    // Schedules the next run at most once per 30 s, but never sooner than 1 s from now.
    fun schedulePeriodicRun() {
        if (periodicRunnable != null) {
            return
        }
        // Example: a last run 12,000 ms ago gives a delay of 18,000 ms; a last run more than 29
        // seconds ago, or none at all (0), gives the 1,000 ms floor.
        val delay = (30000L - (System.currentTimeMillis() - lastPeriodicRunAt)).coerceIn(1000L, 30000L)
        val task = ServiceTask(this, 14)
        periodicRunnable = task
        mainHandler.postDelayed(task, delay)
    }

    fun activeConnectIntervalMs(): Long {
        // Default 6 s, clamped to 3..30 s. Example: a stored 45 gives 30,000 ms and a stored 1
        // gives 3,000 ms.
        return prefs.getInt("active_connect_interval_seconds", 6).coerceIn(3, 30) * 1000L
    }

    var vehicleLocked: Boolean? = null
    var notifier: Notifier? = null
    var activeConnectStartTime: Long = 0L
    var restartAttempts: Int = 0
    var currentConnectTimeoutMs: Long = 0L
    var scannerRestartAttempts: Int = 0
    var pendingLockAddress: String? = null
    var pendingLockAt: Long = 0L
    var manualScanActive: Boolean = false
    var isRunning: Boolean = false
    var exactAlarmWarned: Boolean = false
    var candidateDropDepth: Int = 0
    var uploadEnabled: Boolean = false
    var autoUnlockArmed: Boolean = false
    var lockConfirmWaitMs = 0L
    var yunUnlockAttempted: Boolean = false
    var gattAddress: String? = null
    var serviceGuardRunnable: ServiceTask? = null
    var candidateWindowActive: Boolean = false
    var yunUnlockSuccessTime: Long = 0L
    var lastWakeHintTime: Long = 0L
    var scannerRestartRunnable: ServiceTask? = null
    var lastPassiveWakeMode: String? = null
    var directAliveRunnable: Runnable? = null
    var uploadPending: Boolean = false
    var lastWakeHintRssi: Int? = null
    var directTryCount: Int = 0

    fun hasValidatedInternet(): Boolean {
        return try {
            val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return false
            val network = cm.activeNetwork ?: return false
            val caps = cm.getNetworkCapabilities(network) ?: return false
            // Needs both the internet capability and system validation, so a network that has not
            // passed validation counts as offline.
            caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        } catch (e: Exception) {
            false
        }
    }

    fun restoreBluetoothConnection(tag: String, viaPassiveWake: Boolean) {
        val now = System.currentTimeMillis()
        // 3 秒内的重复触发只记日志，不再重建。
        if (now - lastBluetoothRestoreAt < 3000L) {
            appendLog("ℹ️ 蓝牙恢复直连已在等待中，忽略重复触发 ($tag)", false)
            return
        }
        lastBluetoothRestoreAt = now
        // A second restore within 3,000 ms is ignored, and the first one's delayed task keeps
        // running.
        bluetoothRestoreTask?.let { mainHandler.removeCallbacks(it) }
        appendLog(
            if (viaPassiveWake) "🔎 睡眠省电蓝牙恢复后重建系统托管目标扫描，命中钥匙后主动直连"
            else "🔎 蓝牙恢复后重建系统托管目标扫描，并恢复主动直连",
            false
        )
        // Full teardown before the 1,500 ms wait: reconnect loop, monitor state, every scan, the
        // system registration and the GATT link.
        cancelBackgroundReconnect()
        stopBackgroundMonitor()
        stopShortScan()
        cancelUnlockScan()
        stopUnfilteredScan(false)
        stopLeScan()
        stopSystemScan("等待蓝牙栈稳定", true)
        armed = false
        releaseGatt()
        // 等蓝牙栈稳定 1.5 秒后再继续恢复流程。
        bluetoothRestoreTask = ServiceReasonTask(this, tag, 0).also {
            mainHandler.postDelayed(it, 1500L)
        }
        startForegroundNotification("等待蓝牙恢复后台监测")
    }

    /**
     * Default 5 s, clamped to 4..12 s.
     */
    fun activeConnectTimeoutMs(): Long =
        prefs.getInt("active_connect_timeout_seconds", 5).coerceIn(4, 12) * 1000L

    fun isVehicleLockedRemote(apiUrl: String, pin: String): Boolean {
        val now = System.currentTimeMillis()
        // 15 秒内复用上次读取的锁态。
        cachedLockedResult?.let { cached ->
            if (now - cachedLockedResultAt <= 15_000L) {
                return cached
            }
        }

        // Blocking HTTP read bounded by a 5,000 ms connect and an 8,000 ms read timeout;
        // doorLockState decides the state from the response.
        var result: Boolean? = null
        try {
            val url = URL("$apiUrl/api/status-data")
            val conn = url.openConnection() as HttpURLConnection
            conn.requestMethod = "GET"
            conn.connectTimeout = 5000
            conn.readTimeout = 8000
            if (!pin.isBlank()) conn.setRequestProperty("X-Api-Pin", pin)

            if (conn.responseCode in 200..299) {
                val body = conn.inputStream?.bufferedReader()?.use { it.readText() }
                conn.disconnect()
                result = doorLockState(JSONObject(body ?: ""))
            } else {
                conn.disconnect()
            }
        } catch (e: Exception) {
            appendLog("⚠️ 后台解锁前读取车辆锁态失败: ${e.message}", true)
        }

        // An unknown state is logged, returns false, and is not cached, so the next call asks
        // again.
        if (result == null) {
            appendLog("ℹ️ 后台解锁前未能确认车辆锁态，继续执行云端解锁", false)
            return false
        }

        cachedLockedResult = result
        cachedLockedResultAt = now
        return result
    }

    fun scheduleFarFieldAlarm() {
        // At most one fallback alarm is pending at a time, and only during far-field standby.
        if (!farFieldStandby || alarmScheduled) return
        val manager = getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return
        val intent = farFieldAlarmIntent ?: buildFarFieldAlarmIntent().also { farFieldAlarmIntent = it }
        val triggerAt = SystemClock.elapsedRealtime() + 300000L
        try {
            // An exact alarm allowed while idle is used when exact alarms are permitted. Otherwise
            // an inexact alarm is set and the missing permission is logged once per process.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || manager.canScheduleExactAlarms()) {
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
            // Marked as scheduled only after setting the alarm succeeded. After an exception it
            // stays false, so a later call tries again.
            alarmScheduled = true
        } catch (_: Exception) {
        }
    }

    /**
     * One step of the periodic direct-connect loop. Besides the radio hold and permissions,
     * isActiveProbeAllowed limits it to one run per 2,000 ms. It does nothing while the key is in
     * range, in far-field standby, while the foreground is busy, or while a door-open task is
     * pending.
     */
    fun tryActiveConnect() {
        if (isLocalBleBusy()) return
        if (!hasBluetoothPermissions() || !isActiveProbeAllowed()) return
        val adapter = bluetoothAdapter
        if (adapter == null || !adapter.isEnabled || keyInRange || farFieldStandby || foregroundBusy || doorOpenTask != null) {
            return
        }
        // A running helper scan that was not started manually is stopped so the connect gets the
        // radio.
        if (scanning && !manualScanActive) {
            appendLog("\ud83d\udd0c \u4e3b\u52a8\u76f4\u8fde\u5230\u70b9\uff0c\u505c\u6b62\u8f85\u52a9\u626b\u63cf\u5e76\u7ee7\u7eed\u76f4\u8fde", false)
            stopShortScan()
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

        // An attempt to the saved address that has outlived its timeout is treated as failed.
        // Example: with a 5,000 ms timeout and a start 6,200 ms ago, a failure is recorded, the
        // link released and connection state cleared. A start time of 0 marks a leftover attempt,
        // which is released without counting a failure.
        if (directConnecting && gattAddress.equals(address, ignoreCase = true)) {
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

        // force=true, so the 30-minute auto-unlock reset can only apply when no monitoring,
        // connect or link is active.
        resetAutoUnlockAfterLoss(now, "\u4e3b\u52a8\u76f4\u8fde\u6301\u7eed\u672a\u53d1\u73b0\u94a5\u5319", true)
        val currentAdapter = bluetoothAdapter ?: return
        val device: BluetoothDevice = try {
            currentAdapter.getRemoteDevice(address)
        } catch (e: IllegalArgumentException) {
            return
        }
        // Releasing first means only one BluetoothGatt is alive when connectDirect stores the new
        // one.
        releaseGatt()
        connectDirect(device, address, now, activeConnectTimeoutMs(), "\u4e3b\u52a8\u63a2\u6d4b")
    }

    /**
     * Same 15,000 ms cache and unknown-means-false rule as isVehicleLockedRemote, but the state
     * comes from DirectStatusClient.
     */
    fun isVehicleLockedLocal(): Boolean {
        val now = System.currentTimeMillis()
        // 与云端读取共用 15 秒锁态缓存。
        cachedLockedResult?.let { cached ->
            if (now - cachedLockedResultAt <= 15_000L) {
                return cached
            }
        }

        var result: Boolean? = null
        try {
            val status = DirectStatusClient(this).queryStatus()
            if (status.optBoolean("ok", false)) {
                result = doorLockState(status)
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
        cachedLockedResultAt = now
        return result
    }

    /**
     * Keeps auto-lock armed after a lock attempt did not go through. Calls from other threads are
     * reposted as ServiceReasonTask code 7, and the pending lock address and time are cleared.
     */
    fun keepAutoLockArmed(reason: String) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(ServiceReasonTask(this, reason, 7))
            return
        }
        autoLockArmed = true
        pendingLockAddress = null
        pendingLockAt = 0L
        appendLog(
            "\u2139\ufe0f $reason\uff0c\u4fdd\u6301\u81ea\u52a8\u9501\u8f66\u5e03\u9632\uff0c\u5f31\u4fe1\u53f7\u7a33\u5b9a\u540e\u4f1a\u518d\u6b21\u5c1d\u8bd5",
            false
        )
        // For a disconnected key, a recheck is queued only within 30,000 ms of the disconnect. For
        // a connected key whose raw reading is at or below lock_threshold, a confirmation with a
        // 10,000 ms wait starts or shortens the current one.
        if (prefs.getBoolean("auto_lock", false) && autoLockArmed) {
            if (!keyConnected && keyDisconnectedAt > 0L) {
                val elapsed = System.currentTimeMillis() - keyDisconnectedAt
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
                if (rssi != null && rssi <= threshold) {
                    handleRssiDrop(rssi, threshold, true, 10000L)
                }
            }
        }
    }

    /**
     * Schedules the disconnect fallback lock as ServiceTask code 1. An earlier one is removed
     * first, and nothing new is scheduled when auto_lock is off and autoLockOverride is not set.
     */
    fun scheduleAutoLockCheck() {
        autoLockRunnable?.let { mainHandler.removeCallbacks(it) }
        // 自动锁车关闭且未强制时不排断连兜底。
        if (!prefs.getBoolean("auto_lock", false) && !autoLockOverride) return

        val task = ServiceTask(this, 1)
        autoLockRunnable = task
        // Example: absence_lock_seconds 60 gives 60,000 ms. If the last raw reading was -84 with
        // lock_threshold -80, the delay drops to 8,000 ms.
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
        mainHandler.postDelayed(task, delay)
    }

    fun writeLogFile(name: String, content: String) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // 同一文件名复用上次查到或新建的 Uri。
                val target = if (cachedLogFileName == name) cachedLogFileUri else null
                val logUri = target ?: run {
                    val projection = arrayOf(MediaStore.Downloads._ID)
                    // Looks up an existing Downloads entry with this display name in the ls-logs
                    // folder; the stored relative path is compared with a trailing slash.
                    val selection = "${MediaStore.Downloads.DISPLAY_NAME}=? AND ${MediaStore.Downloads.RELATIVE_PATH}=?"
                    val args = arrayOf(name, Environment.DIRECTORY_DOWNLOADS + "/ls-logs" + "/")
                    var uri: Uri? = null
                    contentResolver.query(MediaStore.Downloads.EXTERNAL_CONTENT_URI, projection, selection, args, null)?.use {
                        if (it.moveToFirst()) {
                            uri = ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, it.getLong(0))
                        }
                    }
                    // With no match, a new text entry is inserted. The name and its URI are cached
                    // so later appends for the same day skip the query.
                    val found = uri ?: ContentValues().apply {
                        put(MediaStore.Downloads.DISPLAY_NAME, name)
                        put(MediaStore.Downloads.MIME_TYPE, "text/plain")
                        put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/ls-logs")
                    }.let { contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, it) }
                    cachedLogFileName = name
                    cachedLogFileUri = found
                    found
                }
                // Mode wa appends, so each flush adds to the day's file. A null URI means nothing
                // is written.
                logUri?.let { uriResult ->
                    contentResolver.openOutputStream(uriResult, "wa")?.use { output ->
                        output.write(content.toByteArray(Charsets.UTF_8))
                    }
                }
            } else {
                // Below API 29 the public Downloads folder is written directly.
                val dir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "ls-logs")
                if (!dir.exists()) dir.mkdirs()
                File(dir, name).appendText(content, Charsets.UTF_8)
            }
        } catch (_: Exception) {
            // 写日志失败时忽略
        }
    }

    /**
     * Restarts wake activity for a monitored key that is not in range. In far-field standby only
     * the fallback alarm is scheduled; otherwise the reconnect loop is started.
     */
    fun resumeBackgroundWake() {
        if (backgroundMonitoring && !keyInRange) {
            if (farFieldStandby) {
                scheduleFarFieldAlarm()
                return
            }
            startBackgroundReconnect()
        }
    }

    var preAuthBlockedUntil: Long = 0L
    var lastAdapterEnabled: Boolean? = null
    /**
     * Set by evaluateRssi when the opposite action is called for while a command runs.
     * onCommandFinished consumes it once.
     */
    @Volatile
    var pendingRecheck: Boolean = false
    var pendingAddress: String? = null
    var pendingRawRssi: Int? = null
    var lastScanResultTime: Long = 0L
    var pendingRssi: Int? = null
    var lastLockCheckTime: Long = 0L
    /**
     * Last known unlocked state, kept as the inverse of the locked value by updateLockedState.
     * evaluateRssi uses it to decide whether lock logic applies.
     */
    var isUnlocked: Boolean = false
    var pendingCount: Int = 0
    var pendingTime: Long = 0L
    var directConnectMode: Boolean = false
    var lastNotifyTime: Long = 0L
    var scanRestartCount: Int = 0
    var alertSoundUri: Uri? = null
    var lastAlarmTime: Long = 0L
    var motionListening: Boolean = false
    @Volatile
    var authSessionActive: Boolean = false
    /**
     * Deadline for the pre-auth session flag; isAuthSessionBusy counts authSessionActive only
     * until this time.
     */
    var authSessionDeadline: Long = 0L
    var motionTask: ServiceTask? = null
    var scanTask: ServiceTask? = null
    var serviceStartTime: Long = 0L
    var gattConnected: Boolean = false
    var receiversRegistered: Boolean = false
    var lastUnlockTime: Long = 0L
    var lastRecheckTime: Long = 0L
    var monitoringRequested: Boolean? = null
    var lastHeartbeatTime: Long = 0L
    var lastScreenOn: Boolean? = null
    var watchdogTask: ServiceTask? = null
    var preAuthStarted: Boolean = false

    /**
     * Decides on pre-wake, unlock or lock from a single key RSSI reading.
     */
    fun evaluateRssi(address: String, source: String, rssi: Int) {
        val currentTimeMillis = System.currentTimeMillis()
        // force=false, so a 30-minute absence is reset even while a connect is running.
        resetAutoUnlockAfterLoss(currentTimeMillis, "\u81ea\u52a8\u5316\u5224\u5b9a\u524d\u68c0\u67e5", false)
        // Compensation is computed once here and reused for both the unlock decision and
        // handleKeyDiscovered.
        val pocket = compensateRssi(rssi)
        val adjustedRssi = pocket.first
        val compensationLabel = pocket.second
        // The previous sighting is read before handleKeyDiscovered below overwrites these fields.
        val lastTime = keyLastSeenAt
        val lastRaw = lastRssi
        val lastAdjusted = effectiveRssi ?: lastRaw
        val lastPocketReason = keyPocketReason
        val lastKeySource = keySource
        val lastUnlock = lastUnlockTime
        val stayNote: String?
        if (lastRaw != null) {
            val lastAdjustedValue: Int = lastAdjusted ?: lastRaw
            val age = currentTimeMillis - lastTime
            // stayNote blocks a repeat unlock. It is set when the previous sighting came from GATT
            // or a post-action recheck within 300,000 ms, was at least inside_threshold after
            // compensation, and was not a reading taken within 3,000 ms after the last unlock.
            // Example: a GATT reading of -60 two minutes ago with inside_threshold -65 keeps the
            // phone judged as inside the car.
            if (lastTime > 0L && age >= 0L && age <= 300000L && (lastKeySource == "gatt" || lastKeySource == "post-action-recheck")
                && (lastUnlock <= 0L || lastTime < lastUnlock || age > 3000L)
            ) {
                val insideThreshold = prefs.getInt("inside_threshold", -65)
                stayNote = if (lastAdjustedValue >= insideThreshold)
                    "\u4e0a\u6b21\u94a5\u5319\u4fe1\u53f7 " + formatDuration(age) +
                        "\u524d\u4ecd\u5f3a\u4e8e\u8f66\u5185\u9608\u503c " + insideThreshold + "dBm\uff1aRSSI=" +
                        rssiText(lastPocketReason, lastRaw, lastAdjustedValue) +
                        "\uff0c\u5224\u5b9a\u672a\u79bb\u8f66\uff0c\u4e0d\u91cd\u590d\u89e3\u9501"
                else null
            } else {
                stayNote = null
            }
        } else {
            stayNote = null
        }
        // Passing the compensated value keeps handleKeyDiscovered from compensating a second time.
        handleKeyDiscovered(address, rssi, source, adjustedRssi, compensationLabel)
        // Unlock samples store the compensated value, while lockSamples below stores the raw one.
        unlockSamples.addLast(Pair(currentTimeMillis, adjustedRssi))
        pruneStrongSightings(currentTimeMillis)
        val autoUnlock = prefs.getBoolean("auto_unlock", true)
        val autoLock = prefs.getBoolean("auto_lock", false)
        val unlockThreshold = prefs.getInt("unlock_threshold", -70)
        val lockThreshold = prefs.getInt("lock_threshold", -80)
        val currentRssiText = rssiText(compensationLabel, rssi, adjustedRssi)
        // While a command runs, no new command starts; only the opposite action is recorded for
        // onCommandFinished to check again.
        if (remoteCommandRunning) {
            val running = lastAction
            if (running != null) {
                // Unlock wins if both match. Lock also needs autoLockArmed and is judged on raw RSSI.
                val action: String? = if (autoUnlock && adjustedRssi >= pocketAdjustedThreshold(unlockThreshold, compensationLabel)) {
                    "unlock"
                } else if (autoLock && autoLockArmed && rssi <= lockThreshold) {
                    "lock"
                } else {
                    null
                }
                if (action != null && action != running) {
                    val now = System.currentTimeMillis()
                    val alreadyPending = pendingRecheck && pendingAction == action
                    // pendingCount counts repeats of the same pending action within 4,000 ms of
                    // the previous one. Example: unlock conditions seen at 10,000 and 12,500 give
                    // 2; a third at 17,000 starts over at 1.
                    pendingCount = if (pendingAction == action && now - pendingTime <= 4000L) pendingCount + 1 else 1
                    pendingAddress = address
                    pendingRawRssi = rssi
                    pendingRssi = adjustedRssi
                    pendingAction = action
                    pendingTime = now
                    pendingRecheck = true
                    // Logged only when this action was not already pending, so repeats stay quiet.
                    if (!alreadyPending) {
                        appendLog(
                            "\u2139\ufe0f \u68c0\u6d4b\u5230" + commandLabel(running) + "\u8fdb\u884c\u4e2d\u51fa\u73b0" + commandLabel(action) +
                                "\u6761\u4ef6\uff0c\u5f53\u524d\u6307\u4ee4\u7ed3\u675f\u540e\u7acb\u5373\u590d\u67e5",
                            false
                        )
                    }
                }
            }
            return
        }
        // Pre-wake starts 20 dBm below the unlock threshold, but never below -90 dBm.
        // Example: unlock -70 gives -90; unlock -60 gives -80; unlock -75 would give -95 and is
        // held at -90.
        val wakeThreshold = (unlockThreshold - 20).coerceAtLeast(-90)
        if (autoUnlock && adjustedRssi >= wakeThreshold) {
            // With BLE transport and local keys, approaching the car opens a held auth session
            // instead of a plain GATT connect. This is skipped while a session is busy or until
            // preAuthBlockedUntil has passed.
            if (isBtKeyLocalAvailable() && isBleTransport()) {
                if (isBtKeyLocalAvailable() && isBleTransport() && !isAuthSessionBusy() && System.currentTimeMillis() >= preAuthBlockedUntil) {
                    val adapter = bluetoothAdapter
                    if (adapter != null && (adapter.isEnabled && hasBluetoothPermissions())) {
                        // Reads the stored key authorization from the control app's preferences.
                        val authInfo: BleAuthInfo? = try {
                            val controlPrefs = applicationContext.getSharedPreferences("byd_control_prefs", Context.MODE_PRIVATE)
                            val mapper = Gson()
                            val json = controlPrefs.getString("ble_info", null)
                            val info: WatchBlueToothKeyStatInfo? = if (json != null) {
                                runCatching {
                                    mapper.fromJson(json, WatchBlueToothKeyStatInfo::class.java)
                                }.getOrNull()
                            } else {
                                null
                            }
                            if (info == null) {
                                null
                            } else {
                                BleAuthInfo(
                                    info.authBluetoothProtocol,
                                    info.authBluetoothProtocolState,
                                    info.dk,
                                    info.empowerBluetoothKeyNo
                                )
                            }
                        } catch (e: Exception) {
                            null
                        }
                        if (authInfo != null) {
                            preAuthStarted = true
                            authSessionActive = true
                            // The busy flag expires after 35,000 ms even if the session never
                            // reports back. Connection flags are reset because the session takes
                            // over the link.
                            authSessionDeadline = System.currentTimeMillis() + 35000L
                            resetConnectionState()
                            appendLog(
                                "\ud83d\udd10 \u9884\u63e1\u624b\u8ba4\u8bc1\u6d4b\u8ddd\uff1a\u9760\u8fd1\u5347\u7ea7\u4e3a\u4fdd\u6301\u8ba4\u8bc1\u4f1a\u8bdd " +
                                    maskMacAddress(address),
                                false
                            )
                            val session = BleAuthSession(applicationContext, SessionListener(this, 0))
                            authSession = session
                            // The session is started with the address, adapter, authorization and
                            // command 9001, a 1,800,000 ms (30-minute) value, and callbacks for
                            // start, RSSI, timeout and end.
                            session.start(
                                address, adapter, authInfo, 9001, true, true,
                                SessionStartCallback(this, 0, address),
                                SessionRssiCallback(this, session, address),
                                1800000L,
                                SessionTimeoutCallback(1, this),
                                SessionEndCallback(this, session, address, 0)
                            )
                        }
                    }
                }
            } else if (directConnectMode) {
                // In direct-connect mode a connect only starts when no link or attempt exists.
                if (gatt == null && !connecting) {
                    connectToKeyDirect(address, "\u9884\u5524\u9192")
                }
            } else if (gatt != null && gattAddress.equals(address, ignoreCase = true)) {
                // Already linked to this key: the delayed check is pushed out by 60,000 ms instead
                // of reconnecting.
                scheduleDelayedCheck(60000L)
            } else if (!connecting || !gattAddress.equals(address, ignoreCase = true)) {
                // Otherwise a new pre-wake connect starts, unless one to this address is already
                // under way. A failed start clears the flags and releases the link.
                val adapter = bluetoothAdapter
                if (adapter != null && adapter.isEnabled && hasBluetoothPermissions()) {
                    val remoteDevice = try {
                        adapter.getRemoteDevice(address)
                    } catch (e: IllegalArgumentException) {
                        null
                    }
                    if (remoteDevice != null) {
                        resetConnectionState()
                        connecting = true
                        gattConnected = false
                        scheduleDelayedCheck(60000L)
                        appendLog(
                            "\ud83d\udd0c RSSI " + rssiText(compensationLabel, rssi, adjustedRssi) +
                                " \u5df2\u8fdb\u5165\u9884\u5524\u9192\u533a\u95f4\uff0c\u540e\u53f0\u63d0\u524d\u8fde\u63a5 BLE \u94a5\u5319 (" +
                                source + ")",
                            false
                        )
                        try {
                            gatt = connectGatt(remoteDevice, address, "RSSI\u9884\u5524\u9192:" + source, System.currentTimeMillis())
                        } catch (e: Exception) {
                            connecting = false
                            appendLog("\u26a0\ufe0f \u540e\u53f0 BLE \u9884\u5524\u9192\u8fde\u63a5\u5931\u8d25: " + e.message, true)
                            resetConnectionState()
                            releaseGatt()
                        }
                    }
                }
            }
        }
        // Example: unlock_threshold -70 with pocket compensation gives -75, and the threshold text
        // notes the wider limit; without compensation both values stay -70.
        val unlockLimit = pocketAdjustedThreshold(unlockThreshold, compensationLabel)
        val thresholdText = if (compensationLabel != null && unlockLimit != unlockThreshold) {
            "${unlockThreshold}dBm (\u53e3\u888b\u76f4\u8fde\u5bbd\u9650\u81f3 ${unlockLimit}dBm)"
        } else {
            "${unlockThreshold}dBm"
        }
        // Unlock branch. A pending lock is cancelled when the car was not known to be unlocked,
        // and handleCommand only runs when detectRssiTrend confirms a strong or approaching trend.
        if (autoUnlock && adjustedRssi >= unlockLimit) {
            val wasUnlocked = isUnlocked
            if (!wasUnlocked) {
                cancelPendingLock()
            }
            val trend = detectRssiTrend(unlockLimit, currentTimeMillis)
            if (trend != null) {
                handleCommand(
                    currentTimeMillis, "unlock",
                    "${trend.description}\uff0cRSSI \u7a33\u5b9a ${trend.rssi}dBm >= \u89e3\u9501\u9608\u503c " + thresholdText +
                        " (\u9884\u5524\u9192 " + wakeThreshold + "dBm\uff1b\u5f53\u524d " + currentRssiText + ")",
                    stayNote
                )
            }
            // When the car was not known to be unlocked, lock logic is skipped for this reading.
            if (!wasUnlocked) {
                return
            }
        }
        // 3 dB of hysteresis. With lock_threshold -80, a raw -76 clears the lock window and
        // cancels a pending lock, while -78 is kept as a sample but does not lead to locking.
        if (rssi > lockThreshold + 3) {
            lockSamples.clear()
            cancelPendingLock()
            return
        }
        lockSamples.addLast(Pair(currentTimeMillis, rssi))
        pruneRecentSightings(currentTimeMillis)
        if (rssi > lockThreshold) {
            return
        }
        // A weak reading while unlocked arms auto-lock if it was not armed. Then, when the car is
        // unlocked or the lock is armed, handleRssiDrop starts or shortens the confirmation with
        // the configured wait.
        if (autoLock && rssi <= lockThreshold && isUnlocked && !autoLockArmed) {
            armBackgroundAutoLock("\u5df2\u89e3\u9501\u5de1\u822a\u68c0\u6d4b\u5230\u5f31\u4fe1\u53f7\uff0c\u8865\u5145\u79bb\u8f66\u9501\u8f66\u5e03\u9632")
        }
        if (rssi <= lockThreshold && (isUnlocked || autoLockArmed)) {
            handleRssiDrop(rssi, lockThreshold, autoLock)
        }
    }

    /**
     * Text for the foreground notification, checked in priority order: foreground busy, config,
     * permissions, Bluetooth off, then connected key, far-field standby, or direct-connect
     * standby.
     */
    fun describeState(): String {
        val status: String
        if (foregroundBusy) {
            status = "\u524d\u53f0\u84dd\u7259\u64cd\u4f5c\u4e2d\uff0c\u540e\u53f0\u76d1\u6d4b\u6682\u505c"
        } else if (getConfigWarning() != null) {
            status = "\u7b49\u5f85\u84dd\u7259\u914d\u7f6e\u540c\u6b65\u6216\u8865\u5168"
        } else if (!hasBluetoothPermissions()) {
            status = "\u7b49\u5f85\u84dd\u7259\u6743\u9650"
        } else {
            val adapter = bluetoothAdapter
            if (adapter != null && adapter.isEnabled) {
                status = if (keyConnected) {
                    describeKeyConnected(prefs.getString("device_address", null))
                } else if (farFieldStandby) {
                    "\u8fdc\u573a\u5f85\u547d\uff1a\u7cfb\u7edf\u6258\u7ba1\u626b\u63cf\u7b49\u5f85\u94a5\u5319"
                } else {
                    getDirectConnectStatus()
                }
            } else {
                status = "\u7b49\u5f85\u624b\u673a\u84dd\u7259\u5f00\u542f"
            }
        }
        return status
    }

    /**
     * Reposts the monitoring request 500 ms later as ServiceFlagTask code 0 with the stored flag.
     * With no request stored, only the old task is removed.
     */
    fun rescheduleRetry() {
        val runnable = retryRunnable
        if (runnable != null) {
            mainHandler.removeCallbacks(runnable)
        }
        val requested = monitoringRequested
        if (requested != null) {
            val next = ServiceFlagTask(this, requested, 0)
            retryRunnable = next
            mainHandler.postDelayed(next, 500L)
        }
    }

    val motionTriggerListener = MotionTriggerListener(this)
    var delayedTask: ServiceTask? = null
    var alarmTask: ServiceTask? = null
    var periodicCheckTask: ServiceTask? = null
    var keepAliveTask: ServiceTask? = null
    var lockConfirmStartedAt = 0L

    /**
     * While periodicCheckPaused is set, schedulePeriodicCheck schedules nothing unless
     * periodicCheckOverride is also set.
     */
    var periodicCheckPaused = false
    var periodicCheckOverride = false

    val flushLogsTask = ServiceTask(this, 0)

    var bonded = false

    /**
     * The trigger sensor is one-shot. motionTriggerEnabled mirrors the real result of requestTriggerSensor,
     * so a refused or throwing request leaves it false and a later call can retry.
     */
    fun armSensorTrigger() {
        if (motionTriggerEnabled) return
        val sm = sensorManager ?: return
        // The significant-motion sensor is looked up once and cached in significantMotionSensor.
        val motionSensor = significantMotionSensor ?: sm.getDefaultSensor(Sensor.TYPE_SIGNIFICANT_MOTION)?.also { significantMotionSensor = it }
        if (motionSensor == null) {
            // missingMotionSensorLogged makes the missing-sensor notice log only once.
            if (!missingMotionSensorLogged) {
                missingMotionSensorLogged = true
                appendLog("ℹ️ 本机无显著运动传感器，远场待命期间仅靠亮屏/系统扫描/兜底闹钟发现钥匙", false)
            }
            return
        }
        var triggered = false
        try {
            triggered = sm.requestTriggerSensor(motionTriggerListener, motionSensor)
        } catch (_: Exception) {
        }
        motionTriggerEnabled = triggered
    }

    fun getDirectConnectStatus(): String {
        val maskedAddress = maskMacAddress(prefs.getString("device_address", null) ?: "")
        return "主动直连待命：$maskedAddress"
    }

    /**
     * Only one lock confirmation is pending at a time. A repeat call can only shorten it: it is
     * re-posted to fire at lockConfirmStartedAt + waitMs. Example: lost at 10000, new wait 3000, now 12000
     * gives a 1000 ms delay. A later call with a longer wait changes nothing.
     */
    fun handleRssiDrop(
        rssi: Int,
        threshold: Int,
        autoLock: Boolean,
        waitMs: Long = prefs.getInt("rssi_lock_stability_seconds", 5).coerceIn(2, 15) * 1000L
    ) {
        val existing = lockConfirmTask
        if (existing != null) {
            val lostAt = lockConfirmStartedAt
            if (lostAt > 0L && waitMs < lockConfirmWaitMs) {
                val now = System.currentTimeMillis()
                val previousWaitMs = lockConfirmWaitMs
                appendLog("⚡ 已明显走远（RSSI ${rssi}dBm <= ${threshold}dBm）：锁车确认从 ${previousWaitMs / 1000} 秒缩短到 ${waitMs / 1000} 秒", false)
                mainHandler.removeCallbacks(existing)
                lockConfirmWaitMs = waitMs
                mainHandler.postDelayed(existing, (lostAt + waitMs - now).coerceAtLeast(0L))
            }
            return
        }
        // First confirmation: an RssiLockConfirmTask carries the reading and a reason text. Its
        // start time and wait are stored so a later call can shorten it.
        val confirmTask = RssiLockConfirmTask(this, rssi, autoLock, "RSSI ${rssi}dBm <= ${threshold}dBm")
        lockConfirmTask = confirmTask
        lockConfirmStartedAt = System.currentTimeMillis()
        lockConfirmWaitMs = waitMs
        // The hint marks waits shorter than the configured stability time. Example:
        // rssi_lock_stability_seconds 5 with waitMs 0 from tryAutoLock adds the hint; a stored 1
        // is clamped to 2,000 ms.
        val stableAfter = prefs.getInt("rssi_lock_stability_seconds", 5).coerceIn(2, 15) * 1000L
        val hint = if (waitMs < stableAfter) "（快确认：趁会话还活着发出上锁）" else ""
        appendLog("⏱️ 检测到弱信号准备锁车：RSSI ${rssi}dBm <= ${threshold}dBm，等待 ${waitMs / 1000} 秒确认$hint", false)
        mainHandler.postDelayed(confirmTask, waitMs)
    }

    fun armBackgroundAutoLock(reason: String) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(ServiceReasonTask(this, reason, 3))
            return
        }
        // An armed lock stays armed and nothing is logged again. Calls from other threads are
        // reposted as ServiceReasonTask code 3. The log line needs auto_lock on, but arming
        // happens either way.
        if (autoLockArmed) return
        autoLockArmed = true
        if (prefs.getBoolean("auto_lock", false)) {
            appendLog("🧭 后台自动锁车已布防: $reason", false)
        }
    }

    fun cancelFarFieldStandby(reason: String, shouldLog: Boolean) {
        // Nothing happens when neither standby nor an alarm is active.
        if (!farFieldStandby && !alarmScheduled) return
        farFieldStandby = false
        alarmScheduled = false
        // Cancels with alarmIntent or a newly built far-field intent; either one carries the
        // far-field action and request code 1007, which AlarmManager.cancel matches on.
        val pending = alarmIntent ?: buildFarFieldAlarmIntent()
        alarmIntent = null
        try {
            (getSystemService(ALARM_SERVICE) as? AlarmManager)?.cancel(pending)
        } catch (_: Exception) {
        }
        // The one-shot motion trigger is cancelled too, and the delayed task is cleared, so
        // nothing started for standby fires after it ends.
        if (motionTriggerEnabled) {
            motionTriggerEnabled = false
            val motionSensor = significantMotionSensor
            if (motionSensor != null) {
                try {
                    sensorManager?.cancelTriggerSensor(motionTriggerListener, motionSensor)
                } catch (_: Exception) {
                }
            }
        }
        delayedTask?.let { mainHandler.removeCallbacks(it) }
        delayedTask = null
        if (shouldLog) appendLog("☀️ 已退出远场省电待命：$reason", false)
    }

    /**
     * Arms driver-door power-on after a successful remote unlock. It needs auto_unlock on,
     * driver_door_power on and isDriverDoorPowerEnabled; the work is posted as ServiceTask code
     * 16.
     */
    fun armDoorOpenPowerOn() {
        if (!prefs.getBoolean("auto_unlock", true)) {
            val mode = if (isDirectAccountMode()) "账号直连" else "云端"
            appendLog("ℹ️ ${mode}解锁成功但未布防开门上电：自动解锁功能未开启", false)
            return
        }
        if (!prefs.getBoolean("driver_door_power", false)) return
        if (!isDriverDoorPowerEnabled()) return
        mainHandler.post(ServiceTask(this, 16))
    }

    fun isKeeperEnabled(): Boolean = FeatureGate(this).isEnabled("ble_keeper")

    fun schedulePeriodicCheck(delayMs: Long) {
        // Replaces any queued check (ServiceTask code 9). While paused, a check is only scheduled
        // when the override is set.
        if (periodicCheckPaused && !periodicCheckOverride) return
        periodicCheckTask?.let { mainHandler.removeCallbacks(it) }
        periodicCheckTask = ServiceTask(this, 9).also {
            mainHandler.postDelayed(it, delayMs)
        }
    }

    override fun onCreate() {
        super.onCreate()
        // instance is published before the feature gate. If the gate stops the service, onDestroy
        // clears it again.
        instance = this
        // prefs is set before anything that logs, since appendLog reads it.
        prefs = getSharedPreferences("byd_ble_keeper", MODE_PRIVATE)
        if (!isKeeperEnabled()) {
            stopSelf()
            return
        }

        // Missing system services leave these fields null, and the code that uses them checks for
        // null.
        bluetoothAdapter = (getSystemService(BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter
        sensorManager = getSystemService(SENSOR_SERVICE) as? SensorManager
        proximitySensor = sensorManager?.getDefaultSensor(Sensor.TYPE_PROXIMITY)
        lastPingTime = System.currentTimeMillis()
        
        // 通知渠道
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Two channels: a low-importance one for the ongoing status and a high-importance one
            // with vibration for action results.
            getSystemService(NotificationManager::class.java)?.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, "共享车辆蓝牙保活", NotificationManager.IMPORTANCE_LOW))
            getSystemService(NotificationManager::class.java)?.createNotificationChannel(
                NotificationChannel(ALARM_CHANNEL_ID, "定时自动锁车预警", NotificationManager.IMPORTANCE_HIGH).apply {
                    enableVibration(true)
                    setVibrationPattern(longArrayOf(0, 500, 250, 500, 250, 800))
                    lockscreenVisibility = Notification.VISIBILITY_PUBLIC
                })
        }
        
        // 广播接收器
        val bluetoothStateReceiver = KeeperBroadcastReceiver(1, this)
        // The receiver listens for Bluetooth state, screen on and user present; API 33+ registers
        // through ReceiverCompat.
        this.bluetoothStateReceiver = bluetoothStateReceiver
        val bluetoothStateFilter = IntentFilter().apply {
            addAction(BluetoothAdapter.ACTION_STATE_CHANGED)
            addAction(Intent.ACTION_SCREEN_ON)
            addAction(Intent.ACTION_USER_PRESENT)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ReceiverCompat.registerReceiverCompat(this, bluetoothStateReceiver, bluetoothStateFilter)
        } else {
            registerReceiver(bluetoothStateReceiver, bluetoothStateFilter)
        }
        
        // startForeground is called before the rest of the setup, so the service is already in the
        // foreground when scanning and connecting begin.
        startForegroundNotification("后台蓝牙监测待命")

        // A 60,000 ms keepalive task (ServiceTask code 4) is posted, then a 900,000 ms watchdog
        // task (ServiceTask code 3) after its old alarm is cancelled.
        keepAliveTask?.let { mainHandler.removeCallbacks(it) }
        keepAliveTask = ServiceTask(this, 4).also {
            mainHandler.postDelayed(it, 60000L)
        }
        
        cancelWatchdogAlarm()
        keepAliveAlarmTask = ServiceTask(this, 3).also {
            mainHandler.postDelayed(it, 900000L)
        }

        // A 15-minute AlarmManager wake that arrives as ACTION_FOREGROUND_SCAN_ALARM and is set
        // again there.
        scheduleForegroundScanAlarm(this)

        appendLog("🟢 后台蓝牙保活服务已启动", false)
        // The sighting cache is restored before refreshKeeper, so the first decisions see the last
        // known RSSI.
        restoreKeySeenCache(logIfApplied = true)
        saveServiceAliveAt(System.currentTimeMillis())
        // flushLogsTask is posted once here, and onDestroy removes it.
        mainHandler.post(flushLogsTask)
        checkAccessibilityKeepalive("service created")
        refreshKeeper("service created")
    }

    /**
     * Tears down tasks, scans, sensors and the link, then flushes the logs. instance is cleared
     * only if it still points at this object, so a newer instance stays published.
     */
    override fun onDestroy() {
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
        cancelBackgroundReconnect()
        stopBackgroundMonitor()
        stopProximityListening()
        // The one-shot motion trigger is cancelled here directly, because cancelFarFieldStandby is
        // not called on this path.
        if (motionTriggerEnabled) {
            motionTriggerEnabled = false
            significantMotionSensor?.let {
                try {
                    sensorManager?.cancelTriggerSensor(motionTriggerListener, it)
                } catch (ignored: Exception) {
                }
            }
        }
        stopShortScan()
        cancelUnlockScan()
        stopUnfilteredScan(false)
        stopLeScan()
        // The system target scan is stopped only when monitoring should not continue: background
        // off, config incomplete, or the feature gate off. Otherwise the PendingIntent
        // registration stays with the system after the service ends.
        if (this::prefs.isInitialized &&
            (!prefs.getBoolean("background_enabled", true) || getConfigWarning() != null || !isKeeperEnabled())
        ) {
            stopSystemScan("后台监测已停止", true)
        }
        releaseGatt()
        flushGattFailureSummary("服务停止")
        // Final flush under the same monitor appendLog uses; then every callback and message on
        // mainHandler is dropped.
        synchronized(stateLock) { flushLogs() }
        mainHandler.removeCallbacks(flushLogsTask)
        mainHandler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    var lastAppForegroundScanAt = 0L
    var pendingKeeperRunnable: ServiceTask? = null
    var lastConnectableState: Boolean? = null
    var lastDeviceName: String? = null
    var lastConnectAt = 0L
    var lastDisconnectAt = 0L
    var retryTask: ServiceTask? = null
    var unlockScanTask: Runnable? = null
    var lastBatchAt = 0L
    var scanPendingIntent: PendingIntent? = null
    var pulseScheduled = false
    var serviceStartedAt = 0L
    var timeoutTask: Runnable? = null
    var lastKeepAliveAt = 0L
    var lastDiscoveryAt = 0L
    /**
     * Realtime nanoseconds when the preheat scan started; 0 while no preheat is running.
     */
    var preheatScanStartedNanos = 0L
    var lastSource: String? = null
    var preheatJob: PreheatJob? = null
    /**
     * True when the preheat path took wakePulseWakeLock. stopLeScan releases that lock only while
     * this is set.
     */
    var preheatWakeLockHeld = false
    val keeperRunnable = ServiceTask(this, 0)

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // With the feature gate off the service stops and asks not to be restarted; every other
        // path returns START_STICKY.
        if (!isKeeperEnabled()) {
            stopSelf()
            return START_NOT_STICKY
        }
        when (intent?.action) {
            ACTION_PAUSE_FOREGROUND -> {
                val reason = intent.getStringExtra(EXTRA_REASON).orEmpty()
                // foregroundBusy is set first, so every gate checked by the calls below already
                // sees the foreground owning the radio.
                foregroundBusy = true
                stopLeScan()
                cancelBackgroundReconnect()
                stopBackgroundMonitor()
                stopShortScan()
                stopUnfilteredScan(true)
                releaseGatt()
                cancelPendingLock()
                appendLog("⏸️ 后台蓝牙监测暂停，前台接管蓝牙栈: ${reason.ifBlank { "foreground BLE operation" }}", false)
                startForegroundNotification("前台蓝牙操作中，后台监测暂停")
                // The paused broadcast is limited to this app's package, so only its own receivers
                // hear it.
                try {
                    sendBroadcast(Intent(ACTION_FOREGROUND_PAUSED).apply { setPackage(packageName) })
                } catch (_: Exception) {
                }
            }
            ACTION_RESUME_FOREGROUND -> {
                val reason = intent.getStringExtra(EXTRA_REASON).orEmpty().ifBlank { "foreground released BLE" }
                if (foregroundBusy) appendLog("▶️ 前台蓝牙操作结束，恢复后台监测: $reason", false)
                // The flag is cleared before refreshKeeper, whose foreground gate would otherwise
                // keep monitoring paused.
                foregroundBusy = false
                refreshKeeper(reason)
            }
            ACTION_BLUETOOTH_RECOVERED -> {
                val reason = intent.getStringExtra(EXTRA_REASON).orEmpty().ifBlank { "蓝牙已恢复" }
                appendLog("📲 手机蓝牙已开启，等待蓝牙栈稳定后恢复后台直连", false)
                restoreBluetoothConnection(reason, false)
            }
            ACTION_ACCESSIBILITY_KEEPALIVE -> {
                val reason = intent.getStringExtra(EXTRA_REASON).orEmpty().ifBlank { "无障碍保活" }
                checkServiceAlive(reason, true)
            }
            ACTION_ACCESSIBILITY_WAKE -> {
                val reason = intent.getStringExtra(EXTRA_REASON).orEmpty().ifBlank { "无障碍唤醒" }
                appendLog("🔔 $reason，无障碍唤醒保活，恢复后台直连", false)
                // The cache is restored without logging and then logged through
                // describeRecentRssi, which returns null when the cache is too old.
                restoreKeySeenCache(false)
                describeRecentRssi(1800000L)?.let {
                    appendLog("♻️ 无障碍唤醒沿用钥匙近场缓存：$it", false)
                }
                // Without monitoring, a full refresh runs. With monitoring and Bluetooth on, the
                // alive stamp and notification are refreshed, the reconnect loop is started and
                // one active-connect step runs now.
                if (!backgroundMonitoring && !foregroundBusy) {
                    refreshKeeper("$reason，无障碍唤醒前恢复")
                } else if (backgroundMonitoring && !foregroundBusy && bluetoothAdapter?.isEnabled == true) {
                    saveServiceAliveAt(System.currentTimeMillis())
                    startForegroundNotification(describeState())
                    startBackgroundReconnect()
                    tryActiveConnect()
                }
            }
            ACTION_FOREGROUND_SCAN_ALARM -> {
                checkServiceAlive("通知前台服务定时保活（闹钟唤醒）", true)
                // These alarms are one-shot, so each delivery sets the next one 15 minutes out.
                scheduleForegroundScanAlarm(this)
            }
            ACTION_FAR_FIELD_FALLBACK_ALARM -> {
                // Cleared first because this alarm has fired. scheduleFarFieldAlarm() at
                // the end sets it again.
                alarmScheduled = false
                if (farFieldStandby && backgroundMonitoring && !keyConnected &&
                    !foregroundBusy && isSetupComplete() && hasBluetoothPermissions() &&
                    bluetoothAdapter?.isEnabled == true) {
                    val address = prefs.getString(KEY_DEVICE_ADDRESS, null)?.trim().orEmpty()
                    // A blank address or an invalid MAC returns before scheduleFarFieldAlarm, so
                    // no next fallback alarm is set on that path.
                    if (address.isBlank()) return START_STICKY
                    val device = try {
                        bluetoothAdapter?.getRemoteDevice(address)
                    } catch (_: IllegalArgumentException) {
                        null
                    }
                    if (device == null) return START_STICKY
                    // The forced re-registration comes before the single fallback connect, and any
                    // existing link or attempt is released first.
                    registerTargetScan("远场低频 GATT 兜底前刷新系统扫描注册", true)
                    if (gatt != null || connecting) releaseGatt()
                    appendLog("🕰️ 远场待命低频 GATT 兜底（闹钟唤醒）：尝试一次连接", false)
                    connectDirect(
                        device,
                        address,
                        System.currentTimeMillis(),
                        activeConnectTimeoutMs(),
                        "远场低频兜底"
                    )
                } else if (!farFieldStandby) {
                    return START_STICKY
                }
                // 仍处于远场待命时重新安排下一次兜底闹钟
                scheduleFarFieldAlarm()
            }
            ACTION_APP_FOREGROUND_SCAN -> {
                val reason = intent.getStringExtra(EXTRA_REASON).orEmpty().ifBlank { "App 打开" }
                appendLog("📱 $reason，检查 App 前台机会扫描", false)
                if (!backgroundMonitoring && !foregroundBusy) {
                    refreshKeeper("$reason，App 前台机会扫描前恢复")
                }
                // The first condition that applies is logged as the reason no scan starts.
                val skip = when {
                    !backgroundMonitoring -> "后台监测未运行"
                    foregroundBusy -> "前台正在接管蓝牙"
                    bluetoothAdapter?.isEnabled != true -> "手机蓝牙未开启"
                    !isSetupComplete() -> "配置不完整"
                    !hasBluetoothPermissions() -> "缺少蓝牙权限"
                    keyConnected -> "钥匙已连接"
                    unfilteredScanActive -> "无过滤扫描正在进行"
                    else -> null
                }
                if (skip != null) {
                    appendLog("ℹ️ App 前台机会扫描未启动：$skip", false)
                } else {
                    val now = System.currentTimeMillis()
                    // Example: 12,000 ms after the last opportunistic scan, the log reports about
                    // 18 seconds left. The stamp only advances when startLeScan succeeds, so a
                    // failed start can be retried at once.
                    val elapsed = now - lastAppForegroundScanAt
                    // 两次 App 前台机会扫描之间至少间隔 30 秒
                    if (elapsed >= 30000L) {
                        if (shortScanActive) {
                            appendLog("🔁 App 前台机会扫描，停止普通过滤短扫，改用无过滤扫描", false)
                            stopShortScan()
                        }
                        appendLog("📱 $reason，触发App 前台机会扫描：2秒无过滤扫描，可与主动直连并行", false)
                        // A 2,000 ms unfiltered callback scan without notification. A running
                        // filtered short scan was stopped just above so the two do not overlap.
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
                // The far-field probe runs before the 20-second merge check and is limited to once
                // per 15,000 ms by its own throttle.
                tryDirectConnect(15000L, reason, false)
                val rapidAt = System.currentTimeMillis()
                // 20 秒内重复触发的解锁来源只保留第一次
                if (rapidAt - unlockScanTriggerAt < 20000L) {
                    appendLog("ℹ️ $reason，重复解锁来源已合并：解锁扫描已在 20 秒内触发", false)
                    return START_STICKY
                }
                if (unfilteredScanActive) {
                    appendLog("🔁 $reason，停止旧的无过滤扫描，等待蓝牙栈恢复后重新扫描", false)
                    stopUnfilteredScan(true)
                }
                if (shortScanActive) {
                    appendLog("🔁 $reason，停止亮屏时过早启动的目标扫描，等待蓝牙栈恢复后重新扫描", false)
                    stopShortScan()
                }
                // Stamped before the block-reason check, so a blocked trigger still opens the
                // 20-second merge window.
                unlockScanTriggerAt = rapidAt
                if (!backgroundMonitoring && !foregroundBusy) {
                    refreshKeeper("$reason，解锁短扫前恢复")
                } else if (backgroundMonitoring && !foregroundBusy && bluetoothAdapter?.isEnabled == true) {
                    saveServiceAliveAt(System.currentTimeMillis())
                    startForegroundNotification(describeState())
                }
                val action = "$reason 前台服务解锁扫描"
                val blockedReason = backgroundBlockReason()
                if (blockedReason != null) {
                    appendLog("ℹ️ $action 未安排：$blockedReason", false)
                    return START_STICKY
                }
                // Cancels the previously queued unlock scan before unlockScanTask is replaced, so at
                // most one delayed task from this path is pending.
                cancelUnlockScan()
                appendLog("🔎 $action：1500ms 后启动 5 秒无过滤 PendingIntent，由系统投递、App 按保存钥匙 MAC 匹配，主动直连并行", false)
                // ServiceReasonTask code 1 runs 1,500 ms later; unlockScanTask keeps it reachable
                // for cancelUnlockScan.
                val task = ServiceReasonTask(this, action, 1)
                unlockScanTask = task
                mainHandler.postDelayed(task, 1500L)
            }
            ACTION_WAKE_PULSE_DIAGNOSTIC_SCAN_RESULT -> {
                if (!unfilteredScanActive) {
                    appendLog("ℹ️ 收到已结束的无过滤 PendingIntent 扫描回调，已忽略", false)
                    return START_STICKY
                }
                // Batches from the unfiltered PendingIntent scan. Deliveries after the scan has
                // ended are ignored, and an error code stops the scan with its summary.
                val callbackType = intent.getIntExtra(BluetoothLeScanner.EXTRA_CALLBACK_TYPE, -1)
                val errorCode = intent.getIntExtra(BluetoothLeScanner.EXTRA_ERROR_CODE, 0)
                if (errorCode != 0) {
                    appendLog("⚠️ ${unfilteredScanLabel.ifBlank { "BLE 辅助短扫" }}PendingIntent 无过滤扫描失败: $errorCode", true)
                    stopUnfilteredScan(true)
                    return START_STICKY
                }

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

                // Each non-empty delivery counts as one batch; every result then goes through the
                // same handler as callback results.
                unfilteredDeliveryCount++
                results.forEach { result -> handleUnfilteredScanResult(result) }
            }
            ACTION_WAKE_PULSE_TARGET_SCAN_RESULT -> {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return START_STICKY
                val triggerSource = intent.getStringExtra(EXTRA_WAKE_PULSE_SOURCE).orEmpty().ifBlank { "目标钥匙扫描" }
                val requestedAt = intent.getLongExtra(EXTRA_WAKE_PULSE_STARTED_AT, 0L)
                // requestedAt comes from the intent that started the scan. Results with no start
                // time, from the future, or older than 60,000 ms are treated as stale and also
                // stop the wake-pulse scan.
                val ageMs = System.currentTimeMillis() - requestedAt

                // 超过一分钟的回调视为过期
                if (requestedAt <= 0L || ageMs < 0L || ageMs > 60000L) {
                    appendLog("ℹ️ $triggerSource PendingIntent 收到过期扫描结果，已忽略", false)
                    stopWakePulseScan()
                    return START_STICKY
                }

                // On error the pending flag is cleared, and a short scan is stopped only when
                // bleEnabled is false.
                val errorCode = intent.getIntExtra(BluetoothLeScanner.EXTRA_ERROR_CODE, 0)
                if (errorCode != 0) {
                    bleLockPending = false
                    appendLog("⚠️ $triggerSource PendingIntent 目标扫描回调失败: $errorCode", true)
                    if (shortScanActive && !bleEnabled) stopShortScan()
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
                // Only the first result whose address matches the saved one, ignoring case, is
                // used.
                val matched = results.firstOrNull { result ->
                    result.device?.address.equals(savedAddress, ignoreCase = true)
                }
                if (matched == null) {
                    appendLog("ℹ️ $triggerSource PendingIntent 收到 ${results.size} 条广播，但未匹配保存钥匙", false)
                    return START_STICKY
                }
                val address = matched.device?.address.orEmpty()
                if (address.isBlank()) return START_STICKY
                pendingIntentScanResults++
                candidateCount++
                handleKeyDiscovered(address, matched.rssi, "wake-pulse-pending-intent-scan", null, null)
                appendLog("🎯 $triggerSource PendingIntent 发现保存钥匙：${maskMacAddress(address)}，RSSI=${rssiLabel(matched.rssi)}，立即主动连接", false)

                // With no short scan running, the hit is handled here: standby ends, misses reset,
                // any stale link is released, the loop restarts and ServiceTask code 7 runs 300 ms
                // later. With a short scan running, the hit is handed to stopShortScan instead.
                if (!shortScanActive) {
                    stopWakePulseScan()
                    if (!backgroundMonitoring && !foregroundBusy) refreshKeeper("$triggerSource PendingIntent 发现钥匙")
                    if (backgroundMonitoring && !foregroundBusy && !keyConnected && isSetupComplete() && hasBluetoothPermissions() && bluetoothAdapter?.isEnabled == true) {
                        cancelFarFieldStandby("$triggerSource PendingIntent 发现钥匙", false)
                        activeConnectMissCount = 0
                        if (gatt != null || connecting) releaseGatt()
                        startBackgroundReconnect()
                        val activeConnectTask = ServiceTask(this, 7)
                        mainHandler.postDelayed(activeConnectTask, 300L)
                    }
                    return START_STICKY
                }

                // Both flags are set before stopShortScan() so they are already in place when
                // that call runs.
                targetScanKeyHit = true
                targetHitPending = true
                stopShortScan()
            }
            ACTION_BACKGROUND_DISCOVERY_SCAN_RESULT -> {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return START_STICKY
                val errorCode = intent.getIntExtra(BluetoothLeScanner.EXTRA_ERROR_CODE, 0)
                if (errorCode != 0) {
                    targetScanRegistered = false
                    registeredTargetMac = null
                    appendLog("⚠️ 系统托管目标扫描回调失败: $errorCode，稍后自动重建", true)
                    // A failed delivery drops the registration, and ServiceTask code 6 is posted
                    // 30,000 ms later.
                    mainHandler.postDelayed(ServiceTask(this, 6), 30000L)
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
                cancelFarFieldStandby("系统托管扫描重新发现钥匙", false)
                activeConnectMissCount = 0
                onKeyRediscovered("系统重新发现钥匙")
                // isConnectable returns null below API 26, which is logged as unknown.
                val connectable = isConnectable(best)
                handleKeyDiscovered(address, best.rssi, "background-presence-scan", null, null)
                if (!backgroundMonitoring && !foregroundBusy) {
                    refreshKeeper("系统托管扫描发现钥匙")
                }
                // updateKeyPresence logs only when presence changes, so repeated discoveries stay
                // quiet.
                updateKeyPresence("已发现保存的钥匙", true)
                if (backgroundMonitoring && !foregroundBusy && !keyConnected && isSetupComplete() && hasBluetoothPermissions() && bluetoothAdapter?.isEnabled == true) {
                    appendLog("🎯 系统托管扫描发现保存钥匙：${maskMacAddress(address)} RSSI=${rssiLabel(best.rssi)}，connectable=${yesNoText(connectable)}，准备预热蓝牙栈", false)
                    if (backgroundMonitoring && !foregroundBusy && !keyConnected && isSetupComplete() && hasBluetoothPermissions() && bluetoothAdapter?.isEnabled == true) {
                        val targetAddress = best.device?.address.orEmpty()
                        if (targetAddress.isBlank()) return START_STICKY
                        val targetConnectable = isConnectable(best)
                        val targetRssi = validRssi(best.rssi)
                        // 可连接且信号足够强时只做短预热
                        val preheatMs = if (targetConnectable == true && targetRssi != null && targetRssi >= -65) 1500L else 8000L
                        // A preheat already running or queued for the same address is left alone,
                        // so a burst of system deliveries starts only one preheat.
                        if (preheatScanning && preheatAddress.equals(targetAddress, ignoreCase = true) ||
                            preheatJob != null && preheatAddress.equals(targetAddress, ignoreCase = true)) {
                            return START_STICKY
                        }
                        // Scans and any link are stopped before the preheat so its low-latency
                        // scan has the radio.
                        stopLeScan()
                        stopShortScan()
                        if (gatt != null || connecting) releaseGatt()
                        preheatScanning = true
                        preheatAddress = targetAddress
                        preheatDevice = best.device
                        preheatRssi = targetRssi ?: Int.MIN_VALUE
                        preheatConnectable = targetConnectable
                        preheatResultCount = 0
                        preheatScanStartedNanos = 0L
                        val scanner = bluetoothAdapter?.bluetoothLeScanner
                        if (scanner != null) {
                            val filter = try {
                                ScanFilter.Builder().setDeviceAddress(targetAddress).build()
                            } catch (_: IllegalArgumentException) {
                                stopPreheatScan()
                                return START_STICKY
                            }
                            // Low latency with all matches: every new advertisement reaches
                            // targetScanCallback during the preheat window, unlike the first-match
                            // system registration.
                            val settings = ScanSettings.Builder()
                                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                                .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
                                .setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE)
                                .setNumOfMatches(ScanSettings.MATCH_NUM_ONE_ADVERTISEMENT)
                                .setReportDelay(0L)
                                .build()
                            // The wake lock covers the preheat window plus 13,000 ms;
                            // preheatWakeLockHeld tells stopLeScan to release it.
                            acquireWakePulseWakeLock(13000L + preheatMs)
                            preheatWakeLockHeld = true
                            try {
                                preheatScanStartedNanos = SystemClock.elapsedRealtimeNanos()
                                scanner.startScan(listOf(filter), settings, targetScanCallback)
                                appendLog("🔥 系统发现钥匙后启动连接预热：${preheatMs}ms 低延迟目标 MAC 扫描，等待新广播后再连接；系统 RSSI=${rssiLabel(best.rssi)}，connectable=${yesNoText(targetConnectable)}", false)
                                // ServiceTask code 10 runs after preheatMs; preheatTimeoutTask
                                // keeps it so stopPreheatScan can remove it.
                                val timeoutTask = ServiceTask(this, 10)
                                preheatTimeoutTask = timeoutTask
                                mainHandler.postDelayed(timeoutTask, preheatMs)
                                return START_STICKY
                            } catch (e: Exception) {
                                // If startScan throws, execution falls through to
                                // stopPreheatScan with the system-reported device.
                                appendLog("⚠️ 钥匙连接预热扫描未启动: ${e.message}，仍使用系统发现结果继续连接", true)
                            }
                        }
                        // Reached when there is no scanner or startScan threw. stopPreheatScan
                        // then connects using the device the system reported.
                        stopPreheatScan()
                    }
                }
            }
            else -> {
                // 首次启动命令时 onCreate 已启动后台监测，不再重复刷新
                if (!bleStarted) {
                    // bleStarted belongs to this instance, so only the first default-branch
                    // command after onCreate is skipped.
                    bleStarted = true
                    appendLog("🔄 onCreate 已启动后台监测，跳过重复的 onStartCommand 刷新", false)
                } else {
                    refreshKeeper(intent?.action ?: "service command")
                }
            }
        }
        return START_STICKY
    }

    /**
     * Timestamp format for each log line, with milliseconds; used only inside
     * synchronized(stateLock).
     */
    val logTimeFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)


    var btDisabledTime = 0L
    var targetHadBond = false

    /**
     * Swiping the app away schedules a restart 5,000 ms later with the REFRESH action, which
     * onStartCommand handles in its default branch. The log line is written first; nothing is
     * scheduled when the feature gate is off or the config is incomplete.
     */
    override fun onTaskRemoved(rootIntent: Intent?) {
        super.onTaskRemoved(rootIntent)
        appendLog("⚠️ App 最近任务被清理，已安排后台蓝牙服务自恢复", false)
        if (!isKeeperEnabled() || getConfigWarning() != null) return
        try {
            val restartIntent = Intent(this, BleKeeperService::class.java).apply {
                action = "com.fenvevia.ocean.BLE_KEEPER_REFRESH"
                putExtra("reason", "task removed restart")
            }
            // Request code 1003 below API 26; on API 26+ the PendingIntent comes from
            // ForegroundServiceIntents.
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
        } catch (_: Exception) {
        }
    }

    var proximityDistance = 0f

    var scheduledAt = 0L

    /**
     * Either an open session object or completed authentication counts as a session.
     */
    fun hasAuthSession(): Boolean {
        return authSession != null || authCompleted
    }

    fun isLocalBleBusy(): Boolean {
        if (!localBleBusy) return false
        val now = System.currentTimeMillis()
        // The hold lapses by itself once localBleBusyUntil passes. The flag is cleared here so later
        // calls return false without checking the time again.
        if (now > localBleBusyUntil) {
            localBleBusy = false
            appendLog("⌛ 本地蓝牙车控占用超时，已解除电台占用，恢复 keeper 测距", true)
            return false
        }
        return true
    }

    fun scheduleRssiRead(delay: Long?) {
        val runnable = rssiReadTask ?: return
        // Any earlier read is removed first, so at most one stays pending. Nothing is reposted
        // once the GATT link is gone. A null delay falls back to computeRssiPollDelay().
        mainHandler.removeCallbacks(runnable)
        if (gatt == null) return
        mainHandler.postDelayed(runnable, delay ?: computeRssiPollDelay())
    }

    /**
     * Default 60 s, clamped to 20..120 s. Example: a stored 5 gives 20,000 ms.
     */
    fun getAbsenceLockMillis(): Long {
        val seconds = prefs.getInt("absence_lock_seconds", 60)
        return seconds.coerceIn(20, 120) * 1000L
    }

    fun isBtKeyLocalAvailable(): Boolean {
        val now = System.currentTimeMillis()
        // Reuses the cached gate result for 60,000 ms after lastScanTime. When the cache is stale
        // or unset, FeatureGate is asked again and the result and time are stored.
        val localEnabled = autoLockEnabled?.takeIf { now - lastScanTime < 60_000L }
            ?: (try {
                FeatureGate(this).isEnabled("ble_local")
            } catch (_: Exception) {
                false
            }).also {
                autoLockEnabled = it
                lastScanTime = now
            }
        // Besides the gate, the experimental flag in btkey_prefs must be on and auth material for
        // the saved address must parse.
        if (!localEnabled) return false
        return getSharedPreferences("btkey_prefs", MODE_PRIVATE)
            .getBoolean("btkey_experimental", false) && hasLocalBleAuthMaterial()
    }

    fun hasLocalBleAuthMaterial(): Boolean {
        // Without a saved address there is nothing to authorize. Otherwise the answer depends only
        // on whether the stored JSON parses into a BleAuthInfo.
        val currentAddress = prefs.getString("device_address", null)?.trim()
        if (currentAddress == null || currentAddress.isBlank()) return false
        return try {
            // The stored BLE key info is read as JSON from the control prefs
            val controlPrefs = applicationContext.getSharedPreferences("byd_control_prefs", MODE_PRIVATE)
            val json = controlPrefs.getString("ble_info", null)
            val info = if (json != null) {
                runCatching { Gson().fromJson(json, WatchBlueToothKeyStatInfo::class.java) }.getOrNull()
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
            authInfo != null
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Buffers a log line and mirrors it as a broadcast. It also acts as a heartbeat: at most once
     * a minute it saves the alive stamp and checks the 30-minute auto-unlock reset.
     */
    fun appendLog(message: String, force: Boolean) {
        val now = System.currentTimeMillis()
        if (::prefs.isInitialized && now - serviceAliveAt >= 60_000L) {
            saveServiceAliveAt(now)
            resetAutoUnlockAfterLoss(now, "服务持续运行未见钥匙", true)
        }
        try {
            synchronized(stateLock) {
                val date = Date()
                val timestamp = logTimeFormat.format(date)
                logEntries.add(LogEntry(logDateFormat.format(date), "[$timestamp] $message\n"))
                // A forced line or a 40th buffered entry flushes at once. Otherwise a single flush
                // task is posted 5,000 ms out, and later lines wait for it.
                if (force || logEntries.size >= 40) {
                    flushLogs()
                } else if (logFlushRunnable == null) {
                    val runnable = ServiceTask(this, 0)
                    logFlushRunnable = runnable
                    mainHandler.postDelayed(runnable, 5_000L)
                }
            }
        } catch (_: Exception) {
        }
        // The live-log broadcast is limited to this package, and failures are ignored.
        try {
            sendBroadcast(Intent("com.fenvevia.ocean.BLE_KEEPER_LOG").apply {
                setPackage(packageName)
                putExtra("message", message)
            })
        } catch (_: Exception) {}
    }

    /**
     * Power-off after lock needs lock_power_off on and lock_require_safe off. With the safe check
     * left at its default of on, it stays disabled.
     */
    fun shouldLockPowerOff(): Boolean {
        return prefs.getBoolean("lock_power_off", false) && !prefs.getBoolean("lock_require_safe", true)
    }

    /**
     * At most one warning per 60,000 ms, each flushed at once.
     */
    fun logDriverDoorWarning(detail: String) {
        val now = System.currentTimeMillis()
        if (now - lastDriverDoorWarningAt < 60_000L) return
        lastDriverDoorWarningAt = now
        appendLog("⚠️ 主驾门开上电监测：$detail", true)
    }

    fun onProximityEvent(distanceCm: Float, timestamp: Long) {
        lastActiveAt = timestamp
        val compensationText = if (proximityCovered) "口袋补偿已触发，仅解锁判定按口袋状态补偿 RSSI" else "口袋补偿未触发"
        appendLog("📱 接近传感器: ${if (proximityCovered) "被遮挡" else "无遮挡"} (${String.format(Locale.US, "%.1f", distanceCm)}cm)，$compensationText", false)
    }

    /**
     * Door power-on needs a connected key, an idle foreground, no far-field standby, no proximity
     * hit, and the driver_door_power setting.
     */
    fun isDriverDoorPowerEnabled(): Boolean {
        return keyConnected && !foregroundBusy && !farFieldStandby && !proximityDetected &&
            prefs.getBoolean("driver_door_power", false)
    }

    fun getLocationWarning(): String {
        val lm = getSystemService(LOCATION_SERVICE) as? LocationManager ?: return ""

        return try {
            // API 28+ checks the system location switch; older releases accept either the GPS or
            // the network provider. An empty string means no warning, including when the service
            // is missing or the check throws.
            val ready = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                lm.isLocationEnabled
            } else {
                lm.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                    lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
            }
            if (ready) "" else "；提示：系统定位关闭可能导致 BLE 扫描无回调"
        } catch (_: Exception) {
            ""
        }
    }

    /**
     * Publishes the link state to the companion fields and the in-app broadcast. The last address
     * is kept on disconnect, while the RSSI is cleared then; RSSI is only sent on connect, as
     * Int.MIN_VALUE when unknown.
     */
    fun broadcastKeeperState(address: String?, connected: Boolean) {
        keeperConnected = connected
        lastKeyAddress = if (connected) address else lastKeyAddress
        if (!connected) lastKeyRssi = null
        try {
            val intent = Intent("com.fenvevia.ocean.BLE_KEEPER_STATE")
            intent.setPackage(packageName)
            intent.putExtra("keeper_connected", connected)
            intent.putExtra("keeper_address", address ?: "")
            if (connected) {
                intent.putExtra("keeper_rssi", lastKeyRssi ?: Int.MIN_VALUE)
            }
            sendBroadcast(intent)
        } catch (_: Exception) {}
    }

    /**
     * Re-enables auto-unlock after 1,800,000 ms (30 minutes) without the key; forced callers defer
     * while monitoring, connecting or linked. Example: key lost at 1,000,000 and now 2,900,000
     * gives 1,900,000 ms, so the override is lifted and the last action forgotten.
     */
    fun resetAutoUnlockAfterLoss(now: Long, reason: String, force: Boolean) {
        if (!autoLockOverride) return
        if (force && (backgroundMonitoring || connecting || gatt != null)) return
        val lostSince = keyLostSince
        if (lostSince <= 0L) return
        val elapsed = now - lostSince
        if (elapsed < 1_800_000L) return

        autoLockOverride = false
        lastAction = null
        lastActionSentAt = 0L
        appendLog("ℹ️ 钥匙已失联 ${formatDuration(elapsed)}，重新启用自动解锁布防（$reason）", false)
    }

    fun notifyAutoBleResult(action: String, detail: String, ok: Boolean) {
        val title = if (ok) "✅ 蓝牙自动${commandLabel(action)}成功" else "❌ 蓝牙自动${commandLabel(action)}失败"
        // Example: after id 2099 is used the counter becomes 2100 and wraps back to 2000.
        val id = nextActionNotificationId++
        if (nextActionNotificationId > 2099) nextActionNotificationId = 2000

        val notification = NotificationBuilder(this, ALARM_CHANNEL_ID).apply {
            this.notification.icon = R.drawable.ic_status
            contentTitle = NotificationBuilder.limitCharSequenceLength(title)
            contentText = NotificationBuilder.limitCharSequenceLength(detail)
            setFlag(Notification.FLAG_AUTO_CANCEL)
            priority = Notification.PRIORITY_HIGH
        }.build()

        try {
            getSystemService(NotificationManager::class.java)?.notify(id, notification)
        } catch (e: Exception) {
            appendLog("⚠️ 发送操作通知失败: ${e.message}", true)
        }
    }

    /**
     * Cancels the lock confirmation and resets its timing; without a pending confirmation nothing
     * happens and nothing is logged.
     */
    fun cancelPendingLock() {
        val task = lockConfirmTask ?: return
        mainHandler.removeCallbacks(task)
        lockConfirmTask = null
        lockConfirmStartedAt = 0L
        lockConfirmWaitMs = 0L
        appendLog("ℹ️ 后台已取消待执行锁车", false)
    }

    /**
     * Last check before a keeper command goes out. The same action within 45,000 ms of the last
     * send is dropped. Unlock is dropped while autoLockOverride holds, and an unlock with a stay
     * reason sets the override instead. Lock is blocked by in-car protection, which keeps
     * auto-lock armed.
     */
    fun handleCommand(now: Long, action: String, detail: String, skipReason: String?) {
        if (lastAction == action && now - lastActionSentAt < 45_000L) return
        if (action == "unlock" && autoLockOverride) {
            appendLog("ℹ️ 后台自动解锁已跳过：钥匙一直在附近，等待离车后再重新布防", false)
            return
        }
        if (action == "unlock" && skipReason != null) {
            appendLog("🚗 后台自动解锁已跳过：$skipReason", false)
            autoLockOverride = true
            return
        }
        if (action == "lock") {
            val rejectLock = inCarProtectionReason()
            if (rejectLock != null) {
                appendLog("\uD83E\uDE91 后台锁车已跳过：$rejectLock", false)
                autoLockArmed = true
                return
            }
        }

        // Recorded before dispatch, so the 45-second guard covers this dispatch even if it then
        // fails.
        lastAction = action
        lastActionSentAt = now

        // Lock, and unlock over local BLE, go straight out. A cloud or account unlock also tries
        // to wake the key over BLE at the same time.
        if (action != "unlock" || (isBleTransport() && isBtKeyLocalAvailable())) {
            triggerBackgroundCommand(action, detail, 1)
            return
        }

        val address = prefs.getString("device_address", null)?.trim().orEmpty()
        val cloudActionLabel = if (isDirectAccountMode()) "账号直连" else "云端"
        val btAdapter = bluetoothAdapter
        // The suffix records which pre-wake ran beside the network command: conditions missing,
        // key already linked, an existing link to this address, a connect under way, or a new
        // connect started here.
        val suffix = when {
            address.isBlank() || btAdapter == null || !btAdapter.isEnabled || !hasBluetoothPermissions() ->
                "；BLE 唤醒条件不足，直接走$cloudActionLabel"
            keyConnected -> {
                if (gatt != null && connectAttempted && gattAddress.equals(address, ignoreCase = true)) {
                    appendLog("🔌 复用已直连的钥匙执行${commandLabel(action)}", false)
                    "；钥匙已直连唤醒"
                } else {
                    if (gatt == null && !connecting) {
                        connectToKeyDirect(address, "执行${commandLabel(action)}")
                    }
                    "；钥匙直连待命，${cloudActionLabel}先发"
                }
            }
            gatt != null && connectAttempted && gattAddress.equals(address, ignoreCase = true) -> {
                scheduleDelayedCheck(20_000L)
                appendLog("🔌 后台复用已预唤醒的 BLE 连接执行${commandLabel(action)}", false)
                "；BLE 已提前连接唤醒"
            }
            connecting && gattAddress.equals(address, ignoreCase = true) -> {
                appendLog("🔌 后台 BLE 正在预唤醒；不等待连接，立即发送${cloudActionLabel}${commandLabel(action)}", false)
                "；BLE 正在预唤醒，${cloudActionLabel}先发"
            }
            else -> {
                // An invalid MAC sends the command without a pre-wake and returns.
                val device = try {
                    btAdapter.getRemoteDevice(address)
                } catch (e: IllegalArgumentException) {
                    appendLog("⚠️ 后台 BLE 唤醒地址无效，直接走$cloudActionLabel: ${e.message}", true)
                    triggerBackgroundCommand(action, detail, 1)
                    return
                }
                releaseGatt()
                connecting = true
                connectAttempted = false
                appendLog("🔌 后台启动 BLE 钥匙预唤醒，同时立即发送${cloudActionLabel}${commandLabel(action)}: ${maskMacAddress(address)}", false)
                try {
                    gatt = connectGatt(device, address, "命令预唤醒:${commandLabel(action)}", System.currentTimeMillis())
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
        triggerBackgroundCommand(action, detail + suffix, 1)
    }

    var activeReadyDetected = false
    var shortScanMatches = 0
    var autoLockSource: String? = null
    var shortScanKeySeen = false
    var autoLockArmedAt = 0L
    var shortScanConnectTried = false
    var farFieldScan = false
    var shortScanStrongSeen = false
    var shortScanTrendSeen = false
    var shortScanSampleCount = 0
    var shortScanStrongCount = 0
    // Whether the significant-motion trigger is currently requested
    var motionTriggerEnabled = false
    var doorOpen = false
    var keyRssiAt = 0L
    var keyRssi: Int? = null
    var stateCheckTask: ServiceTask? = null
    var keyMonitor: KeyMonitor? = null
    var scanSession: ScanSession? = null
    var lockPendingAfterCooldown = false
    /**
     * The keys are weak, so entries for GATT objects with no other references can be collected,
     * and the wrapper synchronizes access.
     */
    val characteristicCache = Collections.synchronizedMap(WeakHashMap<BluetoothGatt, BluetoothGattCharacteristic>())
    val primaryCallback = BleCallback(this, 0)
    val tertiaryCallback = BleCallback(this, 2)
    val secondaryCallback = BleCallback(this, 1)

    /** 停止自动锁车并清空本轮锁车状态。 */
    fun stopAutoLock(reason: String) {
        // 非主线程调用时转到主线程执行
        if (Looper.myLooper() != Looper.getMainLooper()) {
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
        val pending = unlockScanTask ?: return
        mainHandler.removeCallbacks(pending)
        unlockScanTask = null
        appendLog("ℹ️ 待启动的解锁 PendingIntent 扫描已取消", false)
    }

    /**
     * Collects every missing item rather than stopping at the first. Example: no PIN with
     * background monitoring off gives one message listing both items.
     */
    fun getConfigWarning(): String? {
        val address = prefs.getString("device_address", null)
        val baseUrl = prefs.getString("server_url", null)
        val pin = prefs.getString("pin", null)
        // At least one automation must be on: auto-unlock (on by default), auto-lock, or
        // driver-door power.
        val hasLockTrigger = prefs.getBoolean("auto_unlock", true) ||
            prefs.getBoolean("auto_lock", false) ||
            prefs.getBoolean("driver_door_power", false)
        val backgroundEnabled = prefs.getBoolean("background_enabled", true)
        val directAccount = isDirectAccountMode()
        val missing = mutableListOf<String>()
        if (directAccount) {
            val ok = AccountSettings(this).getConfig().optBoolean("configured", false)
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
        if (missing.isEmpty()) return null
        return "配置不完整：${missing.joinToString("、")}"
    }

    /**
     * Confirms an unlock from the 4-second window. It needs two samples, and both the latest
     * sample and the median must be at or above the threshold. A median 2 dB above the threshold
     * counts as strong; otherwise a rise of at least 6 dB from oldest to latest, with latest and
     * peak at least 1 dB above, counts as approach.
     */
    fun detectRssiTrend(threshold: Int, now: Long): RssiSample? {
        pruneStrongSightings(now)
        if (unlockSamples.size < 2) return null
        val values = unlockSamples.map { it.second }
        val latest = values.lastOrNull() ?: return null
        if (latest < threshold) return null
        val ordered = values.sorted()
        // Takes the lower median at index (size-1)/2. Example with threshold -70:
        // [-72,-69,-68,-66] gives median -69, not strong, but latest -66 is 6 dB above the oldest
        // -72, so it is an approach; [-74,-71,-69,-68] gives median -71 and null.
        val robust = ordered[(ordered.size - 1) / 2]
        if (robust < threshold) return null
        if (robust >= threshold + 2) {
            return RssiSample(robust, "强信号稳定")
        }
        val oldest = values.firstOrNull() ?: return null
        val recentMax = values.maxOrNull() ?: latest
        if (latest >= threshold + 1 && recentMax >= threshold + 1 && latest - oldest >= 6) {
            return RssiSample(robust, "靠近趋势确认")
        }
        return null
    }

    /** 本地蓝牙锁车前的安全校验：有网走服务器校验，无网只保留 RSSI 车内保护。 */
    fun requestLocalLock(cb: LockCallback) {
        // cb gets one of three outcomes: with the safety check disabled it passes; offline it
        // passes unless in-car protection blocks; online, LockSafetyCheckTask code 2 runs on a new
        // thread.
        if (!prefs.getBoolean("lock_require_safe", true)) {
            appendLog("⚠️ 本地蓝牙锁车安全校验已按设置关闭，继续发送上锁指令", true)
            cb.onResult(true, "安全校验已关闭")
            return
        }
        if (!hasValidatedInternet()) {
            val nearby = inCarProtectionReason()
            if (nearby != null) {
                appendLog("🪑 本地蓝牙锁车已跳过（无网）：$nearby", false)
                cb.onResult(false, "无网且$nearby")
            } else {
                appendLog("⚠️ 本地蓝牙锁车安全预检：当前无网络，改用本地 BLE；仅保留 RSSI 车内保护", true)
                cb.onResult(true, "无网，继续本地蓝牙控制")
            }
            return
        }
        Thread(LockSafetyCheckTask(this, 2, cb)).start()
    }

    /** 启动后台主动直连的周期任务（已有任务或已处于远场待命时不重复启动）。 */
    fun startBackgroundReconnect() {
        // No second task is started while one exists, or while far-field standby is active.
        if (connectTask != null || farFieldStandby) return
        // PreheatConnectTask code 1 is the loop task; its first run is 1,500 ms out.
        val task = PreheatConnectTask(this, 1)
        connectTask = task
        appendLog("🔁 后台主动直连已启用：每 ${activeConnectIntervalMs() / 1000} 秒尝试连接钥匙", false)
        mainHandler.postDelayed(task, 1_500)
    }

    /**
     * 检查系统设置中无障碍服务是否仍启用；曾开启过却被关闭时，最多每 2 小时提醒一次。
     */
    fun checkAccessibilityKeepalive(source: String) {
        val svcEnabled = try {
            val enabledStr = Settings.Secure.getString(
                contentResolver, "enabled_accessibility_services") ?: ""
            val ourService = ComponentName(this, AccessibilityKeepaliveService::class.java)
            // The secure setting is a colon-separated list of component names, and either the
            // flattened or the short form of this app's service counts. A read failure is taken as
            // enabled, so no warning is raised for it.
            val entries = enabledStr.split(':')
            entries.isNotEmpty() && entries.any {
                it.contains(ourService.flattenToString()) || it.contains(ourService.flattenToShortString())
            }
        } catch (e: Exception) { true }
        if (svcEnabled) {
            // 记录"期望开启"标记，用于之后判断是否被关闭
            if (!prefs.getBoolean("accessibility_expected", false))
                prefs.edit().putBoolean("accessibility_expected", true).apply()
            lastAccessibilityWarningAt = 0  // 重置提醒间隔，下次再关时可再次提醒
            return
        }
        // Without an earlier enabled record, the warning only applies once the accessibility
        // service has saved a keepalive time at least once.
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
        // At most one warning per 2 hours; seeing the service enabled again resets this timer.
        if (nowMs - lastAccessibilityWarningAt < 2 * 60 * 60 * 1000L) return
        lastAccessibilityWarningAt = nowMs
        Notifier.logJoined(
            "⚠️ 无障碍保活已被系统关闭（",
            source, " 自检发现）：进程会被降级，亮屏/解锁触发与 App 扫描回调可能延迟，请到系统设置重新开启",
            this, true
        )
    }

    /** 强制要求，或钥匙已丢失/超过 1 分钟未见时，标记需要重连。 */
    fun markReconnectPending(force: Boolean) {
        val nowMs = System.currentTimeMillis()
        val lastSeen = keyLastSeenAt
        // A keyLastSeenAt of 0 means the key was never seen, and that doesn't count as gone.
        val keyGoneLong = lastSeen > 0L && nowMs - lastSeen >= 60_000L
        if (force || keyLostSince > 0L || keyGoneLong) {
            acOnPending = true
            proximityDetected = false
        }
    }

    // ─── 前台通知 ─────────────────────────────────────────────

    fun startForegroundNotification(text: String): Boolean {
        // Each call rebuilds and reposts the ongoing notification, and returns false when
        // startForeground throws.
        val builder = NotificationBuilder(this, CHANNEL_ID)
        builder.notification.icon = R.drawable.ic_notification
        builder.contentTitle = NotificationBuilder.limitCharSequenceLength("BYD 蓝牙钥匙监测")
        builder.contentText = NotificationBuilder.limitCharSequenceLength(text)
        builder.setFlag(Notification.FLAG_ONGOING_EVENT)
        builder.priority = Notification.PRIORITY_LOW
        val notification = builder.build()
        return try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ServiceCompat.startForeground(this, notification)
            } else {
                // Notification id 1002 below API 29.
                startForeground(1002, notification)
            }
            true
        } catch (e: SecurityException) {
            false
        } catch (e: Exception) {
            false
        }
    }

    fun clearKeyConnection(address: String, reason: String) {
        // 非主线程调用时转到主线程执行
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post { clearKeyConnection(address, reason) }
            return
        }
        // On the main looper, a disconnect broadcast goes out when the keeper was linked or still
        // had an RSSI. The notification update and the fallback lock follow only when the key was
        // connected.
        val wasConnected = keyConnected
        val wasKeeper = keeperConnected || lastKeyRssi != null
        keyConnected = false
        backgroundStartedAt = System.currentTimeMillis()
        unlockSamples.clear()
        lastKeyRssi = null
        if (wasKeeper) broadcastKeeperState(address, false)
        if (!wasConnected) return
        startForegroundNotification(getDirectConnectStatus())
        appendLog("🔌 $reason，已清理钥匙连接状态并恢复后台重连", false)
        scheduleAutoLockCheck()
    }

    fun handleDirectConnectFailure(): Boolean {
        // Counts one missed direct connect and picks the next fallback. Returns true when
        // far-field standby or a short scan started, and false when the loop simply continues.
        if (!backgroundMonitoring || foregroundBusy || bluetoothAdapter?.isEnabled != true) {
            return false
        }
        val nowMs = System.currentTimeMillis()
        resetAutoUnlockAfterLoss(nowMs, "主动直连连续未连上", true)
        activeConnectMissCount++

        if (activeConnectMissCount >= 5) {
            val why = "连续 ${activeConnectMissCount} 次主动连接未命中"
            // On the fifth miss the service enters far-field standby. The reconnect loop and link
            // stop, and the system scan, a 5-minute alarm and the motion trigger take over. The
            // entry log is written only on the transition into standby.
            val alreadyFar = farFieldStandby
            farFieldStandby = true
            cancelBackgroundReconnect()
            scanTimeoutTask?.let { mainHandler.removeCallbacks(it) }
            scanTimeoutTask = null
            releaseGatt()
            markReconnectPending(force = true)
            stopProximityListening()
            updateDoorOpenMonitor()
            val scanning = registerTargetScan("$why，远场待命", false)
            startForegroundNotification("远场待命：系统托管扫描等待钥匙")
            scheduleFarFieldAlarm()
            armSensorTrigger()
            if (!alreadyFar) {
                appendLog("🌙 已进入远场省电待命：$why；${if (scanning) "系统托管扫描" else "系统发现通道暂不可用"}，5分钟一次主动 GATT 兜底${if (motionTriggerEnabled) "，走动/亮屏立即恢复直连" else "，亮屏立即恢复直连"}", false)
            }
            return true
        }

        // 连续失败 2 次起改等系统托管扫描；系统扫描不可用时辅助短扫
        if (activeConnectMissCount >= 2 &&
            !registerTargetScan("主动直连连续 $activeConnectMissCount 次未命中，等待系统发现钥匙", false)
        ) {
            return startShortScan(
                timeoutMs = 3_500,
                reason = "系统托管扫描不可用时辅助短扫",
                skipBackoff = false,
                far = true
            )
        }

        val interval = activeConnectIntervalMs().coerceAtLeast(1L)
        // 约 5 分钟内的连接次数，至少 6 次
        val rounds = ((299_999L + interval) / interval).toInt()
        // Example: a 6 s interval gives (299,999+6,000)/6,000 = 50 misses; 30 s gives 10; 3 s
        // gives 101.
        if (activeConnectMissCount >= rounds.coerceAtLeast(6)) {
            return startShortScan(
                timeoutMs = 3_500,
                reason = "主动直连长时间未命中辅助短扫",
                skipBackoff = false,
                far = true
            )
        }

        // Below the long-miss count the loop keeps going, and pocket compensation is checked
        // again.
        startPocketCompensation()
        return false
    }

    fun startShortScan(
        timeoutMs: Long,
        reason: String,
        skipBackoff: Boolean,
        far: Boolean
    ): Boolean {
        // Runs a filtered short scan for the saved key. Returns true when one was started or is
        // already running, even if the scanner could not start (blank address, no scanner, or a
        // thrown start), since shortScanActive and the timeout are set anyway.
        if (foregroundBusy) return false
        if (!isSetupComplete()) return false
        if (!hasBluetoothPermissions()) return false
        val adapter = bluetoothAdapter ?: return false
        if (!adapter.isEnabled) return false

        val now = System.currentTimeMillis()
        // An unfiltered scan is ended first. A running short scan is reused and, for far calls,
        // only marked as far.
        if (unfilteredScanActive) {
            stopUnfilteredScan(true)
        }
        if (shortScanActive) {
            if (far) farFieldScan = true
            return true
        }

        // A near scan waits for an idle link, while far scans may run beside a connect.
        if (!far && (connecting || gatt != null)) {
            return false
        }

        // Back-off measured from failWindowStart: 1 minute, then 4 minutes after one missed round,
        // then 8 minutes after three or more. skipBackoff=true skips this limit.
        if (!skipBackoff) {
            // Example: with missedRounds 2 and failWindowStart 3 minutes ago, the interval is 4
            // minutes, so the call returns false.
            val windowAge = now - failWindowStart
            val interval = when {
                missedRounds >= 3 -> 60_000L * 8
                missedRounds >= 1 -> 60_000L * 4
                else -> 60_000L
            }
            if (windowAge < interval) return false
        }

        // stopShortScan clears leftover state before the new round's flags are set.
        stopShortScan()
        shortScanActive = true
        activeReadyDetected = false
        shortScanMatches = 0
        shortScanKeySeen = false
        shortScanConnectTried = false
        farFieldScan = far
        shortScanLabel = reason.ifBlank { "BLE 辅助短扫" }
        lastCheckTime = 0L
        shortScanStrongSeen = false
        shortScanTrendSeen = false
        shortScanSampleCount = 0
        shortScanStrongCount = 0
        val address = prefs.getString("device_address", null)?.trim().orEmpty()
        val scanner = adapter.bluetoothLeScanner
        if (scanner != null && address.isNotBlank()) {
            try {
                val filters = listOf(ScanFilter.Builder().setDeviceAddress(address).build())
                scanner.startScan(filters, primaryScanSettings(), shortScanCallback)
                callbackScanStarted = true
                // On API 26+ a PendingIntent scan with the same filter runs beside the callback
                // scan; only status 0 counts as started.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    val intent = ScanPendingIntents.buildScanIntent(this, shortScanLabel, now)
                    scanIntent = intent
                    pendingIntentScanStarted = scanner.startScan(filters, secondaryScanSettings(), intent) == 0
                }
                shortScanStarted = true
                shortScanStartedAt = now
            } catch (e: Exception) {
                appendLog("⚠️ $shortScanLabel 启动失败: ${e.message}", true)
            }
        }

        // ServiceTask code 2 runs after timeoutMs, clamped at 0.
        val task = ServiceTask(this, 2)
        shortScanTimeoutTask = task
        mainHandler.postDelayed(task, timeoutMs.coerceAtLeast(0L))
        return true
    }

    fun releaseGatt() {
        // The field is cleared before disconnect and close, so isStaleGatt treats late callbacks
        // from the old object as stale. All connect flags, the RSSI read and the direct-connect
        // timeout are reset as well.
        val current = gatt
        gatt = null
        connecting = false
        directConnecting = false
        connectAttempted = false
        gattConnected = false
        gattAttemptActive = false
        activeConnectStartTime = 0L
        rssiReadTask?.let(mainHandler::removeCallbacks)
        rssiReadTask = null
        directConnectTimeoutTask?.let(mainHandler::removeCallbacks)
        directConnectTimeoutTask = null
        try {
            current?.disconnect()
            current?.close()
        } catch (_: Exception) {
        }
    }

    fun connectGatt(device: BluetoothDevice, address: String, label: String, startMs: Long): BluetoothGatt? {
        gattAddress = address
        gattAttemptActive = true
        appendLog("🔗 GATT 连接 $label：${maskMacAddress(address)}（发起于 ${elapsedText(startMs, System.currentTimeMillis())} 前）", false)
        // autoConnect=false makes a direct connect attempt, and TRANSPORT_LE forces the LE
        // transport for a dual-mode address.
        return device.connectGatt(this, false, gattCallback, BluetoothDevice.TRANSPORT_LE)
    }

    fun connectDirect(device: BluetoothDevice, address: String, startMs: Long, timeoutMs: Long, label: String) {
        // The flags are set before connectGatt so tryActiveConnect can time this attempt; a thrown
        // start records a failure and releases everything.
        directConnecting = true
        connecting = true
        gattAddress = address
        activeConnectStartTime = startMs
        currentConnectTimeoutMs = timeoutMs
        acquireGattAttemptWakeLock(timeoutMs)
        try {
            gatt = connectGatt(device, address, label, startMs)
        } catch (e: Exception) {
            recordGattFailure("$label 启动失败: ${e.message}", true)
            releaseGatt()
        }
    }

    // GATT 标志复位，交给会话或新连接接管；不关闭现有 gatt。
    fun resetConnectionState() {
        connecting = false
        directConnecting = false
        connectAttempted = false
        gattConnected = false
    }

    fun recycleGattAttempt() {
        releaseGatt()
    }

    fun releaseAuthSession(reason: String) {
        val session = authSession ?: return
        authSession = null
        // The ranging reference is cleared only when it points at this same session.
        if (rangingSession === session) rangingSession = null
        authSessionActive = false
        authSessionDeadline = 0L
        session.close()
        appendLog("🔐 认证会话已释放：$reason", false)
    }

    fun releaseBleLink() {
        releaseGatt()
        rangingSession?.close()
        rangingSession = null
        releaseAuthSession("本地蓝牙指令接管链路")
    }

    /**
     * Busy with a live session object, or with the pre-auth flag until its deadline.
     */
    fun isAuthSessionBusy(): Boolean = authSession != null || (authSessionActive && System.currentTimeMillis() < authSessionDeadline)

    /**
     * ServiceTask code 7; replaces any earlier one, so only the latest delay applies.
     */
    fun scheduleDelayedCheck(delayMs: Long) {
        pendingCheckTask?.let(mainHandler::removeCallbacks)
        pendingCheckTask = ServiceTask(this, 7).also { mainHandler.postDelayed(it, delayMs) }
    }

    fun runTask(task: Runnable) { mainHandler.post(task) }

    fun cancelBackgroundReconnect() {
        connectTask?.let(mainHandler::removeCallbacks)
        connectTask = null
    }

    fun startLeScan(timeoutMs: Long, label: String, usesPendingIntent: Boolean, notify: Boolean): Boolean {
        // Unfiltered scan (null filters) in low-latency mode. Refused while another unfiltered
        // scan runs, while the foreground is busy, without the scan permission, or with Bluetooth
        // off. A non-zero status or an exception returns false with no state set.
        if (unfilteredScanActive || foregroundBusy || !hasScanPermission()) return false
        val scanner = bluetoothAdapter?.takeIf { it.isEnabled }?.bluetoothLeScanner ?: return false
        clearUnfilteredScanState()
        val settings = ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).setReportDelay(0L).build()
        try {
            if (usesPendingIntent && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val intent = wakePulseScanResultIntent()
                unfilteredScanIntent = intent
                if (scanner.startScan(null, settings, intent) != 0) return false
            } else {
                scanner.startScan(null, settings, unfilteredScanCallback)
            }
        } catch (e: Exception) {
            appendLog("⚠️ $label 无过滤扫描启动失败: ${e.message}", true)
            return false
        }
        unfilteredScanActive = true
        unfilteredScanLabel = label
        unfilteredScanStartedAt = System.currentTimeMillis()
        unfilteredUsesPendingIntent = usesPendingIntent && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
        unfilteredScanNotify = notify
        // The timeout stops the scan with a summary.
        val timeout = Runnable { stopUnfilteredScan(true) }
        unfilteredScanTimeoutTask = timeout
        mainHandler.postDelayed(timeout, timeoutMs)
        return true
    }

    fun onAuxScanFinished(text: String, notify: Boolean) {
        if (notify) notifyInfo("🔎 $text")
    }

    fun scanDetailSuffix(): String =
        "，样本=$shortScanSampleCount，强信号=$shortScanStrongCount，匹配=$shortScanMatches"

    fun onKeyDiscovered(reason: String, shouldLog: Boolean) {
        keyFoundTime = System.currentTimeMillis()
        cancelFarFieldStandby(reason, shouldLog)
        activeConnectMissCount = 0
    }

    fun onKeyRediscovered(reason: String) {
        keyFoundTime = System.currentTimeMillis()
        appendLog("📡 $reason", false)
    }

    fun updateKeyPresence(text: String, present: Boolean) {
        // Logs and stamps only when presence changes.
        if (lastKeyPresent == present) return
        lastKeyPresent = present
        if (present) keyPresentSince = System.currentTimeMillis()
        appendLog("📍 $text", false)
    }

    fun prepareConnect() {
        cancelFarFieldStandby("扫描发现钥匙", false)
        activeConnectMissCount = 0
        startBackgroundReconnect()
    }

    fun startBackgroundScan() {
        registerTargetScan("钥匙断开后恢复系统托管扫描", false)
        startBackgroundReconnect()
    }

    fun onPreheatSkipped() {
        preheatDevice = null
        preheatAddress = null
        preheatResultCount = 0
        preheatRssi = Int.MIN_VALUE
        appendLog("🔥 钥匙连接预热已跳过", false)
    }

    fun validRssi(rssi: Int): Int? = toRssiOrNull(rssi)

    /**
     * Pocket compensation lowers the unlock threshold by 5 dB. Example: -70 becomes -75.
     */
    fun pocketAdjustedThreshold(threshold: Int, pocketReason: String?): Int = if (pocketReason == null) threshold else threshold - 5

    // 车内强信号保护：30 秒内见过强于车内阈值的信号时不锁车。
    fun inCarProtectionReason(): String? {
        // Example: a -58 reading 12 seconds ago blocks locking; at 31 seconds it no longer does.
        val age = System.currentTimeMillis() - insideSeenAt
        if (insideSeenAt <= 0L || age > 30_000L) return null
        return "车内强信号保护：${formatDuration(age)}前 RSSI=${rssiLabel(insideSeenRssi ?: Int.MIN_VALUE)}"
    }

    fun describeKeyConnected(address: String?): String =
        "钥匙已直连：${maskMacAddress(address ?: "")}，RSSI=${rssiLabel(lastRssi ?: Int.MIN_VALUE)}"

    fun hasScanPermission(): Boolean =
        PermissionChecks.checkSelf(this, if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) "android.permission.BLUETOOTH_SCAN" else "android.permission.BLUETOOTH") == PackageManager.PERMISSION_GRANTED

    fun hasConnectPermission(): Boolean =
        PermissionChecks.checkSelf(this, if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) "android.permission.BLUETOOTH_CONNECT" else "android.permission.BLUETOOTH_ADMIN") == PackageManager.PERMISSION_GRANTED

    /**
     * Clears the running flag directly, then onCommandFinished handles any pending recheck.
     */
    fun finishCommand(command: String, success: Boolean = true) {
        remoteCommandRunning = false
        onCommandFinished(command, success)
    }

    fun clearPendingCommand() {
        pendingRecheck = false
        pendingAction = null
        pendingRawRssi = null
        pendingRssi = null
        pendingAddress = null
        pendingCount = 0
        pendingTime = 0L
    }

    // 重新开始 3 分钟锁车倒计时，到点走断连兜底锁车。
    fun schedule3MinuteLockCountdown() {
        lockCountdownTask?.let(mainHandler::removeCallbacks)
        lockCountdownTask = ServiceTask(this, 1).also { mainHandler.postDelayed(it, 180_000L) }
    }

    var lockCountdownTask: ServiceTask? = null

    fun stopDoorOpenMonitor(reset: Boolean) {
        doorMonitorTask?.let(mainHandler::removeCallbacks)
        doorMonitorTask = null
        if (reset) {
            driverDoorOpen = null
            doorOpenHandled = false
        }
    }

    /**
     * A zero wait starts a confirmation that fires right away, or shortens an existing one to fire
     * as soon as possible.
     */
    fun tryAutoLock(rssi: Int, threshold: Int) {
        handleRssiDrop(rssi, threshold, true, 0L)
    }

    /**
     * Also true for 15,000 ms after a local lock, through lockGraceUntil.
     */
    fun isAutoLockSuppressed(): Boolean = autoLockBlocked || System.currentTimeMillis() < lockGraceUntil

    /**
     * Takes the slot: the first call in any 2,000 ms window returns true and stamps the time.
     */
    fun isActiveProbeAllowed(): Boolean {
        val now = System.currentTimeMillis()
        if (now - lastActiveProbeTime < 2_000L) return false
        lastActiveProbeTime = now
        return true
    }

    fun notifyInfo(text: String) {
        appendLog(text, true)
        startForegroundNotification(text)
    }

    /**
     * Feeds the shared 15-second lock cache, so lock-state checks right after a command reuse the
     * known state.
     */
    fun updateLockedState(locked: Boolean) {
        isUnlocked = !locked
        cachedLockedResult = locked
        cachedLockedResultAt = System.currentTimeMillis()
    }

    fun recordCommandOutcome(command: String, success: Boolean) {
        if (success) lastSuccessAt = System.currentTimeMillis() else lastFailureAt = System.currentTimeMillis()
    }

    /**
     * Not bindable; the service is driven by start intents and the companion.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        /**
          * These fields are volatile because they are read from threads other than the one that writes
          * them.
          *
          * Volatile so that other threads reading the running service see the latest write.
          */
        @Volatile @JvmField var instance: BleKeeperService? = null
        @Volatile @JvmField var serviceRunning = false
        @Volatile @JvmField var statusText: String? = null
        @Volatile @JvmField var serviceCode: Int? = null

        /**
         * Each key list is tried in order, and the first key that yields a number wins.
         */
        @JvmField val GEAR_KEYS = listOf("powerGear", "Dydw")
        @JvmField val SPEED_KEYS = listOf("speed", "speedKmh", "vehicleSpeed", "vehSpeed", "gpsSpeed")
        @JvmField val ONLINE_STATE_KEYS = listOf("onlineState", "onlineStatus")
        /**
         * Compared after trimming and lowercasing the state value.
         */
        @JvmField val OFFLINE_VALUES = listOf("0", "2", "false", "offline", "离线")
        @JvmField val DOOR_KEYS = listOf("leftFrontDoor", "rightFrontDoor", "leftRearDoor", "rightRearDoor", "trunkLid")
        @JvmField val DRIVER_DOOR_KEYS = listOf("leftFrontDoor", "driverDoor", "frontLeftDoor")
        @JvmField val PRIMARY_SERVICE_UUID: UUID = UUID.fromString("0000ff80-0000-1000-8000-00805f9b34fb")
        @JvmField val SECONDARY_SERVICE_UUID: UUID = UUID.fromString("0000ff90-0000-1000-8000-00805f9b34fb")
        @JvmField val VEHICLE_SERVICE_UUID: UUID = UUID.fromString("42594420-4155-544f-e0a9-e50e24dcca9e")
        @JvmField val CCCD_UUID: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

        // 任一车门锁状态为 1 时返回 true，全部为 2 时返回 false，其余情况未知。
        @JvmStatic
        fun doorLockState(json: JSONObject): Boolean? {
            val vehicleInfo = json.optJSONObject("vehicleInfo") ?: JSONObject()
            val states = listOf("leftFrontDoorLock", "rightFrontDoorLock", "leftRearDoorLock", "rightRearDoorLock")
                .mapNotNull { asInt(vehicleInfo.opt(it)) }
            // Example: lock values 2, 2, 1 and a missing fourth give true; 2, 2, 2, 2 gives false;
            // no values, or 2 with 3, gives null.
            if (states.any { it == 1 }) return true
            if (states.isNotEmpty() && states.all { it == 2 }) return false
            return null
        }

        /**
         * Numbers are truncated (3.7 becomes 3) and strings trimmed; anything else gives null.
         */
        @JvmStatic
        fun asInt(value: Any?): Int? = when (value) {
            is Number -> value.toInt()
            is String -> value.trim().toIntOrNull()
            else -> null
        }

        // 把接口返回体压缩成一行日志摘要。
        @JvmStatic
        fun summarizeReport(body: String): String {
            // A body that is not JSON is summarized only by its length.
            val json = try {
                JSONObject(body)
            } catch (e: Exception) {
                return "body=${body.length}字节"
            }
            val completed = if (json.has("completed")) ", completed=${json.optBoolean("completed", false)}" else ""
            val ok = if (json.has("ok")) "ok=${json.optBoolean("ok", false)}" else "ok=?"
            val status = if (json.has("status")) ", status=${json.optInt("status")}" else ""
            val report = json.optJSONObject("report")
            val send = report?.optJSONObject("send")
            val control = send?.optJSONObject("control")
            val latest = report?.optJSONObject("result")?.optJSONObject("latest")
            val respondData = latest?.optJSONObject("respondData")
            val details = listOfNotNull(
                control?.let { "control=" + it.optString("code", "?") + "/" + it.optString("message", "") },
                latest?.let { "poll=" + it.optString("code", "?") + "/" + it.optString("message", "") },
                respondData?.let { "res=" + it.optString("res", "?") }
            ).filterNot { it.isBlank() }.joinToString(", ")
            // The error text comes from report.error, falling back to stderr; only its first line,
            // cut to 120 characters, is shown.
            var error = report?.optString("error") ?: ""
            if (error.isBlank()) {
                error = json.optString("stderr")
            }
            val errorLine = (error.lineSequence().firstOrNull() ?: "").take(120)
            return if (errorLine.isBlank()) {
                listOfNotNull(ok + completed + status, details.ifBlank { null }, "body=${body.length}字节").joinToString("，")
            } else {
                "$ok$completed$status，error=$errorLine"
            }
        }

        @JvmStatic
        fun commandLabel(command: String): String = when (command) {
            "ac-off" -> "关空调"
            "unlock" -> "解锁"
            "lock" -> "上锁"
            "ac-on" -> "开空调"
            else -> command
        }

        @JvmStatic
        fun yesNoText(value: Boolean?): String = when (value) {
            true -> "是"
            false -> "否"
            null -> "未知"
        }

        @JvmStatic
        fun summarizeResult(json: JSONObject): String {
            // Like summarizeReport, but it adds the send state, falls back to a top-level error,
            // and leaves out status and body length.
            val ok = if (json.has("ok")) "ok=${json.optBoolean("ok", false)}" else "ok=?"
            val completed = if (json.has("completed")) ", completed=${json.optBoolean("completed", false)}" else ""
            val report = json.optJSONObject("report")
            val send = report?.optJSONObject("send")
            val control = send?.optJSONObject("control")
            val latest = report?.optJSONObject("result")?.optJSONObject("latest")
            val respondData = latest?.optJSONObject("respondData")
            val details = listOfNotNull(
                send?.let { "send=" + it.optString("state", "?") },
                control?.let { "control=" + it.optString("code", "?") + "/" + it.optString("message", "") },
                latest?.let { "poll=" + it.optString("code", "?") + "/" + it.optString("message", "") },
                respondData?.let { "res=" + it.optString("res", "?") }
            ).filterNot { it.isBlank() }.joinToString(", ")
            var error = report?.optString("error") ?: ""
            if (error.isBlank()) {
                error = json.optString("error")
            }
            val errorLine = (error.lineSequence().firstOrNull() ?: "").take(120)
            return if (errorLine.isBlank()) {
                listOfNotNull(ok + completed, details.ifBlank { null }).joinToString("，")
            } else {
                "$ok$completed，error=$errorLine"
            }
        }

        @JvmStatic
        fun rssiText(compensationReason: String?, rssi: Int, compensatedRssi: Int): String =
            if (compensationReason != null && compensatedRssi != rssi) {
                "${rssi}dBm (口袋补偿后 ${compensatedRssi}dBm，$compensationReason)"
            } else {
                "${rssi}dBm"
            }

        @JvmStatic
        fun firstInt(json: JSONObject, keys: List<String>): Int? {
            for (key in keys) {
                val value = asInt(json.opt(key))
                if (value != null) return value
            }
            return null
        }

        @JvmStatic
        fun drivingReason(json: JSONObject): String? {
            // A speed above 0.5 counts as driving; otherwise a gear value of exactly 4 does.
            val speed = readSpeed(json)
            if (speed != null && speed > 0.5) {
                val speedText = String.format(Locale.US, "%.1f", speed)
                return "当前车速 ${speedText}km/h，车辆正在行驶"
            }
            val gear = firstInt(json, GEAR_KEYS)
            if (gear == null || gear != 4) {
                return null
            }
            return "当前处于 D 档，车辆可能正在行驶"
        }

        @JvmStatic
        fun offlineReason(json: JSONObject): String? {
            // Only the first key with a non-blank value is checked.
            val state = ONLINE_STATE_KEYS.firstNotNullOfOrNull { key ->
                json.opt(key)?.toString()?.trim()?.lowercase(Locale.ROOT)?.takeIf { it.isNotBlank() }
            } ?: return null
            if (state in OFFLINE_VALUES) {
                return "车辆当前离线，远控指令无法送达"
            }
            return null
        }

        @JvmStatic
        fun isVehicleActive(json: JSONObject): Boolean {
            // Active when the gear value is positive and not 1, or when drivingReason finds
            // motion.
            val gear = firstInt(json, GEAR_KEYS)
            val reason = if (gear != null && gear > 0 && gear != 1) "当前未熄火 (档位档值=$gear)" else drivingReason(json)
            return reason != null
        }

        @JvmStatic
        fun readSpeed(json: JSONObject): Double? {
            for (key in SPEED_KEYS) {
                // Non-numeric strings and other types move on to the next key; a parseable string
                // counts even when it is 0.
                val number: Number = when (val value = json.opt(key)) {
                    is Number -> value
                    is String -> value.trim().toDoubleOrNull() ?: continue
                    else -> continue
                }
                return number.toDouble()
            }
            return null
        }

        @JvmStatic
        fun formatDuration(durationMs: Long): String {
            // Examples: 45,000 ms gives 45 seconds, 125,000 gives 2 minutes 5 seconds, and
            // 3,725,000 gives 1 hour 2 minutes. Negative input counts as 0.
            val seconds = durationMs.coerceAtLeast(0L) / 1000L
            return when {
                seconds < 60L -> "${seconds}秒"
                seconds < 3600L -> "${seconds / 60L}分${seconds % 60L}秒"
                else -> "${seconds / 3600L}小时${seconds % 3600L / 60L}分"
            }
        }

        @JvmStatic
        fun elapsedText(startMs: Long, nowMs: Long): String =
            if (startMs > 0L) "${(nowMs - startMs).coerceAtLeast(0L)}ms" else "未知"

        @JvmStatic
        fun onLocalCommandSucceeded(service: BleKeeperService, command: String) {
            // An unlock success arms auto-lock for the departure. A lock success stops auto-lock,
            // opens a 15,000 ms grace during which isAutoLockSuppressed holds, and posts
            // KeeperAction code 0. Both cases notify, record the outcome and finish the command.
            if (command == "unlock") {
                service.updateLockedState(false)
                service.localCommandHandled = true
                service.appendLog("本地解锁成功，等待离车锁车", false)
                service.armBackgroundAutoLock("本地解锁成功")
            } else if (command == "lock") {
                service.updateLockedState(true)
                service.localCommandHandled = true
                service.stopAutoLock("本地蓝牙已上锁")
                service.lockGraceUntil = System.currentTimeMillis() + 15000L
                service.runTask(KeeperAction(0, service))
            }
            service.notifyAutoBleResult(command, "蓝牙本地" + commandLabel(command) + "已执行成功", true)
            service.recordCommandOutcome(command, true)
            service.finishCommand(command)
        }

        // 扫描结果统一切回主线程处理。
        @JvmStatic
        fun dispatchScanResult(service: BleKeeperService, result: ScanResult) {
            // Results already on the main looper run inline. Others are posted, so handleUnfilteredScanResult
            // always runs on the main thread.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                service.handleUnfilteredScanResult(result)
            } else {
                service.mainHandler.post(ScanResultTask(service, result, 2))
            }
        }

        /**
         * Aggressive matching with as many advertisements as possible and no batching; used for
         * the callback half of a short scan.
         */
        @JvmStatic
        fun primaryScanSettings(): ScanSettings =
            ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
                .setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE)
                .setNumOfMatches(ScanSettings.MATCH_NUM_MAX_ADVERTISEMENT)
                .setReportDelay(0L)
                .build()

        // 回调来自已被替换的旧连接，或当前既无连接也不在连接中时，视为过期回调。
        @JvmStatic
        fun isStaleGatt(service: BleKeeperService, gatt: BluetoothGatt?): Boolean {
            // A null handle is never stale. Example: a callback from an old gatt after releaseGatt
            // set the field to null, with nothing connecting or reconnecting, is stale.
            if (gatt == null) {
                return false
            }
            val current = service.gatt
            return (current != null && current !== gatt) ||
                (current == null && !service.connecting && !service.reconnecting)
        }

        /**
         * Same settings as primaryScanSettings, used for the PendingIntent half of a short scan.
         */
        @JvmStatic
        fun secondaryScanSettings(): ScanSettings =
            ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
                .setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE)
                .setNumOfMatches(ScanSettings.MATCH_NUM_MAX_ADVERTISEMENT)
                .setReportDelay(0L)
                .build()

        @JvmStatic
        fun connectionStateName(service: BleKeeperService, state: Int): String = when (state) {
            // Any other value is printed as a raw number.
            BluetoothProfile.STATE_DISCONNECTED -> "DISCONNECTED"
            BluetoothProfile.STATE_CONNECTING -> "CONNECTING"
            BluetoothProfile.STATE_CONNECTED -> "CONNECTED"
            BluetoothProfile.STATE_DISCONNECTING -> "DISCONNECTING"
            else -> state.toString()
        }

        /**
         * ScanResult.isConnectable exists from API 26; earlier releases report null.
         */
        @JvmStatic
        fun isConnectable(result: ScanResult): Boolean? =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) result.isConnectable else null

        // 2xx 且返回体没有明确的 ok/completed=false 时视为成功。
        @JvmStatic
        fun isSuccessResponse(code: Int, body: String): Boolean {
            // Examples: 200 with ok false is a failure; 204 with an empty body is a success
            // because parsing fails; 200 with neither key is a success.
            if (code !in 200 until 300) {
                return false
            }
            val json = try {
                JSONObject(body)
            } catch (e: Exception) {
                return true
            }
            val key = when {
                json.has("ok") -> "ok"
                json.has("completed") -> "completed"
                else -> return true
            }
            return json.optBoolean(key, false)
        }

        @JvmStatic
        fun rssiLabel(rssi: Int): String = toRssiOrNull(rssi)?.let { "${it}dBm" } ?: "未知"

        const val CHANNEL_ID = "byd_ble_keeper"
        const val ALARM_CHANNEL_ID = "byd_ble_action"

        @JvmStatic
        fun start(context: Context) {
            ServiceController.startKeeperService(context, Intent(context, BleKeeperService::class.java))
        }

        @JvmStatic
        fun stop(context: Context) {
            context.stopService(Intent(context, BleKeeperService::class.java))
        }

        // 有效 RSSI 为 -127..-1 dBm；0 与正值（含 127 "不可用"）视为无效。
        @JvmStatic
        fun toRssiOrNull(rssi: Int): Int? = if (rssi in -127..-1) rssi else null

        /**
         * Keeps only the last five characters. Example: a 17-character MAC ending in EE:FF becomes
         * **:**:**:**:EE:FF, and anything of five characters or fewer becomes **.
         */
        @JvmStatic
        fun maskMacAddress(mac: String): String = if (mac.length <= 5) "**" else "**:**:**:**:" + mac.takeLast(5)

        // 前台扫描保活闹钟：15 分钟一次，每次触发时由 ACTION_FOREGROUND_SCAN_ALARM 重新安排。
        @JvmStatic
        fun scheduleForegroundScanAlarm(service: BleKeeperService) {
            // keepAliveAlarmIntent is stored so cancelWatchdogAlarm can cancel this exact intent.
            val manager = service.getSystemService(AlarmManager::class.java) ?: return
            val intent = service.foregroundScanAlarmIntent()
            service.keepAliveAlarmIntent = intent
            val triggerAt = SystemClock.elapsedRealtime() + 900_000L
            // An exact alarm allowed while idle is used when permitted, an inexact one otherwise.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || manager.canScheduleExactAlarms()) {
                manager.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAt, intent)
            } else {
                manager.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAt, intent)
            }
        }

        /**
         * Written by broadcastKeeperState and read by clearKeyConnection and
         * stopBackgroundMonitor.
         */
        @JvmField
        @Volatile
        var keeperConnected = false

        /** 最近一次发现的钥匙地址。 */
        @Volatile
        var lastKeyAddress: String? = null

        /** 最近一次发现时的钥匙 RSSI。 */
        @JvmField
        @Volatile
        var lastKeyRssi: Int? = null

        val GEAR_SIGNAL_KEYS = listOf("powerGear", "Dydw")

        val vehiclePowerFields: List<String> = listOf("powerGear", "Dydw")

        @JvmField
        val statusKeys = listOf("powerGear", "Dydw")
        @JvmField
        val VEHICLE_STATUS_KEYS: List<String> = listOf("powerGear", "Dydw")
        @JvmField
        val gearKeys = listOf("powerGear", "Dydw")
        @JvmField
        val SERVICE_UUID: UUID = UUID.fromString("0000ff90-0000-1000-8000-00805f9b34fb")

        @JvmField
        val VEHICLE_STATE_KEYS: List<String> = listOf("powerGear", "Dydw")

        /**
         * Action strings routed by onStartCommand; the PendingIntent builders in this class use
         * the same literals.
         */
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
        /**
         * Preference key for the saved key MAC; other methods read the same key through the
         * literal.
         */
        private const val KEY_DEVICE_ADDRESS = "device_address"

        val powerStateKeys = listOf("powerGear", "Dydw")
    }
}
