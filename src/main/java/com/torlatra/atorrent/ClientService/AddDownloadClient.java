/*
 * Acts as a service client for adding one download. Once connected, it asks the service for that
 * download's metadata by uri or by id. Later it tells the service either to proceed, with an
 * optional folder and file selection, or to abandon. Replies reach ClientReplyHandler through
 * replyMessenger.
 */
package com.torlatra.atorrent.ClientService;

import android.content.Context;
import android.os.Message;
import android.os.Messenger;

import com.torlatra.atorrent.DownloadListener;
import com.torlatra.bitTorrent.DownloadInfo.FileInfoStack;

public class AddDownloadClient extends ServiceClient {

    public AddDownloadClient(Context activity, DownloadListener downloadListener) {
        super(activity);
        this.downloadListener = downloadListener;
        // The listener doubles as a ProgressListener only when it implements that interface;
        // otherwise listener stays null.
        if (downloadListener instanceof ProgressListener)
            listener = (ProgressListener) downloadListener;
        replyMessenger = new Messenger(new ClientReplyHandler(this));
    }

    public void sendAbandon() {
        Message message = buildMessage(2);
        message.arg2 = 1;
        sendMessage(message);
    }

    @Override
    void onConnected() {
        Message messageRequest = buildMessage(1);
        // The download uri is sent. When it is null, the service looks the download up by id
        // instead.
        String uri = downloadListener.getDownloadUri();
        if(uri != null)
            putExtra(messageRequest, "uri", uri);
        sendMessage(messageRequest);
    }

    @Override
    int getMessageArg1() {
        return downloadListener.getDownloadId();
    }

    /**
     * The destinationFolder and files keys match what the service reads on proceed. When a key is
     * left out, the service falls back to the storage root and applies no file stack.
     */
    public void sendProceed(String destination, FileInfoStack file) {
        Message message = buildMessage(2);
        if(destination != null)
            putExtra(message, "destinationFolder", destination);
        if(file != null)
            message.getData().putParcelable("files", file);

        message.arg2 = 0;
        sendMessage(message);
    }

    final DownloadListener downloadListener;
    ProgressListener listener;

}
