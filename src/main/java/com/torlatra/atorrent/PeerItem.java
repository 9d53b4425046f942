package com.torlatra.atorrent;

import com.torlatra.bitTorrent.Peer;

/**
 * This structure stores data of single peer in peer info tab.
 * It is used to fill peers list adapter.
 */
public class PeerItem {
    /**
     * Wraps a peer; toString gives the IP.
     */
    public PeerItem(Peer peer) {
        this.peer = peer;
    }

    Peer peer;

    public String toString() {
        return peer.ip;
    }
}
