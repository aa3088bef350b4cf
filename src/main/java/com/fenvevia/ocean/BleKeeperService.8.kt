package com.fenvevia.ocean

import android.app.PendingIntent
import android.app.Service
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.content.SharedPreferences
import android.hardware.SensorManager
import android.net.Uri
import android.os.Handler
import android.os.Looper
import com.fenvevia.ocean.btkey.model.WatchBlueToothKeyStatInfo
import java.math.BigDecimal
import java.math.BigInteger
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Collections
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicLongArray
import unnamed.ArrayValueAdapter
import unnamed.AtomicValueAdapter
import unnamed.BackgroundTask
import unnamed.BleAuthInfo
import unnamed.BleAuthSession
import unnamed.BuiltinAdapters
import unnamed.ContainerAdapterFactory
import unnamed.DateValueAdapter
import unnamed.DispatcherDefaults
import unnamed.FieldFilter
import unnamed.FloatingValueAdapter
import unnamed.InstanceCreators
import unnamed.IoDispatchers
import unnamed.JsonMapper
import unnamed.KeeperBinder
import unnamed.KotlinSupport
import unnamed.LazyNumber
import unnamed.MapAdapterFactory
import unnamed.NumberValueAdapter
import unnamed.ObjectValueAdapter
import unnamed.ParentJob
import unnamed.ReflectionFactory
import unnamed.RetryRunnable
import unnamed.RssiWindow
import unnamed.SessionEndCallback
import unnamed.SessionEventListener
import unnamed.SessionResultCallback
import unnamed.SessionStartCallback
import unnamed.SessionTimeoutCallback
import unnamed.SqlTypes
import unnamed.StringUtils
import unnamed.ValuePair

class BleKeeperService : Service() {
    companion object {
        /**
         * Follows the Bluetooth Base UUID pattern, so only the leading 16-bit segment identifies
         * the service.
         */
        @JvmField
        val SERVICE_UUID: UUID = UUID.fromString("0000ff90-0000-1000-8000-00805f9b34fb")
    }

    /**
     * Wall-clock millis; pre-auth sessions are not started while System.currentTimeMillis() is
     * below this.
     */
    var preAuthBlockedUntil: Long = 0L
    var lastCommandTime: Long = 0L
    var lastAdapterEnabled: Boolean? = null
    var lockArmed: Boolean = false
    @Volatile
    var pendingRecheck: Boolean = false
    var pendingAddress: String? = null
    var pendingRawRssi: Int? = null
    var lastScanResultTime: Long = 0L
    var pendingRssi: Int? = null
    var lastLockCheckTime: Long = 0L
    var pendingAction: String? = null
    var isUnlocked: Boolean = false
    var pendingCount: Int = 0
    var foregroundBusy: Boolean = false
    var pendingTime: Long = 0L
    var runningCommand: String? = null
    var notificationShown: Boolean = false
    var directConnectMode: Boolean = false
    var lastNotifyTime: Long = 0L
    var systemScanStandby: Boolean = false
    var scanRestartCount: Int = 0
    var alertSoundUri: Uri? = null
    var lastAlarmTime: Long = 0L
    lateinit var prefs: SharedPreferences
    var bluetoothAdapter: BluetoothAdapter? = null
    var sensorManager: SensorManager? = null
    var motionListening: Boolean = false
    var gatt: BluetoothGatt? = null
    @Volatile
    var authSessionActive: Boolean = false
    var authSessionDeadline: Long = 0L
    var motionTask: BackgroundTask? = null
    var gattAddress: String? = null
    var scanTask: BackgroundTask? = null
    var gattConnecting: Boolean = false
    var foregroundStarted: Boolean = false
    var serviceStartTime: Long = 0L
    var gattConnected: Boolean = false
    var receiversRegistered: Boolean = false
    var lastUnlockTime: Long = 0L
    @Volatile
    var stopping: Boolean = false
    var alarmIntent: PendingIntent? = null
    @Volatile
    var scanning: Boolean = false
    var lastRecheckTime: Long = 0L
    /**
     * Null means no monitoring request is recorded, and rescheduleRetry then posts nothing.
     */
    var monitoringRequested: Boolean? = null
    var lastHeartbeatTime: Long = 0L
    var deviceName: String? = null
    var lastStatusText: String? = null
    var retryRunnable: Runnable? = null
    var lastSignalTime: Long = 0L
    var lastScreenOn: Boolean? = null
    var lastSignalRssi: Int? = null
    @Volatile
    var commandRunning: Boolean = false
    var lastSignalAdjustedRssi: Int? = null
    var lastSignalMode: String? = null
    var watchdogTask: BackgroundTask? = null
    var authSession: BleAuthSession? = null
    var lastSignalSource: String? = null
    var preAuthStarted: Boolean = false
    @Volatile
    var keyConnected: Boolean = false
    /**
     * Bound to the main looper, so everything posted here runs on the main thread.
     */
    val mainHandler: Handler = Handler(Looper.getMainLooper())
    val timeFormat: SimpleDateFormat
    val eventLog: ArrayList<Any?>
    var lastError: String? = null
    val unlockSamples: RssiWindow
    val lockSamples: RssiWindow
    val binder: KeeperBinder

