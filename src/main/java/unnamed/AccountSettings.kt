/*
 * Reads the account-cloud settings into a JSONObject: configured, baseUrl and token. Missing
 * values become empty strings.
 */
package unnamed

import android.content.Context
import org.json.JSONObject

// The saved account-cloud config: prefs "byd_direct_account" with base_url and token.
class AccountSettings(private val context: Context) {
    /**
     * configured is true only when both values are non-blank after trimming. A saved token with an
     * empty URL still gives false.
     */
    fun getConfig(): JSONObject {
        val prefs = context.getSharedPreferences("byd_direct_account", Context.MODE_PRIVATE)
        // Trailing slashes are removed, so callers can append "/account/..." without doubling the
        // slash.
        val baseUrl = prefs.getString("base_url", null)?.trim()?.trimEnd('/').orEmpty()
        val token = prefs.getString("token", null)?.trim().orEmpty()
        return JSONObject()
            .put("configured", baseUrl.isNotBlank() && token.isNotBlank())
            .put("baseUrl", baseUrl)
            .put("token", token)
    }

}
