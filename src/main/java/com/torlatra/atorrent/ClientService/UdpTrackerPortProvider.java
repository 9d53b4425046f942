package com.torlatra.atorrent.ClientService;

import com.torlatra.atorrent.MainView;
import com.torlatra.atorrent.utils.Supplier;

class UdpTrackerPortProvider implements Supplier {
    final TorrentService service;
    UdpTrackerPortProvider(TorrentService service) {this.service = service;}

    @Override
    public Object get() {return this.getUdpTrackerPort();}

    public Integer getUdpTrackerPort() {
        // Stored as a string, default 43130. A non-numeric value throws NumberFormatException from
        // get().
        return Integer.parseInt(MainView.getPrefs(service).getString("udp_tracker_port", "43130"));
    }

}
