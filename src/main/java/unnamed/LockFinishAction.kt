/*
 * Reports success to the lock power-off callback at most once: the first finish() that flips the
 * shared flag wins, and later calls do nothing.
 */
package unnamed

import java.util.concurrent.atomic.AtomicBoolean

/** Completes the lock power-off flow's callback exactly once. */
@Suppress("UNUSED_PARAMETER")
class LockFinishAction(private val holder: AtomicBoolean, sel: Int, private val callback: LockCallback) {
    fun finish() {
        if (holder.compareAndSet(false, true)) callback.onResult(true, "锁车下电流程结束")
    }
}
