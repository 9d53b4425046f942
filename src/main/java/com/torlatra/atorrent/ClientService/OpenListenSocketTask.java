/*
 * Opens or closes the service's listen socket, following incomingConnectionsEnabled as it stands
 * when run() executes.
 */
package com.torlatra.atorrent.ClientService;

class OpenListenSocketTask implements Runnable {
    final TorrentService service;
    OpenListenSocketTask(TorrentService service) {this.service = service;}

    @Override
    public void run() {
        service.toggleListenSocket(service.incomingConnectionsEnabled);
    }
}
