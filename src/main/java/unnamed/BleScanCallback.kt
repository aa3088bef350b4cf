/*
 * Handles the keeper's BLE scan results for three scan kinds, chosen by sel. Short scans look for
 * the saved key address and stop on the first hit. Unfiltered scans pass every result to the
 * service's dispatcher. Preheat scans gather the strongest RSSI, connectability and name of one
 * target. Scan failures are logged and stop the matching scan.
 */
package unnamed

import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import com.fenvevia.ocean.BleKeeperService

/** Keeper scan callback: sel 0 short filtered scan, 1 unfiltered scan, 2 (one-argument form) preheat target scan. */
open class BleScanCallback(private val service: BleKeeperService, private val sel: Int) : ScanCallback() {
    constructor(service: BleKeeperService) : this(service, 2)

    override fun onScanResult(callbackType: Int, result: ScanResult) {
        val address = result.device?.address.orEmpty()
        when (sel) {
            0 -> {
                // Results that arrive after the short scan ended are ignored, so the counters
                // cover only the active scan.
                if (!service.shortScanActive) return
                // Every result is counted, not only matches, so the service can tell "nothing
                // seen" apart from "key not seen".
                service.callbackScanResults++
                service.candidateCount++
                val saved = service.prefs.getString("device_address", null)?.trim().orEmpty()
                // The address match ignores case. A blank saved address never matches.
                if (saved.isNotBlank() && address.equals(saved, ignoreCase = true)) {
                    service.shortScanKeyHit = true
                    service.handleKeyDiscovered(address, result.rssi, "wake-pulse-scan", null, null)
                    // The scan stops after the first hit, so handleKeyDiscovered runs once per
                    // short scan.
                    service.stopShortScan()
                }
            }
            1 -> BleKeeperService.dispatchScanResult(service, result)
            else -> {
                // Only the preheat target's results are counted, and only while preheatScanning is
                // set.
                if (!service.preheatScanning || !address.equals(service.preheatAddress, ignoreCase = true)) return
                service.preheatResultCount++
                val rssi = service.validRssi(result.rssi)
                // Keeps the strongest valid reading seen. Readings that validRssi rejects are
                // skipped.
                if (rssi != null && rssi > service.preheatRssi) service.preheatRssi = rssi
                // Connectability is overwritten only when the result states it. Unknown results
                // keep the earlier value.
                BleKeeperService.isConnectable(result)?.let { service.preheatConnectable = it }
                result.scanRecord?.deviceName?.let { service.lastDeviceName = it }
            }
        }
    }

    override fun onBatchScanResults(results: MutableList<ScanResult>) {
        // Batched results are replayed one at a time with callbackType 0, so the sel handling is
        // the same as for single results.
        for (result in results) onScanResult(0, result)
    }

    override fun onScanFailed(errorCode: Int) {
        service.appendLog("⚠️ BLE 扫描回调失败: $errorCode", true)
        when (sel) {
            0 -> service.stopShortScan()
            1 -> service.stopUnfilteredScan(true)
            else -> service.stopPreheatScan()
        }
    }
}
