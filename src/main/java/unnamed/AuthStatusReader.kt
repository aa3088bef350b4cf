/*
 * Turns the feature gate's answer for a scope into null (allowed) or an error object that callers
 * show.
 */
package unnamed

import android.content.Context
import org.json.JSONObject

// Remote-control authorisation, part of the app's licence: null while the licence gate grants the scope.
class AuthStatusReader(private val context: Context) {
    fun read(scope: String): JSONObject? {
        // An exception from the gate counts as not granted, so read never throws from this check.
        val granted = try {
            FeatureGate(context).isEnabled(scope)
        } catch (e: Exception) {
            false
        }
        return if (granted) null else JSONObject().put("error", "远控授权不可用")
    }
}
