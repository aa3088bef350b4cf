/*
 * Passes phone events to the keeper. Bluetooth switched on restores the connection. Screen-on and
 * unlock each ask for a direct connect with a 15-second window and a reason label.
 */
package unnamed

import android.bluetooth.BluetoothAdapter
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.fenvevia.ocean.BleKeeperService

/** The keeper's Bluetooth-state / screen-on / user-present receiver. */
class KeeperBroadcastReceiver(sel: Int, private val service: BleKeeperService) : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        when (intent?.action) {
            BluetoothAdapter.ACTION_STATE_CHANGED ->
                if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1) == BluetoothAdapter.STATE_ON) {
                    service.restoreBluetoothConnection("手机蓝牙已开启", false)
                }
            // Screen-on and user-present take the same path. They differ only in the reason text.
            Intent.ACTION_SCREEN_ON -> service.tryDirectConnect(15_000L, "亮屏", true)
            Intent.ACTION_USER_PRESENT -> service.tryDirectConnect(15_000L, "手机解锁", true)
        }
    }
}
