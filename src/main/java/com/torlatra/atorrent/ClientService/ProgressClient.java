package com.torlatra.atorrent.ClientService;

import android.content.Context;
import android.os.Messenger;

/**
 * Asks the service for progress and passes the replies to the listener through ProgressHandler.
 */
public class ProgressClient extends ServiceClient{
    ProgressListener2 listener;
    public ProgressClient(Context contex, ProgressListener2 listener) {
        super(contex);
        this.listener = listener;
        replyMessenger = new Messenger(new ProgressHandler(this));
    }

    @Override
    void onConnected() {
        // Sends what 7 once connected. Replies come back on replyMessenger.
        sendMessage(buildMessage(7));
    }

    @Override
    int getMessageWhat() {
        // Becomes arg1 of every message built by buildMessage.
        return -1;
    }
}
