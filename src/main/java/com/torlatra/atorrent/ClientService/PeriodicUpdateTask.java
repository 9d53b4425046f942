/*
 * Runs on DownloadManager's timer thread each second, sending each download's progress to a bound
 * client through notifyClients and then refreshing the service notification.
 */
package com.torlatra.atorrent.ClientService;

import java.util.TimerTask;

class PeriodicUpdateTask extends TimerTask {
    final TorrentService service;
    final DownloadManager manager;

    PeriodicUpdateTask(DownloadManager manager,TorrentService service) {
        this.manager = manager;
        this.service = service;
    }

    public void run() {
        manager.notifyClients(true);
        manager.service.updateNotification();
    }
}
