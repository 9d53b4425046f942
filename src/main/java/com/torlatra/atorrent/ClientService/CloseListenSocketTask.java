package com.torlatra.atorrent.ClientService;

class CloseListenSocketTask implements Runnable {
    final TorrentService service;
    CloseListenSocketTask(TorrentService service) {this.service = service;}

    @Override
    public void run() {
        // Closes the listening socket. OpenListenSocketTask reopens it according to the setting.
        service.toggleListenSocket(false);
    }
}
