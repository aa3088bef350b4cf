/*
 * Calls sendCommand with the command code, the result callback and the keep-open flag, on whatever
 * thread executes this task.
 */
package unnamed

/** Sends one command on an open local BLE session; posted on session.handler. */
class SessionCommandTask(private val session: BleAuthSession, private val cb: LockCallback, private val keepOpen: Boolean, private val code: Int) : Runnable {
    override fun run() = session.sendCommand(code, cb, keepOpen)
}
