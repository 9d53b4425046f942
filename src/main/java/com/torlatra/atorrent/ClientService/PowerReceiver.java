/*
 * Records whether a charger is connected on each power broadcast, then has the service reapply the
 * powerOnly preference and recompute network state.
 */
package com.torlatra.atorrent.ClientService;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.torlatra.atorrent.MainView;

class PowerReceiver extends BroadcastReceiver {
    final TorrentService service;
    PowerReceiver(TorrentService service) {this.service = service;}

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any action other than ACTION_POWER_CONNECTED sets onPower to false.
        service.onPower = intent.getAction().equals(Intent.ACTION_POWER_CONNECTED);

        Log.i("power", "is connected: " + service.onPower);

        // This runs on every broadcast, even when onPower is unchanged.
        service.updatePowerState(MainView.getPrefs(service).getBoolean("powerOnly", false));
        service.updateNetworkState();
    }
}
