/*
 * Dispatches each message the service receives by what. The messages cover subscriptions and
 * status requests, settings, pause, resume and shutdown commands, metadata requests for a new
 * download, proceed or abandon decisions, deletions and file priority changes. Work goes to
 * service.torrentManager, LibTorrent and fields of the service, which also keeps state across
 * messages: the client messenger, stored reply messages, pending downloaders in torrents and
 * cached metadata in torrentsById. Proceed or abandon acts only on an id pending in torrents,
 * which the magnet path of the metadata request fills, or held in torrentsById.
 */
package com.torlatra.atorrent.ClientService;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import com.torlatra.atorrent.LibTorrent;
import com.torlatra.atorrent.MainView;
import com.torlatra.atorrent.utils.DeviceUtils;
import com.torlatra.atorrent.utils.MagnetLink;
import com.torlatra.atorrent.utils.PreferenceKeys;
import com.torlatra.bitTorrent.CachedTorrent;
import com.torlatra.bitTorrent.DownloadInfo;
import com.torlatra.bitTorrent.TorrentDownloader;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.concurrent.ExecutionException;

class ServiceMessageHandler extends Handler {
    ServiceMessageHandler(TorrentService service) {
        this.service = service;
    }

    final TorrentService service;

    @Override
    public void handleMessage(Message msg) {
        int id = msg.arg1;
        Message response = null;
        switch(msg.what) {
            // Message.obtain(msg) keeps a copy because the looper recycles the original message
            // once handleMessage returns.
            case 4:
                // Only the first message is kept, and later ones do not replace it.
                if(service.replyMessageRef.get() == null)
                    service.replyMessageRef.set(Message.obtain(msg));

                if(msg.getData().containsKey("uri")) {
                    Log.i("service", "force update TRACKER. id: " + id + "; uri: " + msg.getData().getString("uri"));
                    service.torrentManager.getDownload(id);
                    Log.w("service", "force update: download is not found! id: " + id);
                } else {
                    Log.i("service", "subscribe for TRACKER INFO id: " + id);
                    service.torrentManager.notifyClients(false);
                }
                break;
            case 6:
                // Settings put the setting in arg1 and the value in arg2; a boolean setting counts
                // any non-zero arg2 as true, and TorrentClient.sendSettingFlag sends 1 or 0.
                boolean flag = msg.arg2 != 0;
                switch(msg.arg1) {
                    case 6:
                        service.updateWifiState(flag);
                        service.updateNetworkState();

                        break;
                    case 1:
                        service.updatePowerState(flag);
                        Log.i("powerPref", "power pref: " + MainView.getPrefs(service).getBoolean("powerOnly", true));
                        service.updateNetworkState();
                        break;
                    case 7:
                        service.alwaysShowIcon = flag;
                        service.updateNotification();
                        break;

                    case 8:
                        service.setNotifyTextColor(msg.getData().getString("color"));
                        service.updateNotification();
                        break;

                    case 5:
                        if(flag != service.incomingConnectionsEnabled) {
                            service.incomingConnectionsEnabled = flag;
                        }

                        break;
                    case 4:
                        LibTorrent.instance.SetSessionOptions(flag, true, MainView.getPrefs(service).getBoolean("lsd", true));
                        break;
                    case 16:
                        LibTorrent.instance.SetUPNP(flag);
                        break;
                    case 17:
                        LibTorrent.instance.SetNATPMP(flag);
                        break;
                    case 18:
                        LibTorrent.instance.SetLSD(flag);
                        break;
                    case 9:
                        service.torrentManager.setConnectionLimit(msg.arg2);
                        break;
                    case 10:
                        // A port change restarts the session only when arg2 differs from the
                        // stored value, so sending the current port again does nothing. The stored
                        // value is unboxed to int, so the comparison is numeric; the same holds
                        // for the DHT and UDP tracker ports below.
                        if((Integer) service.p2pPort.getValue() != msg.arg2) {
                            service.p2pPort.setValue(msg.arg2);
                            service.restartSession();
                        }
                        break;
                    case 11:
                        if((Integer) service.dhtPort.getValue() != msg.arg2) {
                            service.dhtPort.setValue(msg.arg2);
                            service.restartSession();
                        }
                        break;
                    case 12:
                        if((Integer) service.udpTrackerPort.getValue() != msg.arg2) {
                            service.udpTrackerPort.setValue(msg.arg2);
                            service.restartSession();
                        }
                        break;
                    case 13:
                        service.setDownloadLimit(msg.arg2);
                        break;
                    case 14:
                        service.setUploadLimit(msg.arg2);
                        break;
                }
                break;
            // Commands carry their code in arg1. For pause (4) and resume (5), an ids int array
            // limits the change to those downloads; without it every download changes, and the
            // notification is updated either way.
            case 0:
                switch(msg.arg1) {
                    case 0:
                        Log.w("service", "got shotdown");
                        service.stopSelf();
                        break;
                    case 10000:
                        service.savedStateCleared = true;
                        // commit writes synchronously, so the cleared keys are stored before
                        // stopSelf is called.
                        SharedPreferences.Editor editor = service.getPreferences().edit();
                        PreferenceKeys.clearKeys(editor);
                        editor.commit();
                        Log.w("service", "got clear & shotdown");
                        service.stopSelf();
                        break;
                    case 4:
                    {
                        if(msg.getData().containsKey("ids")) {
                            int[] ids = msg.getData().getIntArray("ids");
                            for(int singleId : ids) {
                                service.torrentManager.setPaused(singleId, true);
                            }
                        }
                        else
                            service.torrentManager.setAllPaused(true);

                        service.updateNotification();
                    }
                        break;
                    case 5:
                    {
                        if(msg.getData().containsKey("ids")) {
                            int[] ids = msg.getData().getIntArray("ids");
                            for(int singleId : ids) {
                                service.torrentManager.setPaused(singleId, false);
                            }
                        }
                        else
                            service.torrentManager.setAllPaused(false);

                        service.updateNotification();
                    }
                        break;
                    case 10001:
                        Log.w("service", "DEBUG exception throwing");
                        // deliberate division by zero to crash the service
                        int crash = 0 / 0;
                        break;
                }

                break;
            case 1:
                int requestType =  msg.arg1;
                // Request type 0 registers the sender's replyTo as the client messenger and pushes
                // status. All info is sent only when service.restored is set. The early break
                // leaves response null, so no reply goes back.
                if(requestType == 0) {
                    service.clientMessengerRef.set(Message.obtain(msg).replyTo);
                    if(service.restored)
                        service.torrentManager.sendAllInfo();
                    service.sendStatusUpdate();
                    break;
                }

                String downloadURI = null;
                if(msg.getData().containsKey("uri"))
                    downloadURI = msg.getData().getString("uri");

                // The reply reuses what and id. arg2 starts at 0 and ends as 2 for an existing
                // download, 0 for a newly added one or a magnet, and 1 when nothing could be
                // loaded or an IOException occurred.
                response = Message.obtain(null, msg.what, id, 0);
                try {
                    CachedTorrent cache = null;

                    // Only non-magnet uris are parsed. The handler blocks on get() until
                    // MetaInfoLoadTask finishes, and an interrupt or task failure is printed and
                    // leaves cache null.
                    if(downloadURI != null && !MagnetLink.isMagnetLink(downloadURI)) {

                        try {
                            cache = new MetaInfoLoadTask(service).execute(new DownloadInfo(downloadURI, id)).get();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        } catch (ExecutionException e) {
                            e.printStackTrace();
                        }
                    }

                    TorrentDownloader downloader = null;
                    // Without a uri, the request names a known download by id; with one, the
                    // parsed metadata is matched against existing downloads.
                    if(downloadURI == null)
                        downloader = service.torrentManager.getDownload(id);
                    else
                        downloader = service.torrentManager.findDownload(cache);

                    DownloadInfo info = null;

                    if (downloader != null) {
                        Log.i("service", "send meta of existing");
                        info = new DownloadInfo(downloader);
                        response.arg2 = 2;
                    } else if (!MagnetLink.isMagnetLink(downloadURI) && cache != null) {
                        info = service.addTorrent(cache);
                        response.arg2 = 0;
                    }

                    if (info != null) {
                        Bundle bundle = new Bundle();
                        bundle.putParcelable("downloadInfo", info);
                        response.setData(bundle);
                    }  else if(downloadURI != null && MagnetLink.isMagnetLink(downloadURI)){
                        // A magnet link has no metadata yet. The new downloader takes msg.replyTo,
                        // and the reply (arg2 0) carries no info.
                        cache = new CachedTorrent(new DownloadInfo(downloadURI, id));
                        // This downloader stays in service.torrents until a proceed or abandon
                        // message for the same id removes it.
                        service.torrents.add(new TorrentDownloader(service, cache, msg.replyTo, false));
                    }  else {
                        response.arg2 = 1;
                    }

                    Log.i("service", "handle METAINFO: " + (downloader != null ? "existing ":" ") + id + "; uri: " + downloadURI);

                } catch (IOException e) {
                    response.arg2 = 1;
                    e.printStackTrace();
                }
                break;
            case 2:
                // arg2 0 means proceed and any other value means abandon;
                // AddDownloadClient.sendAbandon sends 1.
                boolean proceed = msg.arg2 == 0;
                String logMessage = "handle " + (proceed ? "PROCEED " : "ABANDON ") + id;
                TorrentDownloader loader = null;
                // Pending downloads are matched by getTorrent().getTorrentId() equal to the id.
                for(TorrentDownloader tloader : service.torrents) {
                    if(tloader.getTorrent().getTorrentId() == id) {
                        loader = tloader;
                        break;
                    }
                }

                // The class loader lets the files entry unmarshal as a DownloadInfo.FileInfoStack.
                msg.getData().setClassLoader(this.getClass().getClassLoader());
                DownloadInfo.FileInfoStack fileStack = null;
                if( msg.getData().containsKey("files"))
                    fileStack = msg.getData().getParcelable("files");

                String destinationFolder;
                // Without a destinationFolder key, the storage root's absolute path is used.
                if(msg.getData().containsKey("destinationFolder"))
                    destinationFolder = msg.getData().getString("destinationFolder");
                else
                    destinationFolder = DeviceUtils.getStorageRoot().getAbsolutePath();

                // Metadata cached in torrentsById is started with the optional file stack applied.
                // The entry is removed on both proceed and abandon, and also after a failed start,
                // whose exception is only printed.
                if(loader == null && service.torrentsById.containsKey(id)) {
                    if(proceed) {
                        try {
                            CachedTorrent cache = service.torrentsById.get(id);
                            if(fileStack != null)
                                cache.applyFileStack(fileStack);
                            service.torrentManager.startDownload(cache, destinationFolder);
                            service.updateNotification();
                            service.torrentManager.sendDownloadInfo(id);
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    service.torrentsById.remove(id);
                    Log.i("service", logMessage);
                } else if(loader != null) {
                    // A pending downloader gets the file stack and destination before it starts,
                    // while abandon calls removeTorrent(false) instead. Either way the downloader
                    // leaves both torrents and torrentsById.
                    if(proceed) {
                        if(fileStack != null)
                            loader.getTorrent().applyFileStack(fileStack);
                        loader.getTorrent().setDestinationFolder(destinationFolder);
                        try {
                            service.torrentManager.startDownload(loader.getTorrent(), destinationFolder);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        service.updateNotification();
                        service.torrentManager.sendDownloadInfo(id);
                    }
                    else
                        loader.removeTorrent(false);

                    service.torrents.remove(loader);
                    service.torrentsById.remove(id);
                } else {
                    // An id found in neither collection only logs a warning.
                    Log.w("service", logMessage);
                }
                break;

            case 3:
                Log.i("service", "got DOWNLOAD_EVENT id: " + id);
                // Id 0 is ignored. For a known download, the copy replaces any stored reply
                // message, unlike what 4, which keeps the first one, and a peers brief with zero
                // counts is sent at once.
                if(id != 0) {
                    if(service.torrentManager.getDownload(id) != null) {
                        service.replyMessageRef.set(Message.obtain(msg));
                        service.sendPeersBrief(id, 0, 0, 0);
                    }
                }
                break;

            case 7:
                // A copy of the request is kept as pendingMessage, and the built peer source
                // counts are sent back as the response below.
                service.pendingMessage = Message.obtain(msg);
                response = service.torrentManager.buildPeerSourceCounts();
                break;

            case 14:
                boolean deleteFiles = msg.arg2 != 0;
                // A non-zero id deletes one download, while 0 switches to the ids array, matching
                // TorrentClient.sendDeleteIds; a non-zero arg2 also deletes the files.
                if(id != 0) {
                    Log.w("service", "got delete (single) for: " + id);
                    service.torrentManager.deleteDownload(id, deleteFiles);
                }
                else {
                    int[] ids = msg.getData().getIntArray("ids");
                    service.torrentManager.deleteDownloads(ids, deleteFiles);
                }
                break;

            case 16:
                Log.i("service", "got CHANGE_FILES_PRIORITY id: " + id);

                TorrentDownloader downloader = service.torrentManager.getDownload(id);
                if(downloader != null) {
                    // arg2 and the download flag go to setFilePriority; the downloader is then
                    // saved and its torrent sent to the client again.
                    boolean download = msg.getData().getBoolean("download");
                    System.out.println("Come download:" + download + " for:" + downloader.getUri());
                    downloader.setFilePriority(msg.arg2, download);
                    service.torrentManager.saveDownload(downloader);
                    service.sendTorrentToClient(downloader.getTorrent());
                }
                break;
        }
        // Only metadata and what 7 requests leave a response set, and msg.replyTo must be non-null for them.
        if(response != null)
            try {
                msg.replyTo.send(response);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
    }
}
