package com.torlatra.atorrent.ClientService;

import android.content.Context;
import android.os.Messenger;

/**
 * Asks the service for the peer source counts and passes the replies to the listener through
 * PeerSourceCountsHandler.
 */
public class PeerSourceCountsClient extends ServiceClient{
    PeerSourceCountsListener listener;
    public PeerSourceCountsClient(Context contex, PeerSourceCountsListener listener) {
        super(contex);
        this.listener = listener;
        replyMessenger = new Messenger(new PeerSourceCountsHandler(this));
    }

    @Override
    void onConnected() {
        // Sends what 7 once connected. Replies come back on replyMessenger.
        sendMessage(buildMessage(7));
    }

    @Override
    int getMessageArg1() {
        // Becomes arg1 of every message built by buildMessage.
        return -1;
    }
}
