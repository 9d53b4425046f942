package com.torlatra.atorrent.ClientService;

import android.os.Handler;
import android.os.Message;

class PeerSourceCountsHandler extends Handler{
    final PeerSourceCountsClient owner;
    PeerSourceCountsHandler(PeerSourceCountsClient owner) {this.owner = owner;}

    @Override
    public void handleMessage(Message msg) {
        // Only what 7 is handled, and any other message is dropped. Its arg1 and arg2 are passed
        // on as the DHT and LSD peer counts.
        switch (msg.what) {
            case 7: {
                owner.listener.onPeerSourceCounts(msg.arg1, msg.arg2);
                break;
            }
        }

    }
}
