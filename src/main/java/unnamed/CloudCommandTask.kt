/*
 * Runnable that hands one keeper command to RemoteCommands.send, with channel label "云端". Its
 * request lambda posts the command to the given server URL with the pin.
 */
package unnamed

import com.fenvevia.ocean.BleKeeperService

// A background command sent to the user's remote API server (POST {server_url}/api/command/{command}).
class CloudCommandTask(
    private val service: BleKeeperService,
    private val serverUrl: String,
    private val pin: String,
    private val command: String,
    private val source: Int,
    private val reason: String,
) : Runnable {
    override fun run() =
        RemoteCommands.send(service, command, source, "云端", reason) { RemoteCommands.serverCommand(serverUrl, pin, command) }
}
