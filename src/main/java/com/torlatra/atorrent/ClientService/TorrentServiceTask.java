package com.torlatra.atorrent.ClientService;

class TorrentServiceTask implements Runnable {
    final TorrentService service;
    TorrentServiceTask(TorrentService service) {this.service = service;}

    @Override
    public void run() {
        // Closes the listening socket. ResumeTask reopens it according to the setting.
        service.toggleListenSocket(false);
    }
}
