package com.torlatra.atorrent.ClientService;

class WifiReconnectTask implements Runnable {
    final WifiStateReceiver service;
    WifiReconnectTask(WifiStateReceiver service) {this.service = service;}

    @Override
    public void run() {
        // Runs off the main thread and reaches the service through the receiver's field.
        service.service.checkInternetReachable();
    }
}
