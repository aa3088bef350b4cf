/*
 * Quick Settings tile that shows and toggles the keeper's background mode, a boolean stored under
 * "background_enabled" in the keeper's private preferences with a default of true. Each time the
 * tile becomes visible it redraws from that flag. A click flips the flag, saves it, starts or
 * stops BleKeeperService to match, then redraws.
 */
package com.fenvevia.ocean;

import android.content.SharedPreferences;
import android.graphics.drawable.Icon;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;

public final class BleMonitoringTileService extends TileService {

    /**
     * Label, description and icon are redrawn together. getQsTile() can be null when the tile is
     * not bound, and then nothing happens.
     */
    public final void setTileState(boolean enabled) {
        Tile qsTile = getQsTile();
        if (qsTile != null) {
            qsTile.setState(enabled ? Tile.STATE_ACTIVE : Tile.STATE_INACTIVE);
            qsTile.setLabel(getString(R.string.tile_label));
            qsTile.setContentDescription(getString(enabled ? R.string.tile_on_desc : R.string.tile_off_desc));
            qsTile.setIcon(Icon.createWithResource(this, R.drawable.ic_tile));
            qsTile.updateTile();
        }
    }

    @Override
    public final void onStartListening() {
        super.onStartListening();
        SharedPreferences sharedPreferences = getSharedPreferences("byd_ble_keeper", MODE_PRIVATE);
        setTileState(sharedPreferences.getBoolean("background_enabled", true));
    }

    @Override
    public final void onClick() {
        super.onClick();
        SharedPreferences sharedPreferences = getSharedPreferences("byd_ble_keeper", MODE_PRIVATE);
        // This read uses the same default of true as onStartListening, so the first click matches
        // what the tile showed: with the flag unset the tile shows active, and a click turns it
        // off.
        boolean enabled = !sharedPreferences.getBoolean("background_enabled", true);
        sharedPreferences.edit().putBoolean("background_enabled", enabled).apply();
        if (enabled) {
            BleKeeperService.Companion.start(this);
        } else {
            BleKeeperService.Companion.stop(this);
        }
        setTileState(enabled);
    }
}
