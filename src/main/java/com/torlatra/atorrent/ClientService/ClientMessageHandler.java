/*
 * Applies the torrent service's replies to the client's download list and open tabs. For each
 * message, arg1 is first used as a download id to find its DownloadInfo and paused state, and any
 * download_status is stored before message.what picks the update. The updates cover added info,
 * pause and removal flags, progress with peers, trackers and file bytes, global locking, priority,
 * speeds and peer briefs. Changes go to client.torrentManager, and a tab is refreshed only when it
 * shows the same download.
 */
package com.torlatra.atorrent.ClientService;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.util.Log;

import com.torlatra.atorrent.MainView;
import com.torlatra.atorrent.NotifyFlags;
import com.torlatra.bitTorrent.DownloadInfo;
import com.torlatra.bitTorrent.Peer;
import com.torlatra.bitTorrent.Tracker;

class ClientMessageHandler extends Handler {

    ClientMessageHandler(TorrentClient client) {
        this.client = client;
    }

    @Override
    public void handleMessage(Message message) {
        int transientId = message.arg1;
        DownloadInfo info = client.torrentManager.findInfo(transientId);
        // paused takes info.isPaused(). When it is true, the speeds and peer counts below are
        // shown as zero.
        boolean paused = false;
        if(info != null)
            paused = info.isPaused();

        Bundle data = message.getData();
        // Setting the class loader lets the bundle unmarshal the app's own Parcelable types such
        // as DownloadInfo, Peer and Tracker; without it, reading them can fail with a
        // class-not-found error.
        data.setClassLoader(client.getClass().getClassLoader());
        if(data.containsKey("download_status")) {
            int status = data.getInt("download_status");
            client.torrentManager.updateStatus(status, transientId);
        }
        switch(message.what) {
            case 1: {
                // An arg1 of 0 stops the host instead of adding a download; any other id brings a
                // DownloadInfo to add.
                if(transientId == 0) {
                    client.host.stop();
                }
                else {
                    Bundle bundle = message.getData();
                    bundle.setClassLoader(client.getClass().getClassLoader());
                    DownloadInfo torrent = bundle.getParcelable("downloadInfo");
                    client.torrentManager.addInfo(torrent);
                }
            }
                break;
            case 0:
                // For what 0, arg1 is a command code and arg2 is the download id, so the lookups
                // below use arg2.
                switch(message.arg1) {
                    case 2:
                        Log.i("client", "got no media");
                        client.noMediaCallback.stop();
                        break;
                    case 4:
                        Log.i("client", "got pause " + message.arg2);
                        DownloadInfo toPause = client.torrentManager.findInfo(message.arg2);
                        if(toPause != null) {
                            toPause.setPaused(true);
                            // After the flag changes, the list is refreshed by the info's own
                            // torrent id.
                            client.torrentManager.refreshInfo(toPause.getTorrentId());
                        }
                        break;
                    case 5:
                        Log.i("client", "got unpause " + message.arg2);
                        DownloadInfo toUnpause = client.torrentManager.findInfo(message.arg2);
                        if(toUnpause != null) {
                            toUnpause.setPaused(false);
                            client.torrentManager.refreshInfo(toUnpause.getTorrentId());
                        }
                        break;
                }
                break;
            case 3:
                if(data.containsKey("bytes_uploaded")) {
                    long uploaded = data.getLong("bytes_uploaded");
                    client.torrentManager.updateBytes(uploaded, transientId);
                }
                if(data.containsKey("peers") ) {
                    Parcelable[] items = data.getParcelableArray("peers");
                    // getParcelableArray returns a Parcelable[] that cannot be cast to Peer[] as a
                    // whole, so each element is cast into a new array.
                    Peer[] peers = new Peer[items.length];
                    for(int i = 0; i < items.length; i++)
                        peers[i] = (Peer)items[i];

                    client.torrentManager.setPeers(peers, transientId);
                }
                if(data.containsKey("trackers")) {
                    Parcelable[] items = data.getParcelableArray("trackers");
                    // Same element-by-element copy as for peers, because a Parcelable[] cannot be
                    // cast to Tracker[].
                    Tracker[] trackers = new Tracker[items.length];
                    for(int i = 0; i < items.length; i++)
                        trackers[i] = (Tracker)items[i];

                    client.torrentManager.setTrackers(trackers, transientId);
                }
                if(data.containsKey("files_bytes")) {
                    client.torrentManager.setFileProgress(data.getLongArray("files_bytes"), transientId);
                }

                // arg2 carries a RateScale value. 0 skips this block, and exactly 100000 (ratio
                // 1.0) marks the download complete instead of updating progress.
                int scaledProgress = message.arg2;
                if(scaledProgress != 0) {
                    boolean complete = RateScale.isDefaultScale(scaledProgress);
                    if(complete)
                        client.torrentManager.markComplete(transientId);
                    else {
                        long downloadRate = data.getLong("download_rate");
                        // Example: arg2 25000 gives toRatio 0.25, passed with download_rate from
                        // the bundle, which getLong reads as 0 when absent.
                        client.torrentManager.updateProgress(transientId, RateScale.toRatio(scaledProgress), downloadRate);
                    }

                    // Counts are applied only in pairs, so a message carrying just one of the two
                    // keys changes neither; like the tab refreshes, they run only when arg2 is
                    // non-zero.
                    if(data.containsKey("peers_count") && data.containsKey("connected_peers_count")) {
                        int peersCount = data.getInt("peers_count");
                        int connectedPeersCount = data.getInt("connected_peers_count");

                        client.torrentManager.updatePeerCounts(connectedPeersCount, peersCount, transientId);
                    }

                    if(data.containsKey("seeds_count") && data.containsKey("connected_seeds_count")) {
                        int seedsCount = data.getInt("seeds_count");
                        int connectedSeedsCount = data.getInt("connected_seeds_count");

                        client.torrentManager.updateSeedCounts(connectedSeedsCount, seedsCount, transientId);
                    }

                    // The info is looked up again after the updates, and each tab is refreshed
                    // only when the info exists and the tab shows this torrent id.
                    info = client.torrentManager.findInfo(transientId);

                    if((info != null) && (client.detailsTab != null) && (client.detailsTab.getDownloadId() == info.getTorrentId())) {
                        client.detailsTab.updateDetails(info);
                    }
                    if((info != null) && (client.filesTab != null) && (client.filesTab.getTorrentId() == info.getTorrentId())) {
                        client.filesTab.updateInfo(info);
                    }
                    if((info != null) && (client.peersTab != null) && (client.peersTab.getTorrentId() == info.getTorrentId())) {
                        client.peersTab.updateInfo(info);
                    }
                    if((info != null) && (client.trackersList != null) && (client.trackersList.getDownloadId() == info.getTorrentId())) {
                        client.trackersList.setDownloadInfo(info);
                    }

                }
                break;

            case 5:
                boolean pause = data.getBoolean("block");
                // arg2 1 resumes every download before applying the block flag. Any other value
                // sets the flag first, then pauses all and shows 0 speeds on a details tab open
                // for this id.
                if(message.arg2 == 1) {
                    client.torrentManager.resumeAll();
                    client.torrentManager.setAllLocked(pause);
                }
                else {
                    client.torrentManager.setAllLocked(pause);
                    client.torrentManager.pauseAll();
                    if((client.detailsTab != null) && (client.detailsTab.getDownloadId() == transientId)) {
                        client.detailsTab.setSpeeds(0, 0);
                    }
                }
                break;

            case 10:
                // Here arg1 is both transientId and the lookup id; the info gets its removed mark
                // and its row is refreshed.
                info = client.torrentManager.findInfo(message.arg1);
                if(info != null) {
                    info.markRemoved();
                    client.torrentManager.refreshInfo(info.getTorrentId());
                }
                break;

            case 11:
                // arg1 is a set of notify flags here rather than an id, and the update goes to the
                // main view's adapter instead of torrentManager.
                MainView.getInfoAdapter().updateAll(new NotifyFlags(message.arg1));
                break;
            case 12:
                // arg2 carries the new priority; the details tab receives it as its state only
                // when it shows this download.
                client.torrentManager.setPriority(transientId, message.arg2);

                if(client.detailsTab != null && (client.detailsTab.getDownloadId() == transientId))
                    client.detailsTab.onStateChanged(message.arg2);
                break;
            case 13:
                // Speeds come from the in and out keys and are forced to 0 while the download is
                // paused; the same values are shown and stored as recent transfer.
                long inBps = paused ? 0 : message.getData().getLong("in");
                long outBps = paused ? 0 : message.getData().getLong("out");
                if(client.detailsTab != null && (client.detailsTab.getDownloadId() == transientId))
                    client.detailsTab.setSpeeds(inBps, outBps);

                client.torrentManager.updateRecentTransfer(transientId, inBps, outBps);
                break;
            case 15:
                // Adds a DownloadInfo sent under the di key, through the same addInfo used for
                // what 1.
                DownloadInfo infoObj = data.getParcelable("di");
                client.torrentManager.addInfo(infoObj);
                break;
            case 9:
                Log.i("peers brief", "client received: " + message.arg1 + ", " + message.arg2);
                if(client.detailsTab != null) {
                    // Here arg1 and arg2 are the two counts, passed first and second to
                    // setSeedsAndPeers with dhtPeers as the third; a paused download shows all
                    // zeros.
                    int dhtCount = message.getData().getInt("dhtPeers");
                    if(paused)
                        client.detailsTab.setSeedsAndPeers(0, 0, 0);
                    else
                        client.detailsTab.setSeedsAndPeers(message.arg1, message.arg2, dhtCount);
                }
                break;
        }
    }

    final TorrentClient client;
}
