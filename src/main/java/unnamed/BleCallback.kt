package unnamed

import com.fenvevia.ocean.BleKeeperService

/** Declared by the keeper but never used. */
class BleCallback(service: BleKeeperService, sel: Int)
