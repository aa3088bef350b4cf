package unnamed

/** An RSSI trend verdict: the robust RSSI and what was detected. */
data class RssiSample(val rssi: Int, val description: String)
