package unnamed

import com.fenvevia.ocean.BleKeeperService

/** Declared by the keeper but never used. */
class KeeperCallback(service: BleKeeperService)
