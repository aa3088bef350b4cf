/*
 * Forwards one scan result to handleUnfilteredScanResult when run; sel is ignored.
 */
package unnamed

import android.bluetooth.le.ScanResult
import com.fenvevia.ocean.BleKeeperService

/** Hands a scan result to the keeper on the main thread. */
class ScanResultTask(private val service: BleKeeperService, private val result: ScanResult, sel: Int) : Runnable {
    override fun run() = service.handleUnfilteredScanResult(result)
}
