package unnamed

/** One buffered log line and the day file it belongs to. */
data class LogEntry(val day: String, val line: String)
