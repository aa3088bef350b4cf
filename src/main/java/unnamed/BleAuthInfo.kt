package unnamed

/** Key material for the local BLE session, taken from WatchBlueToothKeyStatInfo. */
class BleAuthInfo(val authBluetoothProtocol: String?, val authBluetoothProtocolState: String?, val dk: String?, val empowerBluetoothKeyNo: String?)
