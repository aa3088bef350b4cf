package unnamed

import com.fenvevia.ocean.BleKeeperService

/** Scan callback of the preheat target scan (the one-argument BleScanCallback). */
class TargetScanCallback(service: BleKeeperService) : BleScanCallback(service)
