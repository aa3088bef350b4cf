/*
 * Restarts the BLE keeper service after the device boots or after the Bluetooth adapter turns on,
 * but only when the keeper is fully set up. onReceive narrows broadcasts to those two cases.
 * restartKeeper then checks the stored preferences and a feature gate before starting the service,
 * and it uses a dedicated recovery action when Bluetooth came back.
 */
package com.fenvevia.ocean;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import unnamed.AccountSettings;
import unnamed.FeatureGate;
import unnamed.ServiceController;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class BootReceiver extends BroadcastReceiver {
    /**
     * The keeper starts only if background mode is on, the device address and PIN are both
     * non-blank, and the active connection mode has a backend. Blank counts as missing, so a PIN
     * of just spaces blocks the start.
     */
    public static void restartKeeper(Context context, boolean bluetoothRecovered) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("byd_ble_keeper", Context.MODE_PRIVATE);
        boolean backgroundEnabled = sharedPreferences.getBoolean("background_enabled", true);
        String deviceAddress = sharedPreferences.getString("device_address", null);
        boolean hasDeviceAddress = deviceAddress != null && !StringsKt.isBlank(deviceAddress);
        boolean backendConfigured;
        // An unset connection_mode defaults to "remote-api", which takes the server URL check.
        // Only "direct-account" reads the "configured" flag from the account config, and that flag
        // defaults to false.
        if (Intrinsics.areEqual(sharedPreferences.getString("connection_mode", "remote-api"), "direct-account")) {
            backendConfigured = new AccountSettings(context).getConfig().optBoolean("configured", false);
        } else {
            String serverUrl = sharedPreferences.getString("server_url", null);
            backendConfigured = serverUrl != null && !StringsKt.isBlank(serverUrl);
        }
        String pin = sharedPreferences.getString("pin", null);
        boolean hasPin = pin != null && !StringsKt.isBlank(pin);
        if (backgroundEnabled && hasDeviceAddress && backendConfigured && hasPin) {
            if (!new FeatureGate(context).isEnabled("ble_keeper")) {
                return;
            }
            // Any exception from starting the service is caught, so the broadcast always completes
            // and the caller never sees a failure.
            try {
                if (bluetoothRecovered) {
                    Intent intent = new Intent(context, BleKeeperService.class);
                    intent.setAction("com.fenvevia.ocean.BLE_KEEPER_BLUETOOTH_RECOVERED");
                    intent.putExtra("reason", "蓝牙已恢复");
                    ServiceController.startKeeperService(context, intent);
                } else {
                    BleKeeperService.Companion.start(context);
                }
            } catch (Exception ignored) {
            }
        }
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        if (action != null) {
            if (Intrinsics.areEqual(action, "android.bluetooth.adapter.action.STATE_CHANGED")) {
                // A missing state extra yields Integer.MIN_VALUE, which never equals STATE_ON.
                // Only a change to on triggers a restart; off and transitional states are ignored.
                if (intent.getIntExtra("android.bluetooth.adapter.extra.STATE", Integer.MIN_VALUE) == BluetoothAdapter.STATE_ON) {
                    restartKeeper(context, true);
                }
            } else if (Intrinsics.areEqual(action, "android.intent.action.BOOT_COMPLETED") || Intrinsics.areEqual(action, "android.intent.action.QUICKBOOT_POWERON") || Intrinsics.areEqual(action, "com.htc.intent.action.QUICKBOOT_POWERON")) {
                restartKeeper(context, false);
            }
        }
    }
}
