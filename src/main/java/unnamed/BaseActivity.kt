package unnamed

import android.app.Activity

/** Base of the app's activities: plain android.app.Activity. */
open class BaseActivity : Activity()
