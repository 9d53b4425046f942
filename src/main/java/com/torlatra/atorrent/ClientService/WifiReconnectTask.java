/*
 * Has the receiver's service check whether the internet can be reached. WifiStateReceiver runs it
 * on a new thread.
 */
package com.torlatra.atorrent.ClientService;

class WifiReconnectTask implements Runnable {
    final WifiStateReceiver receiver;
    WifiReconnectTask(WifiStateReceiver receiver) {this.receiver = receiver;}

    @Override
    public void run() {
        receiver.service.checkInternetReachable();
    }
}
