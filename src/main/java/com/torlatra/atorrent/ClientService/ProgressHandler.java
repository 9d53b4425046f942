package com.torlatra.atorrent.ClientService;

import android.os.Handler;
import android.os.Message;

class ProgressHandler extends Handler{
    final ProgressClient owner;
    ProgressHandler(ProgressClient owner) {this.owner = owner;}

    @Override
    public void handleMessage(Message msg) {
        // Only what 7 is handled, and any other message is dropped. Its arg1 and arg2 are passed
        // on as from and to.
        switch (msg.what) {
            case 7: {
                owner.listener.onProgress(msg.arg1, msg.arg2);
                break;
            }
        }

    }
}
