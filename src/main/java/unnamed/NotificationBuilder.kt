/*
 * Collects a title, text, priority, icon and flags, then builds a platform Notification; the
 * channel id applies only from API 26.
 */
package unnamed

import android.app.Notification
import android.content.Context
import android.os.Build

/** Small stand-in for the support notification builder: builds a platform Notification on the given channel. */
class NotificationBuilder(private val context: Context, private val channelId: String) {
    /**
     * Supplies only the small icon and the flags to build(); its other fields are not copied.
     */
    @JvmField val notification = Notification()
    var contentTitle: CharSequence? = null
    var contentText: CharSequence? = null
    var priority = Notification.PRIORITY_DEFAULT

    fun setFlag(flag: Int, on: Boolean = true) {
        // on sets the flag's bits and false clears them; all other bits are kept.
        notification.flags = if (on) notification.flags or flag else notification.flags and flag.inv()
    }

    fun build(): Notification {
        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) Notification.Builder(context, channelId) else Notification.Builder(context)
        val built = builder.setSmallIcon(notification.icon)
            .setContentTitle(contentTitle)
            .setContentText(contentText)
            .setPriority(priority)
            .build()
        // The builder's own flags are kept and the collected flags are ORed in.
        built.flags = built.flags or notification.flags
        return built
    }

    companion object {
        /**
         * Cuts text to its first 5120 chars, so 6000 chars become 5120; shorter text and null pass
         * through unchanged.
         */
        @JvmStatic
        fun limitCharSequenceLength(text: CharSequence?): CharSequence? =
            if (text != null && text.length > 5 * 1024) text.subSequence(0, 5 * 1024) else text
    }
}
