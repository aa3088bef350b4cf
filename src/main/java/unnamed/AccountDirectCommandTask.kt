/*
 * Runnable that hands one keeper command to RemoteCommands.send. It passes the source, the channel
 * label "账号直连" and the reason, plus a lambda that makes the account-cloud request with the stored
 * pin.
 */
package unnamed

import com.fenvevia.ocean.BleKeeperService

// A background command sent through the account cloud (POST {account base}/account/command).
class AccountDirectCommandTask(
    private val service: BleKeeperService,
    private val command: String,
    private val source: Int,
    private val pin: String,
    private val reason: String,
) : Runnable {
    override fun run() =
        RemoteCommands.send(service, command, source, "账号直连", reason) { RemoteCommands.accountCommand(service, command, pin) }
}
