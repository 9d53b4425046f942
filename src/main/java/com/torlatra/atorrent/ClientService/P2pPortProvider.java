/*
 * Supplies the peer-to-peer port from preferences, defaulting to 6881, and logs each value it
 * returns. get() returns the same value for Supplier callers.
 */
package com.torlatra.atorrent.ClientService;

import android.util.Log;

import com.torlatra.atorrent.MainView;
import com.torlatra.atorrent.utils.Supplier;

class P2pPortProvider implements Supplier {
    final TorrentService service;
    P2pPortProvider(TorrentService service) {this.service = service;}

    @Override
    public Object get() {return this.getP2pPort();}

    public Integer getP2pPort() {
        // A stored value that is not a number makes parseInt throw NumberFormatException.
        Integer p = Integer.parseInt(MainView.getPrefs(service).getString("p2p_port", "6881"));
        Log.i("service", "p2p port: " + p);
        return p;
    }

}
