/*
 * Answers false for every feature name. The context argument is accepted but not read.
 */
package unnamed

import android.content.Context

/** The licence/trial gate: a feature is enabled only by a licence grant, and nothing in this project issues or stores one. */
@Suppress("UNUSED_PARAMETER")
class FeatureGate(context: Context) {
    fun isEnabled(feature: String): Boolean = false
}
