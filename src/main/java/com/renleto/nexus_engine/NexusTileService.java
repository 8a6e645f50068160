/*
 * Mirrors the shared connected flag on the quick settings tile and turns a tap into a start
 * request to the VPN service. The action asks the service to disconnect while the flag is set and
 * to connect otherwise.
 */
package com.renleto.nexus_engine;

import android.content.Intent;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;

import unnamed.QuickConnectDelegate;

/** The quick settings tile: shows the connected flag; a click connects or disconnects. */
public final class NexusTileService extends TileService {
    @Override
    public void onStartListening() {
        Tile tile = getQsTile();
        // getQsTile can be null when no tile is bound, and then there is nothing to show.
        if (tile == null) return;
        tile.setState(QuickConnectDelegate.connected.get() ? Tile.STATE_ACTIVE : Tile.STATE_INACTIVE);
        tile.updateTile();
    }

    @Override
    public void onClick() {
        Intent intent = new Intent(this, NexusVpnService.class);
        intent.setAction(QuickConnectDelegate.connected.get()
                ? "com.renleto.nexus_engine.QUICK_DISCONNECT" : "com.renleto.nexus_engine.QUICK_CONNECT");
        startForegroundService(intent);
    }
}
