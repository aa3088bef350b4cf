/*
 * Fetches the vehicle status from the account cloud. Every outcome, including missing config,
 * non-2xx codes and exceptions, comes back as a JSONObject with ok=false and an error, so callers
 * never need a try.
 */
package unnamed

import android.content.Context
import org.json.JSONObject

// The account cloud's vehicle status (GET {account base}/account/status): {ok, error, vehicleInfo}.
class DirectStatusClient(private val context: Context) {
    fun queryStatus(): JSONObject {
        return try {
            val config = AccountSettings(context).getConfig()
            // Returns early without a network call when the URL or token is missing.
            if (!config.optBoolean("configured", false)) {
                return JSONObject().put("ok", false).put("error", "直连账号未保存")
            }
            val (code, body) = RemoteCommands.call("GET", config.optString("baseUrl") + "/account/status", "", config.optString("token"), null)
            // A 2xx body is returned as parsed. If the body is not JSON, the parse error is caught
            // below and returned as the error.
            if (code in 200..299) JSONObject(body) else JSONObject().put("ok", false).put("error", "HTTP $code")
        } catch (e: Exception) {
            JSONObject().put("ok", false).put("error", e.message ?: e.toString())
        }
    }
}
