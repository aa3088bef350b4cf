package unnamed

/** Declared by the keeper but never used. */
class BleScanHelper
