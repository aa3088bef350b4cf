package com.fenvevia.ocean

import android.app.PendingIntent
import android.app.Service
import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanSettings
import android.content.SharedPreferences
import android.hardware.SensorManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import unnamed.BleScanCallback
import unnamed.KeeperState
import unnamed.KeeperStatus
import unnamed.ScanIntentFactory
import unnamed.ServiceAddressTask
import unnamed.ServiceFlagTask
import unnamed.ServiceTask

class BleKeeperService : Service() {
    var lastReportedState: Boolean? = null
    var keyMissCount = 0
    var active: Boolean? = null
    var activeChangedAt = 0L
    var shortScanActive = false
    var shortScanStarted = false
    var foregroundBusy = false
    var lastCheckTime = 0L
    var candidateCount = 0
    var shortScanKeyHit = false
    var backgroundMonitoring = false
    var lastEventTime = 0L
    var targetScanKeyHit = false
    var keyConnected = false
    var keeperState: KeeperState? = null
    var emptyScanRounds = 0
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
    lateinit var prefs: SharedPreferences
    var unfilteredCallbackCount = 0
    var bluetoothAdapter: BluetoothAdapter? = null
    var unfilteredDeliveryCount = 0
    var sensorManager: SensorManager? = null
    var unfilteredKeySeen = false
    var unfilteredUsesPendingIntent = false
    var unfilteredScanIntent: PendingIntent? = null
    var unfilteredScanNotify = false
    var started = false
    var unfilteredScanTimeoutTask: ServiceTask? = null
    var gattAttemptActive = false
    var targetScanRegistered = false
    var lastScanAt = 0L
    var targetScanReset = false
    var registeredTargetMac: String? = null
    @Volatile var proximitySensorActive = false
    var lastStatus: String? = null
    var targetScanIntent: PendingIntent? = null
    @Volatile var proximityCovered = false
    var targetScanLoggedAt = 0L
    var blockReason: String? = null
    var lastSeenTime = 0L
    var lastActiveAt = 0L
    var lastRssi: Int? = null
    var deviceLabel: String? = null
    var keeperStatus: KeeperStatus? = null
    var scanWakeLock: PowerManager.WakeLock? = null
    val mainHandler = Handler(Looper.getMainLooper())
    val stateLock = Any()
    var shortScanLabel = ""
    var unfilteredScanLabel = ""
    val seenAddresses = LinkedHashSet<String>()
    var retryCount = 0
    val shortScanCallback = BleScanCallback(this, 0)
    val unfilteredScanCallback = BleScanCallback(this, 1)

    fun onUnlockAttemptsExhausted() {
        // Must run on the main looper; a call from another thread is re-posted there and returns
        // at once.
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
        if (autoLock) {
            updateStatus("\u89e3\u9501\u672a\u786e\u8ba4\uff0c\u7b49\u5f85\u79bb\u8f66\u9501\u8f66")
            val threshold = prefs.getInt("lock_threshold", -80)
            val rssi = lastRssi
            // A reading at or below the threshold counts as already away, e.g. -85 <= -80 locks
            // now; otherwise auto lock is only armed, and only while the key is not connected.
            if (rssi != null && rssi <= threshold) {
                tryAutoLock(rssi, threshold)
            } else if (!keyConnected) {
                armAutoLock()
            }
        }
    }

    // 口袋补偿：近距离传感器被遮挡时把 RSSI 上调 10
    fun compensateRssi(rssi: Int): Pair<Int, String?> {
        // All three must hold: the preference is on, the sensor is active and it reports covered.
        val reason = if (!prefs.getBoolean("pocket_compensation", false) || !proximitySensorActive || !proximityCovered) {
            null
        } else {
            "\u8fd1\u8ddd\u79bb\u4f20\u611f\u5668\u88ab\u906e\u6321"
        }
        return if (reason != null) {
            // E.g. a reading of -85 is returned as -75 together with the reason.
            Pair(rssi + 10, reason)
        } else {
            Pair(rssi, null)
        }
    }

    /**
     * The field updates at once; apply() writes the preference asynchronously.
     */
    fun saveServiceAliveAt(time: Long) {
        serviceAliveAt = time
        prefs.edit().putLong("service_alive_at", time).apply()
    }

