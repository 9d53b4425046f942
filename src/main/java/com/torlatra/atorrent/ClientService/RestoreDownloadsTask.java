/*
 * When the timer fires, has the service's torrent manager restore its downloads on the timer's
 * thread.
 */
package com.torlatra.atorrent.ClientService;

import java.util.TimerTask;

class RestoreDownloadsTask extends TimerTask {
    final TorrentService service;
    RestoreDownloadsTask(TorrentService service) {this.service = service;}

    @Override
    public void run() {
        service.torrentManager.restoreDownloads();
    }
}
