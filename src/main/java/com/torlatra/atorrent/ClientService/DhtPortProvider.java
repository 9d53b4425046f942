/*
 * Supplies the DHT port from preferences as an Integer, defaulting to 43133, and get() hands the
 * same value to Supplier callers.
 */
package com.torlatra.atorrent.ClientService;

import com.torlatra.atorrent.MainView;
import com.torlatra.atorrent.utils.Supplier;

class DhtPortProvider implements Supplier {
    final TorrentService service;
    DhtPortProvider(TorrentService service) {this.service = service;}

    @Override
    public Object get() {return this.getDhtPort();}

    public Integer getDhtPort() {
        // A stored value that is not a number makes parseInt throw NumberFormatException.
        return Integer.parseInt(MainView.getPrefs(service).getString("dht_port", "43133"));
    }
}