    fun stopShortScan() {
        // Snapshot the scan counters and flags first, because they are all reset further down
        // before the log and the follow-up connect logic read them.
        val wasActive = shortScanActive
        val keyHit = shortScanKeyHit || targetScanKeyHit
        val callbackStarted = callbackScanStarted
        val intentStarted = pendingIntentScanStarted
        val callbackResults = callbackScanResults
        val intentResults = pendingIntentScanResults
        // Cancel both pending timers before stopping, so neither fires again against a scan that
        // is already torn down.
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
        stopPendingIntentShortScan()
        if (wasActive) {
            var label = shortScanLabel
            if (label.isBlank()) {
                label = "BLE \u8f85\u52a9\u77ed\u626b"
            }
            val startedAt = shortScanStartedAt
            // Clamp to zero so a wall-clock change during the scan cannot produce a negative
            // duration; the log shows whole seconds, so 2999 ms prints as 2.
            val elapsed = if (shortScanStarted && startedAt > 0L) {
                (System.currentTimeMillis() - startedAt).coerceAtLeast(0L)
            } else {
                0L
            }
            val elapsedText = if (elapsed > 0L) "\uff0c\u5b9e\u9645" + elapsed / 1000 + "\u79d2" else ""
            val scanStarted = shortScanStarted
            val hitText = if (!scanStarted) ""
            else if (keyHit) "\uff0c\u547d\u4e2d\u4fdd\u5b58\u94a5\u5319"
            else if (candidateCount > 0) "\uff0c\u672a\u89c1\u4fdd\u5b58\u94a5\u5319"
            else "\uff0c\u65e0\u5019\u9009\u5e7f\u64ad"
            appendLog(
                "\ud83d\udd0e " + label + "\u5df2\u6267\u884c\uff1a" +
                    (if (scanStarted) "\u5019\u9009\u5e7f\u64ad=" + candidateCount + hitText + elapsedText + scanDetailSuffix() else "\u5019\u9009\u5e7f\u64ad=0") +
                    "\uff0cScanCallback=" + (if (callbackStarted) callbackResults.toString() else "\u672a\u542f\u52a8") +
                    "\uff0cPendingIntent=" + (if (intentStarted) intentResults.toString() else "\u672a\u542f\u52a8"),
                false
            )
            if (candidateCount > 0) {
                keyMissCount = 0
                emptyScanRounds = 0
            } else if (shortScanStarted) {
                // An empty round counts only when the scan really started; a scan that never
                // started changes neither counter.
                emptyScanRounds++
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
        callbackScanResults = 0
        pendingIntentScanResults = 0
        try {
            val wakeLock = scanWakeLock
            // Release only a held lock, since releasing an unheld wake lock throws.
            if (wakeLock != null && wakeLock.isHeld) {
                wakeLock.release()
            }
        } catch (e: Exception) {
        }
        // The follow-up connect runs only for a scan that was actually active, and only while
        // background monitoring still owns Bluetooth with both permissions granted.
        if (wasActive && backgroundMonitoring && !foregroundBusy && hasScanPermission() && hasConnectPermission()) {
            val adapter = bluetoothAdapter
            if (adapter != null && adapter.isEnabled) {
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
                    // Give the connect preparation 300 ms before the delayed task runs.
                    mainHandler.postDelayed(ServiceTask(this, 5), 300L)
                }
            }
        }
        // targetScanKeyHit is cleared only here, after the follow-up block has read it through
        // keyHit, so a target-scan hit counts toward this round's reconnect decision.
        targetScanKeyHit = false
    }

    fun registerTargetScan(reason: String, force: Boolean): Boolean {
        // startScan with a PendingIntent needs API 26, so older devices never register the
        // system-held scan.
        if (Build.VERSION.SDK_INT < 26) {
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
            targetScanReset = true
            targetScanRegistered = false
            registeredTargetMac = null
        }
        // MAC comparison ignores case, so the same address saved in different case does not force
        // a re-register.
        if (!force && targetScanRegistered && registeredTargetMac.equals(targetMac, ignoreCase = true)) {
            return true
        }
        // Any existing registration is removed before registering again, so at most one target
        // filter stays registered on this intent.
        if (targetScanRegistered || force) {
            unregisterTargetScan("\u66f4\u65b0\u76ee\u6807\u53d1\u73b0\u6ce8\u518c", false)
        }
        // setDeviceAddress rejects a malformed MAC with IllegalArgumentException; that is treated
        // as a plain failure.
        val filter = try {
            ScanFilter.Builder().setDeviceAddress(targetMac).build()
        } catch (e: IllegalArgumentException) {
            return false
        }
        // Low power, first match only, one advertisement, delivered immediately with no batching.
        val settings = ScanSettings.Builder()
            .setScanMode(ScanSettings.SCAN_MODE_LOW_POWER)
            .setCallbackType(ScanSettings.CALLBACK_TYPE_FIRST_MATCH)
            .setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE)
            .setNumOfMatches(ScanSettings.MATCH_NUM_ONE_ADVERTISEMENT)
            .setReportDelay(0L)
            .build()
        // The try only yields a value when an exception is caught; the success and error-code
        // paths return from inside it.
        val failure = try {
            val result = scanner.startScan(listOf(filter), settings, intent)
            // 1 表示系统中已有同一注册，按成功处理
            if (result != 0 && result != 1) {
                targetScanRegistered = false
                registeredTargetMac = null
                appendLog(
                    "\u26a0\ufe0f \u7cfb\u7edf\u6258\u7ba1\u76ee\u6807\u626b\u63cf\u6ce8\u518c\u5931\u8d25: " + result + " (" + reason + ")",
                    true
                )
                return false
            }
            targetScanRegistered = true
            registeredTargetMac = targetMac
            val now = System.currentTimeMillis()
            // Success is logged at most once every 600000 ms, which is 10 minutes, so frequent
            // re-registrations do not flood the log.
            if (now - targetScanLoggedAt >= 600000L) {
                targetScanLoggedAt = now
                appendLog(
                    "\ud83d\udef0\ufe0f \u7cfb\u7edf\u6258\u7ba1\u76ee\u6807\u626b\u63cf\u5df2\u6ce8\u518c" +
                        (if (result == 1) "\uff08\u6cbf\u7528\u7cfb\u7edf\u5df2\u6709\u6ce8\u518c\uff09" else "") +
                        "\uff1a\u4ec5\u5339\u914d " + maskMac(targetMac) +
                        "\uff0c\u9501\u5c4f/Doze \u65f6\u7b49\u5f85\u7cfb\u7edf\u53d1\u73b0 (" + reason + ")",
                    false
                )
            }
            return true
        } catch (e: SecurityException) {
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

    fun setInactive(inactive: Boolean) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(ServiceFlagTask(this, inactive, 1))
            return
        }
        // The flag is stored inverted and stays null until the first call.
        active = !inactive
        activeChangedAt = System.currentTimeMillis()
    }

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
        // Snapshot everything before clearUnfilteredScanState() wipes it; the report and key
        // handling below read only these copies.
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
            // Stop through the same handle the scan was started with, either the PendingIntent or
            // the callback, otherwise the system scan keeps running.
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
        // Runs whether or not a report was requested.
        onAuxScanFinished(label + " \u5df2\u7ed3\u675f", notify)
        if (keySeen) {
            // The first matching condition wins and becomes the logged reason; null means a
            // connect may proceed.
            val skipReason = if (keyConnected) {
                "\u94a5\u5319\u5df2\u7ecf\u8fde\u63a5"
            } else if (!backgroundMonitoring) {
                "\u540e\u53f0\u76d1\u6d4b\u5df2\u505c\u6b62"
            } else if (foregroundBusy) {
                "\u524d\u53f0\u6b63\u5728\u63a5\u7ba1\u84dd\u7259"
            } else if (connectBlockReason() != null) {
                connectBlockReason()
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
                        "\ud83d\udd0c \u65e0\u8fc7\u6ee4\u626b\u63cf\u786e\u8ba4\u4fdd\u5b58\u94a5\u5319 " + maskMac(targetMac) +
                            " \u5728\u573a\uff0c300ms \u540e\u53d1\u8d77\u4e3b\u52a8\u8fde\u63a5",
                        false
                    )
                    // The MAC is captured now, so the delayed connect uses the address read here
                    // even if the preference changes within the 300 ms.
                    mainHandler.postDelayed(ServiceAddressTask(this, targetMac, 4), 300L)
                }
            }
        }
    }

    companion object {
        val GEAR_SIGNAL_KEYS = listOf("powerGear", "Dydw")
    }
}
