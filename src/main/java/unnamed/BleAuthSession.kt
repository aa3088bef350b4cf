/*
 * Runs one local BLE key session on a private HandlerThread. start posts the connect. GATT
 * callbacks are re-posted to that thread, and they go through service discovery, CCCD
 * subscription, the AUTH frame, and then a COMMAND frame unless authOnly is set. afterCommand
 * either ends the session or holds it open for holdMs, optionally reading RSSI every second. Only
 * one request waits at a time: pending holds its callback, and an answer must carry the request
 * type with 0x80 set. Each stage is armed with a 10-second stepTimeout. end closes once and then
 * reports to the listener and onEnd.
 */
package unnamed

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import com.fenvevia.ocean.BleKeeperService

/** Local BLE key session on its own thread (GATT, CCCD, auth, command, RSSI ranging); frame [type][code:2][payload], answer [type|0x80][code:2][status 0=ok][text]. */
@Suppress("DEPRECATION")
class BleAuthSession(private val context: Context, private val listener: SessionListener) {
    /**
     * The thread starts at construction and only close quits it. A closed instance cannot run
     * another session, because later posts go to a stopped looper.
     */
    private val thread = HandlerThread("BleAuthSession").apply { start() }
    val handler = Handler(thread.looper)
    /**
     * Volatile, because close and sendCommand can run on a caller's thread while callbacks read
     * these fields on the session thread.
     */
    @Volatile private var gatt: BluetoothGatt? = null
    @Volatile private var ended = false
    private var writeChar: BluetoothGattCharacteristic? = null
    private var auth: BleAuthInfo? = null
    private var code = 0
    private var authOnly = false
    private var ranging = false
    private var holdMs = 0L
    private var onStart: (() -> Unit)? = null
    private var onResult: ((Int) -> Unit)? = null
    private var onTimeout: (() -> Unit)? = null
    private var onEnd: LockCallback? = null
    private var authenticated = false
    private var stage = ""
    private var pendingType = 0
    private var pending: ((Boolean, String) -> Unit)? = null
    /**
     * If a request is waiting, only that request fails. Otherwise the whole session ends, with the
     * stage name in the message.
     */
    private val stepTimeout = Runnable {
        val cb = pending
        pending = null
        if (cb != null) cb(false, "车辆无应答（超时）") else end(false, "超时：$stage")
    }
    /**
     * Re-posts itself every RSSI_INTERVAL_MS. It stops only when close clears the handler's queue.
     */
    private val rssiTick: Runnable = Runnable {
        gatt?.readRemoteRssi()
        handler.postDelayed(rssiTick, RSSI_INTERVAL_MS)
    }
    /**
     * When the hold time runs out, onTimeout runs first, and the session then ends as a success.
     */
    private val holdEnd = Runnable {
        onTimeout?.invoke()
        end(true, "保持时间已到")
    }

    fun start(
        address: String, adapter: BluetoothAdapter, auth: BleAuthInfo?, code: Int, authOnly: Boolean = false, ranging: Boolean = false,
        onStart: (() -> Unit)? = null, onResult: ((Int) -> Unit)? = null, holdMs: Long = 0L,
        onTimeout: (() -> Unit)? = null, onEnd: LockCallback? = null,
    ) {
        this.auth = auth; this.code = code; this.authOnly = authOnly; this.ranging = ranging; this.holdMs = holdMs
        this.onStart = onStart; this.onResult = onResult; this.onTimeout = onTimeout; this.onEnd = onEnd
        handler.post {
            // Missing key material ends the session before any connect. This also makes the auth!!
            // in onLinkReady safe to reach.
            if (auth == null || auth.dk.isNullOrBlank()) return@post end(false, "本地钥匙材料缺失")
            listener.onEvent("连接车辆 $address")
            // Armed before connecting, so a connect that never reports back ends as "超时：连接" after
            // 10 seconds.
            arm("连接")
            gatt = try {
                adapter.getRemoteDevice(address).connectGatt(context, false, callback, BluetoothDevice.TRANSPORT_LE)
            } catch (e: Exception) {
                null
            }
            if (gatt == null) end(false, "GATT 连接失败")
        }
    }

    fun sendCommand(code: Int, cb: LockCallback, keepOpen: Boolean) {
        // A request is refused at once if the session is over, not yet authenticated, or already
        // waiting for an answer. The callback then gets "会话未就绪".
        if (ended || !authenticated || pending != null) return cb.onResult(false, "会话未就绪")
        send(COMMAND, code, ByteArray(0)) { ok, msg ->
            cb.onResult(ok, msg)
            // With keepOpen false, the command's own result becomes the session result.
            if (!keepOpen) end(ok, msg)
        }
    }

