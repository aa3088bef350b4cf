/*
 * Checks that neither the keeper service nor the boot receiver does anything while the licence
 * gate is closed. The service stops itself in onCreate and answers a refresh start with
 * START_NOT_STICKY. A boot broadcast starts no service, even with a device address, server URL and
 * PIN stored.
 */
package com.fenvevia.ocean

import android.app.Service
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LicenceGateTest {
    @Test
    fun keeperStopsItselfWhileTheLicenceGateIsClosed() {
        val controller = Robolectric.buildService(BleKeeperService::class.java).create()
        assertTrue(shadowOf(controller.get()).isStoppedBySelf)
        val result = controller.get().onStartCommand(Intent("com.fenvevia.ocean.BLE_KEEPER_REFRESH"), 0, 1)
        assertEquals(Service.START_NOT_STICKY, result)
    }

    @Test
    fun bootReceiverStartsNothingWhileTheGateIsClosed() {
        val app = RuntimeEnvironment.getApplication()
        app.getSharedPreferences("byd_ble_keeper", 0).edit()
            .putString("device_address", "AA:BB:CC:DD:EE:FF").putString("server_url", "http://127.0.0.1:1")
            .putString("pin", "1234").commit()
        // The configuration is complete, so only the gate can account for the missing start.
        BootReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        assertNull(shadowOf(app).nextStartedService)
    }
}
