package com.fenvevia.ocean;

import android.content.SharedPreferences;
import android.graphics.drawable.Icon;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;

import unnamed.ServiceController;

public final class BleMonitoringTileService extends TileService {

    public static final ServiceController Companion = new ServiceController(21, 0);

    /**
     * Does nothing while the tile is unbound and getQsTile() returns null. The flag picks both the
     * tile state and the matching content description, so the two always agree.
     */
    public final void setTileState(boolean z) {
        Tile qsTile = getQsTile();
        if (qsTile != null) {
            qsTile.setState(z ? 2 : 1);
            qsTile.setLabel(getString(2131558429));
            qsTile.setContentDescription(getString(z ? 2131558431 : 2131558430));
            qsTile.setIcon(Icon.createWithResource(this, 2131165275));
            qsTile.updateTile();
        }
    }

    @Override
    public final void onStartListening() {
        super.onStartListening();
        // Same preference file, key and default of true as BootReceiver. An unset preference
        // therefore shows the tile as enabled.
        SharedPreferences sharedPreferences = getSharedPreferences("byd_ble_keeper", 0);
        setTileState(sharedPreferences.getBoolean("background_enabled", true));
    }

    @Override
    public final void onClick() {
        super.onClick();
        SharedPreferences sharedPreferences = getSharedPreferences("byd_ble_keeper", 0);
        boolean z = !sharedPreferences.getBoolean("background_enabled", true);
        // apply() updates the in-memory value at once, so a later onStartListening reads the new
        // value even before the disk write finishes.
        sharedPreferences.edit().putBoolean("background_enabled", z).apply();
        if (z) {
            BleKeeperService.Companion.start(this);
        } else {
            BleKeeperService.Companion.stop(this);
        }
        setTileState(z);
    }
}
