/*
 * Tracks whether external media is mounted. Any received action other than ACTION_MEDIA_MOUNTED
 * counts as unmounted, and only a change of the flag makes the service refresh media state and
 * then network state.
 */
package com.torlatra.atorrent.ClientService;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

class MediaMountReceiver extends BroadcastReceiver {
    final TorrentService service;
    MediaMountReceiver(TorrentService service) {this.service = service;}

    @Override
        public void onReceive(Context context, Intent intent) {
            Log.i("media", intent.getAction());
            boolean mounted = intent.getAction().equals(Intent.ACTION_MEDIA_MOUNTED);

            // Repeated broadcasts of the same state do nothing.
            if (mounted != service.mediaMounted) {
                service.mediaMounted = mounted;
                service.refreshMediaState();
                service.updateNetworkState();
            }
        }

}
