package com.fenvevia.ocean

import android.app.PendingIntent
import android.app.Service
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.SharedPreferences
import android.hardware.Sensor
import android.hardware.SensorManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.UUID
import org.json.JSONObject
import unnamed.GattCommandTask
import unnamed.KeeperMonitor
import unnamed.KeeperReceiver
import unnamed.KeeperAction
import unnamed.KeeperCallback
import unnamed.BleScanCallback
import unnamed.ScanResultTask
import unnamed.DoorOpenTask
import unnamed.BleStateRecord
import unnamed.RecordStore
import unnamed.LockCommandTask
import unnamed.BleAuthSession
import unnamed.PreheatConnectTask
import unnamed.ProximitySensorListener

class BleKeeperService : Service() {
  // region 状态字段
  var lockGraceUntil: Long = 0L
  var lastScanTime: Long = 0L
  var scanWakeLock: PowerManager.WakeLock? = null
  var lockResult: Boolean? = null
  var initialized = false
  var lastAttemptMs: Long = 0L
  var lastKeyTime: Long = 0L
  var connectTask: DoorOpenTask? = null
  var lastCommandTime: Long = 0L
  @Volatile var armed = false
  var pollTask: Runnable? = null
  var lastPingTime: Long = 0L
  var lastAction: String? = null
  var lastLockTime: Long = 0L
  var retryCount = 0
  var effectiveRssi: Int? = null
  var lastCommandAt: Long = 0L
  var autoLockEnabled: Boolean? = null
  var cachedRssi: Int? = null
  var lastKeyCheckTime: Long = 0L
  var doorOpenStartTime: Long = 0L
  var lastStatus: String? = null
  var alarmArmed = false
  var localCommandHandled = false
  var batchCount = 0
  var scanning = false
  var lockVerifying = false
  var keyRssiTime: Long = 0L
  var candidateCount = 0
  var bluetoothReady = false
  var lastError: String? = null
  var alarmScheduled = false
  var authCompleted = false
  var keyLastSeenAt: Long = 0L
  var guardEnabled = false
  var reconnecting = false
  var gattCommandTask: GattCommandTask? = null
  var connectFailCount = 0
  var connectStartTime: Long = 0L
  var disconnectStartTime: Long = 0L
  var bleStarted = false
  var autoLockRunnable: Runnable? = null
  var lastSeenTime: Long = 0L
  var keepAliveRunnable: Runnable? = null
  var doorOpenTask: DoorOpenTask? = null
  var logFlushRecord: BleStateRecord? = null
  var retryRunnable: Runnable? = null
  @Volatile var connectedFlag = false
  var checkRecord: BleStateRecord? = null
  var lastCheckTime: Long = 0L
  var btEnabled: Boolean? = null
  var serviceFlag = false
  var serviceStopping = false
  var lastActivityTime: Long = 0L
  var proximityDetected = false
  var keyInRange = false
  var keyLostSince: Long = 0L
  var scanIntent: PendingIntent? = null
  var alarmIntent: PendingIntent? = null
  var sensorRegistered = false
  var missedRounds = 0
  var backgroundActive = false
  var connectAttempted = false
  var rssiSampleCount = 0
  var failCount = 0
  var baseTimeMs: Long = 0L
  var lastAbsenceCheck: Long = 0L
  var commandDeadline: Long = 0L
  var bleEnabled = false
  var lastActiveProbeTime: Long = 0L
  var lockCommandTask: LockCommandTask? = null
  var connectTimeoutRecord: BleStateRecord? = null
  var alarmWakeRequested = false
  var lastDoorEventTime: Long = 0L
  var deviceAddress: String? = null
  var alertUri: Uri? = null
  var connectDeadline: Long = 0L
  var prefs: SharedPreferences? = null
  var scheduleCount = 0
  var bluetoothStateReceiver: KeeperReceiver? = null
  var bluetoothAdapter: BluetoothAdapter? = null
  var connectRetry = 0
  var sensorManager: SensorManager? = null
  var keepAliveRecord: BleStateRecord? = null
  var activeConnectMode = false
  var backgroundStartedAt: Long = 0L
  var motionSensor: Sensor? = null
  var gatt: BluetoothGatt? = null
  var keyConnected = false
  var scanRestartTask: DoorOpenTask? = null
  var gyroscope: Sensor? = null
  @Volatile var connected = false
  var keepAliveIntent: PendingIntent? = null
  var scanStopTask: DoorOpenTask? = null
  var autoLockArmed = false
  var keyLastSeenMs: Long = 0L
  var acOnSent = false
  var wakeIntent: PendingIntent? = null
  var acOnPending = false
  var alarmRecord: BleStateRecord? = null
  var lastAuthTime: Long = 0L
  var deviceLabel: String? = null
  var cancelRecord: BleStateRecord? = null
  var connecting = false
  var gattBusy = false
  var firstFailTime: Long = 0L
  var scanStarted = false
  var authRequested = false
  var failWindowStart: Long = 0L
  var keySource: String? = null
  @Volatile var running = false
  var deviceName: String? = null
  var restartIntent: PendingIntent? = null
  @Volatile var stopRequested = false
  var deliveryRecord: BleStateRecord? = null
  var keyPresentSince: Long = 0L
  var cachedLockedResult: Boolean? = null
  var failureTimeoutRecord: BleStateRecord? = null
  var autoLockBlocked = false
  var lastRssiAt: Long = 0L
  var lastCommand: String? = null
  var blockReason: String? = null
  var lastAccuracy: Float = 0f
  var lastLockAttemptAt: Long = 0L
  var targetDevice: BluetoothDevice? = null
  var scanTimeoutRunnable: Runnable? = null
  var lastUnlockAt: Long = 0L
  var stillDetected = false
  var lastStatusAt: Long = 0L
  var doorsLocked: Boolean? = null
  var lastMotionAt: Long = 0L
  var lastRssi: Int? = null
  var gearCount = 0
  @Volatile var scanInProgress = false
  var keyRssiValue: Int? = null
  var lastPollAt: Long = 0L
  var authSession: BleAuthSession? = null
  var cachedKeyLabel: String? = null
  var farFieldRecord: BleStateRecord? = null
  var pendingAuthSession: BleAuthSession? = null
  var lastKeyAddress: String? = null
  var preheatConnectTask: PreheatConnectTask? = null
  var hasAuthOverride = false
  var lastFarFieldAt: Long = 0L
  var farFieldActive = false
  @Volatile var commandInFlight = false
  var lastErrorCode: Int? = null
  var wakeLock: PowerManager.WakeLock? = null
  val mainHandler = Handler(Looper.getMainLooper())
  val primaryTask = DoorOpenTask(this, 0)
  val keeperCallback = KeeperCallback(this)
  val timeFormat: SimpleDateFormat
  val logTimeFormat: SimpleDateFormat
  val stateLock: Any
  val logEntries: ArrayList<Any?>
  val pendingRequests: Map<Any?, Any?>
  var serviceMessage: String?
  var lastErrorMessage: String?
  val seenAddresses: LinkedHashSet<Any?>
  var rssiValue: Int
  var serviceUuid: String?
  val recordStore: RecordStore
  val auditStore: RecordStore
  var speedCount: Int
  val proximityListener: ProximitySensorListener
  val scanCallback: BleScanCallback
  val backgroundScanCallback: BleScanCallback
  val rescanCallback: BleScanCallback
  val stateMonitor: KeeperMonitor
  // endregion

