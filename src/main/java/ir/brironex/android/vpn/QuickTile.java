/*
 * A Quick Settings tile that mirrors the VPN service's shared phase. It shows active while ready
 * or connected. Clicking sends STOP while a connection is active or in progress, and otherwise
 * opens the main activity. refresh asks the system to rebind the tile so onStartListening re-reads
 * the phase.
 */
package ir.brironex.android.vpn;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;

import ir.brironex.android.ui.MainActivity;

public final class QuickTile extends TileService {
    public static void refresh(Context c) { requestListeningState(c, new ComponentName(c, QuickTile.class)); }
    @Override public void onStartListening() { Tile t = getQsTile(); if (t != null) { t.setState("connected".equals(BrironexVpnService.phase)||"ready".equals(BrironexVpnService.phase)?Tile.STATE_ACTIVE:Tile.STATE_INACTIVE); t.updateTile(); } }
    /**
     * From API 34 the tile must collapse the panel through a PendingIntent, not a plain Intent.
     */
    @Override public void onClick() { if ("connected".equals(BrironexVpnService.phase)||"ready".equals(BrironexVpnService.phase)||"connecting".equals(BrironexVpnService.phase)) { startService(new Intent(this,BrironexVpnService.class).setAction(BrironexVpnService.STOP)); onStartListening(); } else { Intent i=new Intent(this,MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); if(Build.VERSION.SDK_INT>=34){startActivityAndCollapse(PendingIntent.getActivity(this,8,i,PendingIntent.FLAG_IMMUTABLE));}else startActivityAndCollapse(i);} }
}
