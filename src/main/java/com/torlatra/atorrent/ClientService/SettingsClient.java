package com.torlatra.atorrent.ClientService;

import android.content.Context;
import android.os.Message;
import android.os.Messenger;

import com.torlatra.atorrent.DownloadListener;
import com.torlatra.bitTorrent.DownloadInfo.FileInfoStack;

/**
 * Client for adding a download. It requests metadata on connect, then answers with proceed or
 * abandon.
 */
public class SettingsClient extends ServiceClient {

    public SettingsClient(Context activity, DownloadListener next) {
        super(activity);
        this.settings = next;
        if (next instanceof ProgressListener)
            listener = (ProgressListener) next;
        replyMessenger = new Messenger(new ClientReplyHandler(this));
    }

    public void sendAbandon() {
        Message m1 = buildMessage(2);
        // The service treats arg2 1 as abandon; sendProceed sends 0.
        m1.arg2 = 1;
        sendMessage(m1);
    }

    @Override
    void onConnected() {
        Message messageRequest = buildMessage(1);
        // The download uri is sent. When it is null, the service looks the download up by id
        // instead.
        String uri = settings.getDownloadUri();
        if(uri != null)
            putExtra(messageRequest, "uri", uri);
        sendMessage(messageRequest);
    }

    @Override
    int getMessageArg1() {
        return settings.getDownloadId();
    }

    public void sendProceed(String destination, FileInfoStack file) {
        Message m1 = buildMessage(2);
        String dest = destination;
        // The service falls back to the storage root only when this key is absent.
        if(dest != null)
            putExtra(m1, "destinationFolder", dest);
        if(file != null)
            m1.getData().putParcelable("files", file);

        m1.arg2 = 0;
        sendMessage(m1);
    }

    final DownloadListener settings;
    ProgressListener listener;

}
