/*
 * Acts as the main client of the torrent service. It sends settings, pause and resume, delete and
 * subscribe commands as Messages, and its ClientMessageHandler feeds the replies into a
 * DownloadListManager built from the given adapter. The tab fields are set by whichever screens
 * are open and are read by that handler to push updates; a null field means that tab gets none.
 * refreshItem highlights a download and rebinds its row when the row has a view.
 */
package com.torlatra.atorrent.ClientService;

import android.content.Context;
import android.os.Message;
import android.os.Messenger;
import android.view.View;

import com.torlatra.atorrent.DetailsTabActivity;
import com.torlatra.atorrent.DownloadInfoAdapter;
import com.torlatra.atorrent.DownloadListManager;
import com.torlatra.atorrent.FilesTabActivity;
import com.torlatra.atorrent.PartQuantityAdapter;
import com.torlatra.atorrent.PeersTabActivity;
import com.torlatra.atorrent.TrackersListActivity;
import com.torlatra.atorrent.utils.Stoppable;
import com.torlatra.bitTorrent.DownloadInfo;

public class TorrentClient extends ServiceClient {

    public TorrentClient(Context activity, Stoppable noMediaCallback, PartQuantityAdapter adapter) {
        super(activity);
        this.noMediaCallback = noMediaCallback;
        // The context must implement Stoppable or this cast throws ClassCastException; the handler
        // stops it when a what 1 reply carries id 0.
        host = (Stoppable)activity;
        torrentManager = new DownloadListManager(activity, adapter);
        replyMessenger = new Messenger(new ClientMessageHandler(this));
    }

    public DownloadListManager getTorrentManager() {
        return torrentManager;
    }

    @Override
    void onConnected() {
        // 1: status request
        sendMessage(buildMessage(1));
    }

    @Override
    int getMessageArg1() {
        return 0;
    }

    public void sendSettingFlag(int flag, boolean value) {
        // Booleans travel as arg2 1 or 0, and the service reads any non-zero value as true.
        sendSetting(flag, value ? 1 : 0);
    }

    public void sendSetting(int flag, int value) {
        // 6: settings message
        Message msg = Message.obtain(null, 6, flag, value);
        sendMessage(msg);
    }

    public void sendIdsCommand(int code, int[] ids) {
        // The code goes in arg1 of a what 0 message; a null ids array makes the service pause or
        // resume every download.
        Message command = Message.obtain(null, 0, code, 0);
        if(ids != null)
            command.getData().putIntArray("ids", ids);

        sendMessage(command);
    }

    public void setDetailsTab(DetailsTabActivity detailsTab) {
        this.detailsTab = detailsTab;
    }

    public void setFilesTab(FilesTabActivity filesTab) {
        this.filesTab = filesTab;
    }

    public void subscribeDownload(int id) {
        Message subscribe = Message.obtain(null, 3, id, 0);
        // replyTo is set so the service can store this message and address later replies to this
        // client's handler.
        subscribe.replyTo = replyMessenger;
        sendMessage(subscribe);
    }

    public void setTrackersList(TrackersListActivity trackersList) {
        this.trackersList = trackersList;
    }

    public void sendDeleteSingle(int id, int deleteFlag) {
        Message m = Message.obtain(null, 14, id, deleteFlag);
        sendMessage(m);
    }

    public void sendDeleteIds(int[] ids, int deleteFlag) {
        // arg1 0 tells the service to read the ids array instead of a single id.
        Message m =  Message.obtain(null, 14, 0, deleteFlag);
        if(ids != null)
            m.getData().putIntArray("ids", ids);

        sendMessage(m);
    }

    public DetailsTabActivity detailsTab;
    public FilesTabActivity filesTab;
    public PeersTabActivity peersTab;
    public TrackersListActivity trackersList;

    public void setPeersTab(PeersTabActivity peersTab) {
        this.peersTab = peersTab;
    }

    public void refreshItem(int transientId) {
        DownloadInfoAdapter adapter = null;
        // The downloading list is checked before the complete list, so an id found in both uses
        // the downloading adapter.
        DownloadInfo downloadingInfo = torrentManager.getDownloadingAdapter().findById(transientId);
        DownloadInfo completeInfo = torrentManager.getCompleteAdapter().findById(transientId);
        if (downloadingInfo != null) {
            adapter = torrentManager.getDownloadingAdapter();
        } else if (completeInfo != null) {
            adapter = torrentManager.getCompleteAdapter();
        }

        if(adapter != null) {
            adapter.setHighlightedId(transientId);
            DownloadInfo info = adapter.findById(transientId);
            // Only a row for which viewFor returns a view is rebound.
            View vw = adapter.viewFor(info);
            if(vw != null)
                adapter.bindView(vw, info);
        }
        else
            getTorrentManager().getDownloadingAdapter().setHighlightedId(transientId);
    }

    final DownloadListManager torrentManager;

    final Stoppable noMediaCallback;
    final Stoppable host;
}