    /**
     * Decides on pre-wake, unlock or lock from a single key RSSI reading.
     */
    fun evaluateRssi(address: String, source: String, rssi: Int) {
        // One timestamp is used for the stay check, both sample windows and trend detection, so
        // they all agree on "now".
        val currentTimeMillis = System.currentTimeMillis()
        resetAutoUnlockAfterLoss(currentTimeMillis, "\u81ea\u52a8\u5316\u5224\u5b9a\u524d\u68c0\u67e5", false)
        // first is the RSSI used for unlock decisions; second labels the compensation applied. A
        // null label means none, and the unlock limit and threshold text are then left as
        // configured.
        val pocket = applyPocketCompensation(rssi)
        val adjustedRssi = (pocket.first as Number).toInt()
        val compensationLabel = pocket.second as String?
        val lastTime = lastSignalTime
        val lastRaw = lastSignalRssi
        // Older readings may have stored only a raw value, so the raw value stands in for the
        // adjusted one.
        var lastAdjusted = lastSignalAdjustedRssi
        if (lastAdjusted == null) {
            lastAdjusted = lastRaw
        }
        val lastMode = lastSignalMode
        val lastSource = lastSignalSource
        val lastUnlock = lastUnlockTime
        val stayNote: String?
        if (lastRaw != null) {
            val lastRawValue: Int = lastRaw
            val lastAdjustedValue: Int = lastAdjusted ?: lastRawValue
            val age = currentTimeMillis - lastTime
            // Only a GATT or post-action-recheck reading from the last 5 minutes counts, and age
            // >= 0 drops readings stamped in the future. A reading taken at or after the last
            // unlock is skipped while it is at most 3 s old; for example, one from 2 s after an
            // unlock does not count, but the same reading 4 s later does.
            if (lastTime > 0L && age >= 0L && age <= 300000L && (lastSource == "gatt" || lastSource == "post-action-recheck")
                && (lastUnlock <= 0L || lastTime < lastUnlock || age > 3000L)
            ) {
                // Default -65 dBm. The note is built only when that earlier reading was at least
                // this strong, and it is passed through to handleCommand with an unlock.
                val insideThreshold = prefs.getInt("inside_threshold", -65)
                stayNote = if (lastAdjustedValue >= insideThreshold)
                    "\u4e0a\u6b21\u94a5\u5319\u4fe1\u53f7 " + formatDuration(age) +
                        "\u524d\u4ecd\u5f3a\u4e8e\u8f66\u5185\u9608\u503c " + insideThreshold + "dBm\uff1aRSSI=" +
                        formatRssiWithCompensation(lastMode, lastRawValue, lastAdjustedValue) +
                        "\uff0c\u5224\u5b9a\u672a\u79bb\u8f66\uff0c\u4e0d\u91cd\u590d\u89e3\u9501"
                else null
            } else {
                stayNote = null
            }
        } else {
            stayNote = null
        }
        handleKeyDiscovered(address, rssi, source, adjustedRssi, compensationLabel)
        // The unlock window holds adjusted RSSI, while the lock window further down holds raw
        // RSSI, so compensation never delays a lock.
        unlockSamples.push(ValuePair(currentTimeMillis, adjustedRssi))
        pruneUnlockSamples(currentTimeMillis)
        val autoUnlock = prefs.getBoolean("auto_unlock", true)
        val autoLock = prefs.getBoolean("auto_lock", false)
        // Defaults: unlock at -70 dBm or stronger (adjusted), lock at -80 dBm or weaker (raw).
        val unlockThreshold = prefs.getInt("unlock_threshold", -70)
        val lockThreshold = prefs.getInt("lock_threshold", -80)
        val rssiText = formatRssiWithCompensation(compensationLabel, rssi, adjustedRssi)
        // While a command runs, no new command is issued. A qualifying opposite action is only
        // recorded for a recheck, and the method returns even though the unlock sample was already
        // stored.
        if (commandRunning) {
            val running = runningCommand
            if (running != null) {
                // Unlock wins if both match. Lock also needs lockArmed and is judged on raw RSSI.
                val action: String? = if (autoUnlock && adjustedRssi >= adjustRssi(unlockThreshold, compensationLabel)) {
                    "unlock"
                } else if (autoLock && lockArmed && rssi <= lockThreshold) {
                    "lock"
                } else {
                    null
                }
                // A reading that matches the running command is dropped, not queued.
                if (action != null && action != running) {
                    val now = System.currentTimeMillis()
                    // Read before the fields below are overwritten, so the log line appears only
                    // for the first reading of a new pending action.
                    val alreadyPending = pendingRecheck && pendingAction == action
                    // The window slides: each repeat within 4000 ms of the previous one adds 1.
                    // For example, unlock readings at 0 ms and 3000 ms give 2, and a further one
                    // at 8000 ms restarts at 1.
                    pendingCount = if (pendingAction == action && now - pendingTime <= 4000L) pendingCount + 1 else 1
                    pendingAddress = address
                    pendingRawRssi = rssi
                    pendingRssi = adjustedRssi
                    pendingAction = action
                    pendingTime = now
                    // Written last, so a thread that reads this volatile as true also sees the
                    // address, RSSI, action and time set above.
                    pendingRecheck = true
                    if (!alreadyPending) {
                        appendLog(
                            "\u2139\ufe0f \u68c0\u6d4b\u5230" + actionLabel(running) + "\u8fdb\u884c\u4e2d\u51fa\u73b0" + actionLabel(action) +
                                "\u6761\u4ef6\uff0c\u5f53\u524d\u6307\u4ee4\u7ed3\u675f\u540e\u7acb\u5373\u590d\u67e5",
                            false
                        )
                    }
                }
            }
            return
        }
        // Pre-wake starts 20 dBm below the unlock threshold, but never below -90 dBm.
        val wakeCandidate = unlockThreshold - 20
        var wakeThreshold = -90
        // Example: unlock -70 gives -90; unlock -60 gives -80; unlock -75 would give -95 and is
        // held at -90.
        if (wakeCandidate >= -90) {
            wakeThreshold = wakeCandidate
        }
        if (autoUnlock && adjustedRssi >= wakeThreshold) {
            // This picks the auth-session path over the GATT paths. If the inner checks fail,
            // because a session is busy or pre-auth is blocked, this reading triggers no pre-wake
            // at all.
            if (isBtKeyLocalAvailable() && isBleTransport()) {
                if (isBtKeyLocalAvailable() && isBleTransport() && !isAuthSessionBusy() && System.currentTimeMillis() >= preAuthBlockedUntil) {
                    val adapter = bluetoothAdapter
                    if (adapter != null && (adapter.isEnabled && hasBluetoothPermissions())) {
                        // Reads the stored key authorization from the control app's preferences.
                        val authInfo: BleAuthInfo? = try {
                            val context = applicationContext
                            context.getSharedPreferences("byd_control_prefs", 0)
                            val controlPrefs = context.getSharedPreferences("byd_control_prefs", 0)
                            val mapper = JsonMapper()
                            val filter = FieldFilter.defaultFilter
                            val creators = Collections.emptyMap<Any, Any>()
                            Collections.emptyList<Any>()
                            Collections.emptyList<Any>()
                            val userFactories = Collections.emptyList<Any>()
                            val creatorFactories = Collections.emptyList<Any>()
                            ThreadLocal<Any>()
                            ConcurrentHashMap<Any, Any>()
                            val instanceCreators = InstanceCreators(creators, creatorFactories)
                            val factories = ArrayList<Any>()
                            factories.add(BuiltinAdapters.jsonElementFactory)
                            factories.add(ObjectValueAdapter.factory)
                            factories.add(filter)
                            factories.addAll(userFactories)
                            factories.add(BuiltinAdapters.stringFactory)
                            factories.add(BuiltinAdapters.integerFactory)
                            factories.add(BuiltinAdapters.booleanFactory)
                            factories.add(BuiltinAdapters.byteFactory)
                            factories.add(BuiltinAdapters.shortFactory)
                            val longAdapter = BuiltinAdapters.longAdapter
                            factories.add(BuiltinAdapters.forPrimitive(java.lang.Long.TYPE, java.lang.Long::class.java, longAdapter))
                            factories.add(BuiltinAdapters.forPrimitive(java.lang.Double.TYPE, java.lang.Double::class.java, FloatingValueAdapter(0)))
                            factories.add(BuiltinAdapters.forPrimitive(java.lang.Float.TYPE, java.lang.Float::class.java, FloatingValueAdapter(1)))
                            factories.add(NumberValueAdapter.factory)
                            factories.add(BuiltinAdapters.atomicIntegerFactory)
                            factories.add(BuiltinAdapters.atomicBooleanFactory)
                            factories.add(BuiltinAdapters.forType(AtomicLong::class.java, AtomicValueAdapter(longAdapter, 0).asNullSafe()))
                            factories.add(BuiltinAdapters.forType(AtomicLongArray::class.java, AtomicValueAdapter(longAdapter, 1).asNullSafe()))
                            factories.add(BuiltinAdapters.atomicIntegerArrayFactory)
                            factories.add(BuiltinAdapters.characterFactory)
                            factories.add(BuiltinAdapters.stringBuilderFactory)
                            factories.add(BuiltinAdapters.stringBufferFactory)
                            factories.add(BuiltinAdapters.forType(BigDecimal::class.java, BuiltinAdapters.bigDecimalAdapter))
                            factories.add(BuiltinAdapters.forType(BigInteger::class.java, BuiltinAdapters.bigIntegerAdapter))
                            val lazyNumberAdapter = BuiltinAdapters.lazyNumberAdapter
                            factories.add(BuiltinAdapters.forType(LazyNumber::class.java, lazyNumberAdapter))
                            factories.add(BuiltinAdapters.urlFactory)
                            factories.add(BuiltinAdapters.uriFactory)
                            factories.add(BuiltinAdapters.uuidFactory)
                            factories.add(BuiltinAdapters.currencyFactory)
                            factories.add(BuiltinAdapters.localeFactory)
                            factories.add(BuiltinAdapters.inetAddressFactory)
                            factories.add(BuiltinAdapters.bitSetFactory)
                            val dateFactory = DateValueAdapter.factory
                            factories.add(dateFactory)
                            factories.add(BuiltinAdapters.calendarFactory)
                            if (SqlTypes.supported) {
                                factories.add(SqlTypes.sqlDateFactory)
                                factories.add(SqlTypes.sqlTimeFactory)
                                factories.add(SqlTypes.sqlTimestampFactory)
                            }
                            val arrayFactory = ArrayValueAdapter.factory
                            factories.add(arrayFactory)
                            factories.add(BuiltinAdapters.classFactory)
                            factories.add(ContainerAdapterFactory(instanceCreators, 0))
                            factories.add(MapAdapterFactory(instanceCreators))
                            val annotationFactory = ContainerAdapterFactory(instanceCreators, 1)
                            factories.add(annotationFactory)
                            factories.add(BuiltinAdapters.enumFactory)
                            factories.add(ReflectionFactory(instanceCreators, filter, annotationFactory, creatorFactories))
                            Collections.unmodifiableList(factories)
                            val filter2 = FieldFilter.defaultFilter
                            val creators2 = Collections.emptyMap<Any, Any>()
                            Collections.emptyList<Any>()
                            Collections.emptyList<Any>()
                            val userFactories2 = Collections.emptyList<Any>()
                            val creatorFactories2 = Collections.emptyList<Any>()
                            ThreadLocal<Any>()
                            ConcurrentHashMap<Any, Any>()
                            val instanceCreators2 = InstanceCreators(creators2, creatorFactories2)
                            val factories2 = ArrayList<Any>()
                            factories2.add(BuiltinAdapters.jsonElementFactory)
                            factories2.add(ObjectValueAdapter.factory)
                            factories2.add(filter2)
                            factories2.addAll(userFactories2)
                            factories2.add(BuiltinAdapters.stringFactory)
                            factories2.add(BuiltinAdapters.integerFactory)
                            factories2.add(BuiltinAdapters.booleanFactory)
                            factories2.add(BuiltinAdapters.byteFactory)
                            factories2.add(BuiltinAdapters.shortFactory)
                            val longAdapter2 = BuiltinAdapters.longAdapter
                            factories2.add(BuiltinAdapters.forPrimitive(java.lang.Long.TYPE, java.lang.Long::class.java, longAdapter2))
                            factories2.add(BuiltinAdapters.forPrimitive(java.lang.Double.TYPE, java.lang.Double::class.java, FloatingValueAdapter(0)))
                            factories2.add(BuiltinAdapters.forPrimitive(java.lang.Float.TYPE, java.lang.Float::class.java, FloatingValueAdapter(1)))
                            factories2.add(NumberValueAdapter.factory)
                            factories2.add(BuiltinAdapters.atomicIntegerFactory)
                            factories2.add(BuiltinAdapters.atomicBooleanFactory)
                            factories2.add(BuiltinAdapters.forType(AtomicLong::class.java, AtomicValueAdapter(longAdapter2, 0).asNullSafe()))
                            factories2.add(BuiltinAdapters.forType(AtomicLongArray::class.java, AtomicValueAdapter(longAdapter2, 1).asNullSafe()))
                            factories2.add(BuiltinAdapters.atomicIntegerArrayFactory)
                            factories2.add(BuiltinAdapters.characterFactory)
                            factories2.add(BuiltinAdapters.stringBuilderFactory)
                            factories2.add(BuiltinAdapters.stringBufferFactory)
                            factories2.add(BuiltinAdapters.forType(BigDecimal::class.java, BuiltinAdapters.bigDecimalAdapter))
                            factories2.add(BuiltinAdapters.forType(BigInteger::class.java, BuiltinAdapters.bigIntegerAdapter))
                            factories2.add(BuiltinAdapters.forType(LazyNumber::class.java, BuiltinAdapters.lazyNumberAdapter))
                            factories2.add(BuiltinAdapters.urlFactory)
                            factories2.add(BuiltinAdapters.uriFactory)
                            factories2.add(BuiltinAdapters.uuidFactory)
                            factories2.add(BuiltinAdapters.currencyFactory)
                            factories2.add(BuiltinAdapters.localeFactory)
                            factories2.add(BuiltinAdapters.inetAddressFactory)
                            factories2.add(BuiltinAdapters.bitSetFactory)
                            factories2.add(dateFactory)
                            factories2.add(BuiltinAdapters.calendarFactory)
                            if (SqlTypes.supported) {
                                factories2.add(SqlTypes.sqlDateFactory)
                                factories2.add(SqlTypes.sqlTimeFactory)
                                factories2.add(SqlTypes.sqlTimestampFactory)
                            }
                            factories2.add(arrayFactory)
                            factories2.add(BuiltinAdapters.classFactory)
                            factories2.add(ContainerAdapterFactory(instanceCreators2, 0))
                            factories2.add(MapAdapterFactory(instanceCreators2))
                            val annotationFactory2 = ContainerAdapterFactory(instanceCreators2, 1)
                            factories2.add(annotationFactory2)
                            factories2.add(BuiltinAdapters.enumFactory)
                            factories2.add(ReflectionFactory(instanceCreators2, filter2, annotationFactory2, creatorFactories2))
                            Collections.unmodifiableList(factories2)
                            DispatcherDefaults.main
                            val ioDispatcher = IoDispatchers.io
                            val parentJob = ParentJob(null)
                            KotlinSupport.newScope(KotlinSupport.combineContext(ioDispatcher, parentJob))
                            // A missing, unparseable or null ble_info entry yields null authInfo,
                            // and no session is started. Any exception in this block has the same
                            // result.
                            val json = controlPrefs.getString("ble_info", null)
                            val info: WatchBlueToothKeyStatInfo? = if (json != null) {
                                runCatching {
                                    mapper.parse(WatchBlueToothKeyStatInfo::class.java, json) as WatchBlueToothKeyStatInfo?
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
                            // These flags are set before start() so readings that arrive while it
                            // runs see a busy session. The deadline is 35 s from now; the session
                            // itself is given 1800000 ms (30 min).
                            preAuthStarted = true
                            authSessionActive = true
                            authSessionDeadline = System.currentTimeMillis() + 35000L
                            // Any GATT connection state is reset before the session takes over the
                            // key.
                            resetConnectionState()
                            appendLog(
                                "\ud83d\udd10 \u9884\u63e1\u624b\u8ba4\u8bc1\u6d4b\u8ddd\uff1a\u9760\u8fd1\u5347\u7ea7\u4e3a\u4fdd\u6301\u8ba4\u8bc1\u4f1a\u8bdd " +
                                    maskMacAddress(address),
                                false
                            )
                            val context = applicationContext
                            val listener = SessionEventListener(this, 0)
                            val session = BleAuthSession(context, listener)
                            authSession = session
                            session.start(
                                address, adapter, authInfo, 9001, true, true,
                                SessionStartCallback(this, 0, address),
                                SessionResultCallback(this, session, address),
                                1800000L,
                                SessionTimeoutCallback(1, this),
                                SessionEndCallback(this, session, address, 0)
                            )
                        }
                    }
                }
            } else if (directConnectMode) {
                // In direct mode a reading only connects when there is neither a GATT handle nor a
                // connect in progress.
                if (gatt == null && !gattConnecting) {
                    connectToKeyDirect(address, "\u9884\u5524\u9192")
                }
            } else if (gatt != null && StringUtils.sameAddress(gattAddress, address)) {
                // Already holding a GATT link to this key, so the delayed check is just pushed 60
                // s out instead of reconnecting.
                scheduleDelayedCheck(60000L)
            } else if (!gattConnecting || !StringUtils.sameAddress(gattAddress, address)) {
                val adapter = bluetoothAdapter
                if (adapter != null && adapter.isEnabled && hasBluetoothPermissions()) {
                    val remoteDevice = try {
                        // getRemoteDevice throws IllegalArgumentException for a malformed address;
                        // such a reading is ignored.
                        adapter.getRemoteDevice(address)
                    } catch (e: IllegalArgumentException) {
                        null
                    }
                    if (remoteDevice != null) {
                        resetConnectionState()
                        // The flags and the 60 s check are set before connectGatt, so a throwing
                        // connect must clear them again below.
                        gattConnecting = true
                        gattConnected = false
                        scheduleDelayedCheck(60000L)
                        appendLog(
                            "\ud83d\udd0c RSSI " + formatRssiWithCompensation(compensationLabel, rssi, adjustedRssi) +
                                " \u5df2\u8fdb\u5165\u9884\u5524\u9192\u533a\u95f4\uff0c\u540e\u53f0\u63d0\u524d\u8fde\u63a5 BLE \u94a5\u5319 (" +
                                source + ")",
                            false
                        )
                        try {
                            gatt = connectGatt(remoteDevice, address, "RSSI\u9884\u5524\u9192:" + source, System.currentTimeMillis())
                        } catch (e: Exception) {
                            gattConnecting = false
                            appendLog("\u26a0\ufe0f \u540e\u53f0 BLE \u9884\u5524\u9192\u8fde\u63a5\u5931\u8d25: " + e.message, true)
                            resetConnectionState()
                            releaseGatt()
                        }
                    }
                }
            }
        }
        val unlockLimit = adjustRssi(unlockThreshold, compensationLabel)
        val thresholdText = if (compensationLabel != null && unlockLimit != unlockThreshold) {
            "${unlockThreshold}dBm (\u53e3\u888b\u76f4\u8fde\u5bbd\u9650\u81f3 ${unlockLimit}dBm)"
        } else {
            "${unlockThreshold}dBm"
        }
        // Inside the unlock zone, a pending lock is cancelled only if the car was not already
        // unlocked.
        if (autoUnlock && adjustedRssi >= unlockLimit) {
            val wasUnlocked = isUnlocked
            if (!wasUnlocked) {
                cancelPendingLock()
            }
            // A null trend means the window does not yet support an unlock, and no command is sent
            // for this reading.
            val trend = detectRssiTrend(unlockLimit, currentTimeMillis)
            if (trend != null) {
                handleCommand(
                    currentTimeMillis, "unlock",
                    "${trend.description}\uff0cRSSI \u7a33\u5b9a ${trend.rssi}dBm >= \u89e3\u9501\u9608\u503c " + thresholdText +
                        " (\u9884\u5524\u9192 " + wakeThreshold + "dBm\uff1b\u5f53\u524d " + rssiText + ")",
                    stayNote
                )
            }
            // Uses the state captured before handleCommand. A reading that started from locked
            // never reaches the lock logic, while an already-unlocked car continues to the lock
            // checks.
            if (!wasUnlocked) {
                return
            }
        }
        // Hysteresis band of 3 dB on raw RSSI. With lock -80, readings of -76 or stronger clear
        // the lock window and cancel a pending lock; -79 to -77 are stored but act on nothing; -80
        // or weaker go on to the lock steps.
        if (rssi > lockThreshold + 3) {
            lockSamples.clear()
            cancelPendingLock()
            return
        }
        lockSamples.push(ValuePair(currentTimeMillis, rssi))
        pruneLockSamples(currentTimeMillis)
        if (rssi > lockThreshold) {
            return
        }
        // Arms auto-lock for a car that is already unlocked but was never armed, so a weak signal
        // can still lead to a lock.
        if (autoLock && rssi <= lockThreshold && isUnlocked && !lockArmed) {
            armBackgroundAutoLock("\u5df2\u89e3\u9501\u5de1\u822a\u68c0\u6d4b\u5230\u5f31\u4fe1\u53f7\uff0c\u8865\u5145\u79bb\u8f66\u9501\u8f66\u5e03\u9632")
        }
        // Runs only when the car is unlocked or lock is armed, and after the window above has been
        // pruned with this reading.
        if (rssi <= lockThreshold && (isUnlocked || lockArmed)) {
            applyLockSettings(this, rssi, lockThreshold, autoLock, 8)
        }
    }

    /**
     * Checks run in priority order: foreground Bluetooth work, configuration warning, permissions,
     * then adapter state. A null adapter is reported the same as Bluetooth being off.
     */
    fun describeState(): String {
        val s: String
        if (foregroundBusy) {
            s = "\u524d\u53f0\u84dd\u7259\u64cd\u4f5c\u4e2d\uff0c\u540e\u53f0\u76d1\u6d4b\u6682\u505c"
        } else if (getConfigWarning() != null) {
            s = "\u7b49\u5f85\u84dd\u7259\u914d\u7f6e\u540c\u6b65\u6216\u8865\u5168"
        } else if (!hasBluetoothPermissions()) {
            s = "\u7b49\u5f85\u84dd\u7259\u6743\u9650"
        } else {
            val adapter = bluetoothAdapter
            if (adapter != null && adapter.isEnabled) {
                // A connected key takes precedence over system-scan standby, and standby over the
                // direct-connect status.
                s = if (keyConnected) {
                    describeKeyConnected(prefs.getString("device_address", null))
                } else if (systemScanStandby) {
                    "\u8fdc\u573a\u5f85\u547d\uff1a\u7cfb\u7edf\u6258\u7ba1\u626b\u63cf\u7b49\u5f85\u94a5\u5319"
                } else {
                    getDirectConnectStatus()
                }
            } else {
                s = "\u7b49\u5f85\u624b\u673a\u84dd\u7259\u5f00\u542f"
            }
        }
        return s
    }

    /**
     * Keeps at most one retry pending: the previous runnable is always removed, and a new one is
     * posted 500 ms later only when monitoringRequested is non-null.
     */
    fun rescheduleRetry() {
        val runnable = retryRunnable
        val handler = mainHandler
        if (runnable != null) {
            handler.removeCallbacks(runnable)
        }
        val requested = monitoringRequested
        if (requested != null) {
            val next = RetryRunnable(this, requested, 0)
            retryRunnable = next
            handler.postDelayed(next, 500L)
        }
    }
}
