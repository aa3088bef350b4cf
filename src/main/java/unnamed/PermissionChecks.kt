/*
 * Checks a permission against this process's own pid and uid, returning PERMISSION_GRANTED or
 * PERMISSION_DENIED.
 */
package unnamed

import android.content.Context
import android.os.Process

/** Stand-in for the support permission check: 0 (PERMISSION_GRANTED) when this process holds the permission. */
object PermissionChecks {
    @JvmStatic
    fun checkSelf(context: Context, permission: String): Int =
        context.checkPermission(permission, Process.myPid(), Process.myUid())
}
