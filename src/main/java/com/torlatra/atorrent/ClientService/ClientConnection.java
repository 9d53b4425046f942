/*
 * Bridges Android's binding callbacks to a ServiceClient: on connect it wraps the binder in a
 * Messenger, marks the client bound and runs its onConnected hook; on disconnect it clears both
 * and stops any callback set on the client.
 */
package com.torlatra.atorrent.ClientService;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Messenger;
import android.util.Log;

class ClientConnection implements ServiceConnection {
    final ServiceClient client;
    ClientConnection(ServiceClient client) {this.client = client;}

    public void onServiceConnected(ComponentName className, IBinder service) {
        client.serviceMessenger = new Messenger(service);
        Log.i("client", "connected");
        client.bound = true;
        // Runs after the messenger and bound flag are set, so a message sent from onConnected
        // passes isBound.
        client.onConnected();
    }

    public void onServiceDisconnected(ComponentName className) {
        client.bound = false;
        Log.i("client", "disconnected");
        client.serviceMessenger = null;
        if (client.callback != null)
            client.callback.stop();
    }
}