  companion object {
    /**
     * These fields are volatile because they are read from threads other than the one that writes
     * them.
     */
    @Volatile @JvmField var instance: BleKeeperService? = null
    @Volatile @JvmField var serviceRunning = false
    @Volatile @JvmField var statusText: String? = null
    @Volatile @JvmField var serviceCode: Int? = null

    @JvmField val GEAR_KEYS = listOf("powerGear", "Dydw")
    @JvmField val SPEED_KEYS = listOf("speed", "speedKmh", "vehicleSpeed", "vehSpeed", "gpsSpeed")
    @JvmField val ONLINE_STATE_KEYS = listOf("onlineState", "onlineStatus")
    /**
     * States are trimmed and lowercased before lookup, so entries here must be lowercase. A
     * numeric 0 or boolean false matches through its string form.
     */
    @JvmField val OFFLINE_VALUES = listOf("0", "2", "false", "offline", "离线")
    @JvmField val DOOR_KEYS = listOf("leftFrontDoor", "rightFrontDoor", "leftRearDoor", "rightRearDoor", "trunkLid")
    @JvmField val DRIVER_DOOR_KEYS = listOf("leftFrontDoor", "driverDoor", "frontLeftDoor")
    @JvmField val PRIMARY_SERVICE_UUID: UUID = UUID.fromString("0000ff80-0000-1000-8000-00805f9b34fb")
    @JvmField val SECONDARY_SERVICE_UUID: UUID = UUID.fromString("0000ff90-0000-1000-8000-00805f9b34fb")
    @JvmField val VEHICLE_SERVICE_UUID: UUID = UUID.fromString("42594420-4155-544f-e0a9-e50e24dcca9e")
    /**
     * This is the standard Client Characteristic Configuration Descriptor (0x2902), written to
     * turn on notifications or indications.
     */
    @JvmField val CCCD_UUID: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

    // 任一车门锁状态为 1 时返回 true，全部为 2 时返回 false，其余情况未知。
    @JvmStatic
    fun doorLockState(json: JSONObject): Boolean? {
      val vehicleInfo = json.optJSONObject("vehicleInfo") ?: JSONObject()
      val states = listOf("leftFrontDoorLock", "rightFrontDoorLock", "leftRearDoorLock", "rightRearDoorLock")
        .mapNotNull { asInt(vehicleInfo.opt(it)) }
      // A single locked door (1) wins even when the others read 2. A mix such as [2, 3], or no
      // readable fields at all, yields null.
      if (states.any { it == 1 }) return true
      if (states.isNotEmpty() && states.all { it == 2 }) return false
      return null
    }

    @JvmStatic
    fun asInt(value: Any?): Int? = when (value) {
      is Number -> value.toInt()
      is String -> value.trim().toIntOrNull()
      else -> null
    }

    // 把接口返回体压缩成一行日志摘要。
    @JvmStatic
    fun summarizeReport(body: String): String {
      val json = try {
        JSONObject(body)
      } catch (e: Exception) {
        // A body that is not JSON is reported only by its length, so its content never reaches the
        // log.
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
      var error = report?.optString("error") ?: ""
      if (error.isBlank()) {
        // This falls back to top-level "stderr", whereas summarizeResult falls back to "error".
        error = json.optString("stderr") ?: ""
      }
      // Only the first line is kept, capped at 120 characters.
      val errorLine = (error.lineSequence().firstOrNull() ?: "").take(120)
      // When an error line exists, the detail fields and body length are left out.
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
        error = json.optString("error") ?: ""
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
      // Keys are tried in list order, so "powerGear" is preferred over "Dydw".
      for (key in keys) {
        val value = asInt(json.opt(key))
        if (value != null) return value
      }
      return null
    }

    @JvmStatic
    fun drivingReason(json: JSONObject): String? {
      val speed = readSpeed(json)
      // The check is strictly above 0.5 km/h, so exactly 0.5 is treated as stationary.
      if (speed != null && speed > 0.5) {
        val speedText = String.format(Locale.US, "%.1f", speed)
        return "当前车速 ${speedText}km/h，车辆正在行驶"
      }
      val gear = firstInt(json, GEAR_KEYS)
      // Only gear value 4 produces the D-gear reason.
      if (gear == null || gear != 4) {
        return null
      }
      return "当前处于 D 档，车辆可能正在行驶"
    }

    @JvmStatic
    fun offlineReason(json: JSONObject): String? {
      // Only the first key holding a non-blank value is examined. If it reads as online, the
      // second key is never consulted.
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
      val gear = firstInt(json, GEAR_KEYS)
      // Any gear value above 0 other than 1 counts as active on its own. A gear of 0, 1 or none
      // falls through to drivingReason, which can still report motion from speed.
      val reason = if (gear != null && gear > 0 && gear != 1) "当前未熄火 (档位档值=$gear)" else drivingReason(json)
      return reason != null
    }

    @JvmStatic
    fun readSpeed(json: JSONObject): Double? {
      for (key in SPEED_KEYS) {
        // The first key with a parseable value wins. An unparseable string such as "abc" skips to
        // the next key instead of ending the search.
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
      // Negative durations clamp to 0. For 3725000 ms this gives 3725 s, which renders as 1小时2分,
      // so leftover seconds are dropped above one hour. For 125000 ms it gives 2分5秒.
      val seconds = (durationMs.coerceAtLeast(0L) / 1000L).coerceAtLeast(0L)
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
      // The lock state is updated before the result is notified and the command finished. Commands
      // other than unlock and lock skip straight to notify, record and finish.
      if (command == "unlock") {
        service.updateLockedState(false)
        service.localCommandHandled = true
        service.logEvent("本地解锁成功，等待离车锁车")
        service.startDepartureWatch()
      } else if (command == "lock") {
        service.updateLockedState(true)
        service.localCommandHandled = true
        service.stopDepartureWatch()
        // The grace window runs 15 s from now, for example now + 15000 ms.
        service.lockGraceUntil = System.currentTimeMillis() + 15000L
        service.runTask(KeeperAction(0, service))
      }
      service.notifyCommandResult(command, "蓝牙本地" + commandLabel(command) + "已执行成功", true)
      service.recordCommandOutcome(command, true)
      // This runs last, after the outcome has been notified and recorded.
      service.finishCommand(command)
    }

    // 扫描结果统一切回主线程处理。
    @JvmStatic
    fun dispatchScanResult(service: BleKeeperService, result: ScanResult) {
      // Results already on the main looper run inline. Others are posted, so handleScanResult
      // always runs on the main thread.
      if (Looper.myLooper() == Looper.getMainLooper()) {
        service.handleScanResult(result)
      } else {
        service.mainHandler.post(ScanResultTask(service, result, 2))
      }
    }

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
      // A null handle is never treated as stale.
      if (gatt == null) {
        return false
      }
      val current = service.gatt
      // This compares identity, so a different object for the same device counts as stale. With no
      // current handle, a callback is accepted only while connecting or reconnecting.
      return (current != null && current !== gatt) ||
        (current == null && !service.connecting && !service.reconnecting)
    }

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
      // These values match the BluetoothProfile STATE_* constants. Any other value is printed as a
      // raw number.
      0 -> "DISCONNECTED"
      1 -> "CONNECTING"
      2 -> "CONNECTED"
      3 -> "DISCONNECTING"
      else -> state.toString()
    }

    @JvmStatic
    fun isConnectable(result: ScanResult): Boolean? =
      if (Build.VERSION.SDK_INT >= 26) result.isConnectable else null

    // 2xx 且返回体没有明确的 ok/completed=false 时视为成功。
    @JvmStatic
    fun isSuccessResponse(code: Int, body: String): Boolean {
      // A non-2xx code always fails. A 2xx body that is not JSON (for example an empty 204 body)
      // counts as success, since only an explicit flag can veto it.
      if (code !in 200 until 300) {
        return false
      }
      val json = try {
        JSONObject(body)
      } catch (e: Exception) {
        return true
      }
      // "ok" takes precedence, so "completed" is read only when "ok" is absent. A flag that is not
      // a boolean or "true"/"false" reads as false.
      val key = when {
        json.has("ok") -> "ok"
        json.has("completed") -> "completed"
        else -> return true
      }
      return json.optBoolean(key, false)
    }

    @JvmStatic
    fun rssiLabel(rssi: Int): String = toRssiOrNull(rssi)?.let { "${it}dBm" } ?: "未知"
  }
}
