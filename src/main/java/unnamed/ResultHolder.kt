package unnamed

import java.util.concurrent.atomic.AtomicBoolean

/** A shared once-only flag: the first compareAndSet(false, true) wins. */
class ResultHolder : AtomicBoolean()
