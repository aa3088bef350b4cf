package com.fenvevia.ocean.btkey.model

/** Stored BLE key material (JSON in byd_control_prefs/ble_info), read with Gson. */
class WatchBlueToothKeyStatInfo(
    val authBluetoothProtocol: String? = null,
    val authBluetoothProtocolState: String? = null,
    val dk: String? = null,
    val empowerBluetoothKeyNo: String? = null,
)
