/*
 * Reads the active network from ConnectivityManager on each connectivity broadcast and treats the
 * device as online only if that network exists and is connected. The service's internet state is
 * updated only when this changes, while its network state is recomputed on every broadcast.
 */
package com.torlatra.atorrent.ClientService;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

class NetworkReceiver extends BroadcastReceiver {
    final TorrentService service;
    NetworkReceiver(TorrentService service) {this.service = service;}

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager connManager = (ConnectivityManager) service.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo =  connManager.getActiveNetworkInfo();
        // A null active network means no connection, which also keeps the calls below from running
        // on null.
        boolean connected = activeNetworkInfo != null && activeNetworkInfo.isConnected();
        if (activeNetworkInfo != null)
            Log.i("internet", "network: " + activeNetworkInfo + "; isaval: " + activeNetworkInfo.isAvailable() + "isconn:" + activeNetworkInfo.isConnected());
        if (connected != service.internetConnected) {
            service.internetConnected = connected;
            service.updateInternetState();
        }

        service.updateNetworkState();
    }
}