    // A command still waiting for its answer fails with the reason, so its caller can fall back and finish.
    fun close(reason: String = "会话已关闭") {
        // Setting ended first makes callbacks that are already posted do nothing. The queue clear
        // also drops stepTimeout, holdEnd and rssiTick.
        ended = true
        val waiting = pending
        pending = null
        handler.removeCallbacksAndMessages(null)
        gatt?.let { runCatching { it.disconnect(); it.close() } }
        gatt = null
        // The quit is posted after the queue was cleared, so it is the last task the thread runs.
        handler.post { thread.quitSafely() }
        // The waiting callback runs on the calling thread, after pending was cleared, so it cannot
        // be failed twice.
        waiting?.invoke(false, reason)
    }

    private fun end(ok: Boolean, message: String) {
        // Runs at most once. close comes before the reports, so a listener that reacts cannot
        // receive more events from this session.
        if (ended) return
        close(message)
        listener.onEvent(message)
        onEnd?.onResult(ok, message)
    }

    private fun arm(step: String) {
        // The stage text names the step in the timeout message, for example "超时：发现服务".
        stage = step
        handler.removeCallbacks(stepTimeout)
        handler.postDelayed(stepTimeout, STEP_TIMEOUT_MS)
    }

    private fun onLinkReady() {
        // The AUTH payload is protocol|state|key number|dk as UTF-8 text, sent with the same code
        // as the command.
        send(AUTH, code, with(auth!!) { "$authBluetoothProtocol|$authBluetoothProtocolState|$empowerBluetoothKeyNo|$dk" }.toByteArray()) { ok, msg ->
            if (!ok) return@send end(false, "认证失败：$msg")
            authenticated = true
            listener.onEvent("认证成功")
            onStart?.invoke()
            // authOnly skips the COMMAND frame and goes straight to the hold or the end logic,
            // with an empty message.
            if (authOnly) afterCommand(true, "") else send(COMMAND, code, ByteArray(0), ::afterCommand)
        }
    }

    private fun afterCommand(ok: Boolean, message: String) {
        when {
            !ok -> end(false, "指令 $code 失败：$message")
            holdMs <= 0L -> end(true, "指令 $code 已执行")
            else -> {
                // During a hold, the step timeout is cancelled, so only holdEnd or a disconnect
                // ends the session. Ranging starts its first RSSI read right away.
                handler.removeCallbacks(stepTimeout)
                handler.postDelayed(holdEnd, holdMs)
                if (ranging) handler.post(rssiTick)
            }
        }
    }

