/*
 * Click handler that ends its activity. The clicked view is ignored.
 */
package unnamed

import android.app.Activity
import android.view.View

/** Closes the background-settings guide. */
class GuideClickListener(private val activity: Activity) : View.OnClickListener {
    override fun onClick(v: View?) = activity.finish()
}
