/*
 * Tracks the Wi-Fi connection from two kinds of broadcast. Network state changes set the connected
 * flag directly, while supplicant changes count only when they report a disconnect. Only a change
 * of the flag updates wifiConnected, reapplies the wifiOnly preference and recomputes network
 * state. A network state change that is available and not mid-connection also starts a
 * reachability check.
 */
package com.torlatra.atorrent.ClientService;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.torlatra.atorrent.MainView;

class WifiStateReceiver extends BroadcastReceiver {
    final TorrentService service;
    WifiStateReceiver(TorrentService service) {this.service = service;}

    @Override
    public void onReceive(Context context, Intent intent) {
        boolean connected = false;
        boolean ignore = false;
        String msg;
        if (intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
            NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
            boolean conn = info.isConnected();
            // True only while connecting but not yet connected.
            boolean isconning = !info.isConnected() && info.isConnectedOrConnecting();
            msg = "aval: " + info.isAvailable()
                    +"; conn: "+ conn
                    +"; isconning: "+ isconning
                    + (conn ? ("; name: " + intent.getStringExtra(WifiManager.EXTRA_BSSID)) : "");
            connected = conn;
            // This runs before the change test below, so the check also starts when the connection
            // state is unchanged.
            if (info.isAvailable() && !isconning) {
                new Thread(new WifiReconnectTask(this)).start();
            }
        }
        else {
            connected = intent.getBooleanExtra(WifiManager.EXTRA_SUPPLICANT_CONNECTED, false);
            msg = "supplican connection: " + connected;
            // only a supplicant disconnect is taken into account
            if (connected) {
                // A supplicant connect is ignored, so wifiConnected is left as it is.
                ignore = true;
            }
        }

        if (!ignore)
            if (connected != service.wifiConnected) {
                Log.i("wifi", "changed: " + msg);
                service.wifiConnected = connected;

                service.updateWifiState(MainView.getPrefs(service).getBoolean("wifiOnly", false));
                service.updateNetworkState();
            }
    }
}