    private fun send(type: Int, code: Int, payload: ByteArray, cb: (Boolean, String) -> Unit) {
        val g = gatt
        val ch = writeChar
        // With no link there is no pending state. The callback fails on the spot, and no timeout
        // is armed.
        if (g == null || ch == null) return cb(false, "链路未建立")
        pendingType = type
        pending = cb
        arm("等待应答 $type/$code")
        val bytes = frame(type, code, payload)
        // From API 33 the write returns a status code. The older boolean is mapped to 0 or -1, so
        // one check covers both.
        val status = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            g.writeCharacteristic(ch, bytes, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT)
        } else {
            ch.value = bytes
            if (g.writeCharacteristic(ch)) 0 else -1
        }
        // A failed write resolves this request only if it is still the pending one, through the
        // same path as an answer.
        if (status != 0 && pending === cb) answer(null, "写入失败 $status")
    }

    private fun answer(frame: Answer?, error: String) {
        val cb = pending ?: return
        // An answer must match the waiting type, for example AUTH 0x01 needs 0x81. A mismatched
        // frame is ignored, and the request keeps waiting until the timeout.
        if (frame != null && frame.type != (pendingType or ANSWER)) return
        handler.removeCallbacks(stepTimeout)
        pending = null
        // Success needs a frame with status 0. The frame's text, or else the local error, becomes
        // the message.
        cb(frame != null && frame.status == 0, frame?.message ?: error)
    }

    private fun onServices(g: BluetoothGatt) {
        // Services are tried in the order vehicle, primary, secondary. The first one found is
        // used.
        val service = g.getService(BleKeeperService.VEHICLE_SERVICE_UUID) ?: g.getService(BleKeeperService.PRIMARY_SERVICE_UUID)
            ?: g.getService(BleKeeperService.SECONDARY_SERVICE_UUID) ?: return end(false, "未找到车辆服务")
        // The first notify or indicate characteristic and the first writable characteristic are
        // chosen. These can be the same characteristic.
        val notify = service.characteristics.firstOrNull { it.properties and (PROP_NOTIFY or PROP_INDICATE) != 0 }
        writeChar = service.characteristics.firstOrNull { it.properties and (PROP_WRITE or PROP_WRITE_NR) != 0 }
        if (notify == null || writeChar == null) return end(false, "车辆服务缺少特征")
        if (!g.setCharacteristicNotification(notify, true)) return end(false, "订阅通知失败")
        // Without a CCCD, nothing is written and no descriptor callback comes, so auth starts at
        // once.
        val cccd = notify.getDescriptor(BleKeeperService.CCCD_UUID) ?: return onLinkReady()
        // Notification is preferred when the characteristic offers both notify and indicate.
        val value = if (notify.properties and PROP_NOTIFY != 0) BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
            else BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
        arm("订阅通知")
        val ok = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) g.writeDescriptor(cccd, value) == 0 else { cccd.value = value; g.writeDescriptor(cccd) }
        if (!ok) end(false, "写 CCCD 失败")
    }

    private val callback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
            handler.post {
                if (ended) return@post
                // A connected state with a non-zero status takes neither branch, and it is left to
                // the armed connect timeout.
                if (newState == BluetoothProfile.STATE_CONNECTED && status == 0) {
                    arm("发现服务")
                    if (!g.discoverServices()) end(false, "发现服务失败")
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    // A disconnect counts as success only during an authenticated hold with no
                    // request waiting, for example when the link drops while ranging.
                    end(authenticated && holdMs > 0L && pending == null, "链路断开 status=$status")
                }
            }
        }

        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) {
            handler.post { if (!ended) if (status == 0) onServices(g) else end(false, "发现服务失败 status=$status") }
        }

        override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) {
            // Only the first descriptor write before auth starts authentication. Later writes do
            // not send AUTH again.
            handler.post { if (!ended && !authenticated) if (status == 0) onLinkReady() else end(false, "订阅通知失败 status=$status") }
        }

        override fun onCharacteristicChanged(g: BluetoothGatt, ch: BluetoothGattCharacteristic, value: ByteArray) {
            // The bytes are copied before the hop to the session thread, so later changes to the
            // passed array cannot affect parsing.
            val copy = value.copyOf()
            handler.post { if (!ended) parse(copy)?.let { answer(it, "") } }
        }

        override fun onCharacteristicChanged(g: BluetoothGatt, ch: BluetoothGattCharacteristic) {
            // The pre-API-33 overload reads the characteristic's stored value. A null value is
            // ignored.
            onCharacteristicChanged(g, ch, ch.value ?: return)
        }

        override fun onReadRemoteRssi(g: BluetoothGatt, rssi: Int, status: Int) {
            // Failed RSSI reads are dropped. Successful readings go to onResult for as long as the
            // session is open.
            handler.post { if (!ended && status == 0) onResult?.invoke(rssi) }
        }
    }

    class Answer(val type: Int, val code: Int, val status: Int, val message: String)

    companion object {
        const val AUTH = 0x01
        const val COMMAND = 0x02
        const val ANSWER = 0x80
        const val STEP_TIMEOUT_MS = 10_000L
        const val RSSI_INTERVAL_MS = 1_000L
        private const val PROP_NOTIFY = BluetoothGattCharacteristic.PROPERTY_NOTIFY
        private const val PROP_INDICATE = BluetoothGattCharacteristic.PROPERTY_INDICATE
        private const val PROP_WRITE = BluetoothGattCharacteristic.PROPERTY_WRITE
        private const val PROP_WRITE_NR = BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE

        @JvmStatic
        fun frame(type: Int, code: Int, payload: ByteArray): ByteArray =
            byteArrayOf(type.toByte(), (code shr 8).toByte(), code.toByte()) + payload

        @JvmStatic
        fun parse(bytes: ByteArray): Answer? = if (bytes.size < 4) null else Answer(
            bytes[0].toInt() and 0xff, ((bytes[1].toInt() and 0xff) shl 8) or (bytes[2].toInt() and 0xff),
            bytes[3].toInt() and 0xff, String(bytes, 4, bytes.size - 4, Charsets.UTF_8),
        )
    }
}
