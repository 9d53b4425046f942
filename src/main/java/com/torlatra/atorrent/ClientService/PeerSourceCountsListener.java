package com.torlatra.atorrent.ClientService;

public interface PeerSourceCountsListener {
    /**
     * Called on the thread whose looper runs PeerSourceCountsHandler, once for each what-7 reply.
     */
    public void onPeerSourceCounts(int dhtPeers, int lsdPeers);
}
