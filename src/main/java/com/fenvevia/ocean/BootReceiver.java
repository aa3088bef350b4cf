package com.fenvevia.ocean;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import unnamed.AccountSettings;
import unnamed.FeatureGate;
import unnamed.KotlinChecks;
import unnamed.ServiceController;
import unnamed.StringUtils;

/**
 * Restarts the keeper service after boot, or when Bluetooth turns back on, if the saved setup is
 * complete.
 */
public final class BootReceiver extends BroadcastReceiver {
    /**
     * Starts only if all of these hold: background is enabled (true when unset), the device
     * address and PIN are non-blank, the backend is configured, and the feature flag is on.
     * Otherwise it silently does nothing.
     */
    public static void restartKeeper(Context context, boolean bluetoothRecovered) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("byd_ble_keeper", 0);
        boolean z = sharedPreferences.getBoolean("background_enabled", true);
        String deviceAddress = sharedPreferences.getString("device_address", null);
        boolean hasDeviceAddress = deviceAddress != null && !StringUtils.isBlank(deviceAddress);
        boolean isDirectAccountConfigured;
        // When the mode is unset it counts as remote-api, which needs a non-blank server URL. Only
        // direct-account reads the account config's "configured" flag instead.
        if (KotlinChecks.areEqual(sharedPreferences.getString("connection_mode", "remote-api"), "direct-account")) {
            isDirectAccountConfigured = new AccountSettings(context).getConfig().optBoolean("configured", false);
        } else {
            String serverUrl = sharedPreferences.getString("server_url", null);
            isDirectAccountConfigured = serverUrl != null && !StringUtils.isBlank(serverUrl);
        }
        String pin = sharedPreferences.getString("pin", null);
        boolean hasPin = pin != null && !StringUtils.isBlank(pin);
        if (z && hasDeviceAddress && isDirectAccountConfigured && hasPin) {
            // Checked only after the preference checks pass.
            if (!new FeatureGate(context).isEnabled("ble_keeper")) {
                return;
            }
            try {
                // A Bluetooth recovery sends a dedicated action with a reason extra instead of the
                // plain start.
                if (bluetoothRecovered) {
                    Intent intent = new Intent(context, BleKeeperService.class);
                    intent.setAction("com.fenvevia.ocean.BLE_KEEPER_BLUETOOTH_RECOVERED");
                    intent.putExtra("reason", "蓝牙已恢复");
                    ServiceController.startKeeperService(context, intent);
                } else {
                    BleKeeperService.Companion.start(context);
                }
            } catch (Exception exc) {
                exc.getMessage();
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
            if (KotlinChecks.areEqual(action, "android.bluetooth.adapter.action.STATE_CHANGED")) {
                // 12 is BluetoothAdapter.STATE_ON
                if (intent.getIntExtra("android.bluetooth.adapter.extra.STATE", Integer.MIN_VALUE) == 12) {
                    restartKeeper(context, true);
                }
            } else if (KotlinChecks.areEqual(action, "android.intent.action.BOOT_COMPLETED") || KotlinChecks.areEqual(action, "android.intent.action.QUICKBOOT_POWERON") || KotlinChecks.areEqual(action, "com.htc.intent.action.QUICKBOOT_POWERON")) {
                restartKeeper(context, false);
            }
        }
    }
}
