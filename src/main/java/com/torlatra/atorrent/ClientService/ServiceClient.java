/*
 * Base for clients that start and bind TorrentService and talk to it through Messengers. Binding
 * begins in the constructor. ClientConnection then fills serviceMessenger and bound and calls
 * onConnected, where subclasses send their first request. Messages from buildMessage carry the
 * subclass's getMessageArg1 value and replyMessenger, so the service can send its answer to them.
 */
package com.torlatra.atorrent.ClientService;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.torlatra.atorrent.utils.Stoppable;

public abstract class ServiceClient {
    Messenger serviceMessenger;
    Messenger replyMessenger;
    boolean bound = false;
    Stoppable callback = null;

    private final ServiceConnection connection = new ClientConnection(this);
    final Context context;


    ServiceClient (Context context) {
        this.context = context;
        Intent intent = new Intent(context, TorrentService.class);
        context.startService(intent);
        // Flags of 0 do not create the service during binding. The startService call just above
        // does that, so the bind can connect.
        if (!context.bindService(intent, connection , 0))
            Log.e("client", "bind failed");
    }

    public void unbind() {
        Log.i("client", "do unbind: "+context);
        if (context != null && connection != null) {
            context.unbindService(connection);
            // onServiceDisconnected is not called when the client itself unbinds, so bound is
            // cleared here.
            bound = false;
        }
    }

    public boolean isBound() {
        // After unbind, serviceMessenger stays set while bound is false, so this returns false.
        return bound && serviceMessenger != null;
    }

    public void setCallback(Stoppable callback) {
        this.callback = callback;
    }

    /** builds message with what, getMessageArg1(), reply to this. **/
    Message buildMessage(int what) {
        Message msg = Message.obtain(null, what, getMessageArg1(), 0);
        msg.replyTo = replyMessenger;
        return msg;
    }

    public void sendArgs(int arg1, int arg2) {
        // Unlike buildMessage, this sets no replyTo, so the service cannot answer it.
        Message msg = Message.obtain(null, /**what**/0,  /**arg1**/ arg1, arg2);
        sendMessage(msg);
    }

    public void sendShutdown() {
        // A shutdown request is what 0 with both args 0.
        sendArgs(0,0);
    }

    void putExtra(Message msg, String name, String value) {
        Bundle b = msg.getData();
        if (b == null) {
            b = new Bundle();
            msg.setData(b);
        }
        b.putString(name, value);
    }

    public void sendMessage(Message msg) {
        // Before the connection is made, the message is dropped without notice, and a
        // RemoteException is only printed.
        if (serviceMessenger != null) {
            // Locking on the messenger makes sends from different threads go one at a time.
            synchronized (serviceMessenger) {
                if (isBound()) {
                    try {
                        serviceMessenger.send(msg);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }



    abstract void onConnected();
    abstract int getMessageArg1();
}
