/*
 * Keeps the service's downloads in one map and runs operations across them: starting, pausing,
 * stopping, deleting, saving, restoring and reporting. Download state goes to SharedPreferences
 * through saveDownload and saveAll and comes back through restoreDownloads. Progress and info go
 * out to the bound client as Messages. A Timer started in the constructor calls notifyClients each
 * second on its own thread, while other threads call the public methods, so every read or change
 * of the map holds the map's own monitor. The private removeDownload leaves that locking to its
 * callers.
 */
package com.torlatra.atorrent.ClientService;

import android.content.SharedPreferences;
import android.media.MediaScannerConnection;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import com.brute.torrentolite.R;
import com.torlatra.atorrent.LibTorrent;
import com.torlatra.atorrent.utils.DurationFormatter;
import com.torlatra.atorrent.utils.MagnetLink;
import com.torlatra.atorrent.utils.PreferenceKeys;
import com.torlatra.atorrent.utils.ThreadProfiler;
import com.torlatra.bitTorrent.CachedTorrent;
import com.torlatra.bitTorrent.DownloadInfo;
import com.torlatra.bitTorrent.P2P.FileSelection;
import com.torlatra.bitTorrent.TorrentDownloader;

import java.util.HashMap;
import java.util.Set;
import java.util.Timer;

/**
 * Holds the downloads keyed by their torrent's id. The same id is the one that callers pass in
 * and, as a string, the preference key the download's state is saved under.
 */
public class DownloadManager {
    final TorrentService service;
    /**
     * Raw map from Integer torrent id to TorrentDownloader. Every method reads or changes its
     * contents only while holding its monitor, because the timer thread iterates it too.
     */
    private final HashMap downloads;
    boolean paused;
    Timer timer;

     DownloadManager(TorrentService service)
    {
        this.service = service;
        downloads = new HashMap();
        // A non-daemon timer. Its task first runs one second after construction and then every
        // second, on the timer's own thread.
        timer = new Timer(false);
        timer.schedule(new PeriodicUpdateTask(this,service),1000,1000);

    }

    public void onStart()
    {
    }

    /**
     * Only downloads that are not stopped count, and the same meter index is looked up in each of
     * them. With no running downloads the result is 0.
     */
    public long getRate(int rateType ,boolean download)
    {
        synchronized (downloads)
        {
            long res=0;
            for(Object c : downloads.values())
            {
                TorrentDownloader dl = (TorrentDownloader)c;
                if(!dl.isStopped())
                    res+=(download)?dl.downloadRate.getMeter(rateType).getRate():dl.uploadRate.getMeter(rateType).getRate();

            }
            return res;
        }
    }


    /**
     * Sums the total rate of each download that is not stopped, on the download or upload side as
     * chosen. It returns 0 when none is running.
     */
    public long getTotalRate(boolean download)
    {
        synchronized (downloads)
        {
            long res=0;
            for(Object c : downloads.values())
            {
                TorrentDownloader dl = (TorrentDownloader)c;
                if(!dl.isStopped())
                  res+=(download)?dl.downloadRate.getTotalRate():dl.uploadRate.getTotalRate();
            }
            return res;
        }

    }

    /**
     * Sends one progress message per download while a client is bound. The lock on downloads is
     * taken before the one on clientMessengerRef. The messenger is read again for each download
     * because an earlier failed send may have cleared it; once cleared, the remaining downloads
     * are skipped.
     */
    void notifyClients(boolean block)
    {
        if(service.hasClient())
        {
            synchronized (downloads)
            {
                for(Object c: downloads.values())
                {
                    TorrentDownloader dl = (TorrentDownloader)c;
                    synchronized (service.clientMessengerRef)
                    {
                        if(service.clientMessengerRef.get()!=null)
                        {
                            // drop the client if it can no longer be reached
                            if(!service.sendProgressTo(dl.getTorrent().getTorrentId(),service.clientMessengerRef.get(),dl))
                            {
                                service.clientMessengerRef.set(null);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Cancels the timer. A cancelled java.util.Timer cannot take new tasks, so periodic updates
     * cannot be restarted through this manager.
     */
    void stopTimer()
    {
        timer.cancel();
    }

    /**
     * Linear scan that compares torrents with equals, not by id. It returns the first match in the
     * map's unspecified iteration order, or null when none matches.
     */
    public TorrentDownloader findDownload(CachedTorrent trn)
    {
        TorrentDownloader res=null;
        synchronized (downloads)
        {
            Log.i("doublicate", "find for: " + trn);
            for(Object c : downloads.values())
            {
                TorrentDownloader d = (TorrentDownloader)c;
                if(d.getTorrent().equals(trn))
                {
                    res=d;
                    Log.i("doublicate", "found: " + res.getTorrent().getTorrentId());
                    break;
                }
            }
        }

        return res;
    }

    /**
     * The download is put in the map and its state committed before any start, so it is kept and
     * restored even when the service is stopped. startAll later starts downloads that are
     * incomplete and stopped.
     */
    public void startDownload(CachedTorrent torrent, String folder) throws java.io.IOException
    {
        Log.i("service", "start download for: " + torrent);

         TorrentDownloader d = new TorrentDownloader(torrent, service, folder,null,false,0,false);
         addDownload(d);

         saveDownload(d);

        if(!service.isStopped())
        {
            d.start();
            // The per-download limit comes from a string preference defaulting to "64". A value
            // Integer.parseInt cannot read throws NumberFormatException after the download has
            // already started.
            d.setMaxConnections(Integer.parseInt(service.getPreferences().getString("maxConnectionsPerDownlaod", "64")));
        }
    }

    /**
     * Does nothing for an unknown id. pendingScans and scanner are set before connect because the
     * client's callbacks use both. With three selected files it waits for three completions before
     * disconnecting.
     */
    public void scanMedia(int id)
    {
        synchronized (downloads)
        {
            if(downloads.containsKey(id))
            {
                TorrentDownloader d = (TorrentDownloader)(downloads.get(id));
                MediaScanClient cl = new MediaScanClient(this,d);
                cl.pendingScans=d.getTorrent().getInfo().getSelectedCount();
                cl.scanner = new MediaScannerConnection(service,cl);
                cl.scanner.connect();

            }
        }

    }

    public TorrentDownloader getDownload(int id)
    {
        synchronized (downloads)
        {
            // Null when no download has the id.
            return (downloads.containsKey(id))?(TorrentDownloader)downloads.get(id):null;
        }

    }

    /**
     * Builds a message with what code 1, and only while a client is bound. With info, arg1 carries
     * the torrent id, the bundle key "downloadInfo" carries the info, and cmd is ignored. With
     * null info, arg2 carries cmd and no bundle is attached.
     */
    public void sendMessage(DownloadInfo info,int cmd)
    {
        if(service.hasClient())
        {
            Message msg = Message.obtain(null,1,0,0);
            if(info!=null)
            {
                msg.arg1=info.getTorrentId();
                Bundle data = new Bundle();
                data.putParcelable("downloadInfo",info);
                msg.setData(data);
                Log.i("downloading", "send di : "+info);
            }
            else
            {
                Log.i("downloading", "send cmd : "+cmd);
                msg.arg2=cmd;
            }
            service.sendToClient(msg);
        }
    }

    /**
     * Sends the block state, then one info message per download, then a last message with no info
     * and cmd 0. The map lock is held throughout, so no download is added or removed mid-batch.
     */
    public void sendAllInfo()
    {
        sendBlockState(false);

        synchronized (downloads)
        {
            for(Object c : downloads.values())
            {
                DownloadInfo di = new DownloadInfo(((TorrentDownloader)c));
                sendMessage(di, 0);

            }

            sendMessage(null,0);
        }
    }

    public void sendDownloadInfo(int id)
    {
        TorrentDownloader d = getDownload(id);
        if(d!=null)
         sendMessage(new DownloadInfo(d),0);
    }

    /**
     * Calls removeTorrent(false) on each download but keeps every entry in the map and its saved
     * state. The notification is updated after the lock is released.
     */
    public void stopAll()
    {
        synchronized (downloads)
        {
            for(Object c : downloads.values())
            {
                TorrentDownloader d = (TorrentDownloader)c;
                Log.i("service stops", "id: " + d.getTorrent().toString());
                d.removeTorrent(false);
            }

        }
        service.updateNotification();
    }

    /**
     * The id key is registered before the state is written into the same editor. commit writes
     * synchronously.
     */
    public void saveDownload(TorrentDownloader dl)
    {
        SharedPreferences settings =service.getPreferences();
        SharedPreferences.Editor editor= settings.edit();

        // The key is the decimal string of the torrent id, which restoreDownloads turns back into
        // the map key with Integer.parseInt.
        PreferenceKeys.addKey(settings, editor, String.valueOf(dl.getTorrent().getTorrentId()));

        dl.saveState(editor);

        editor.commit();
    }

    /**
     * Runs only while the saved state has not been cleared. Each download is written and committed
     * through saveDownload.
     */
    public void saveAll()
    {
        if(!service.savedStateCleared)
        {
            SharedPreferences.Editor editor= service.getPreferences().edit();
            synchronized (downloads)
            {

                for(Object c : downloads.values())
                {
                    TorrentDownloader dl = (TorrentDownloader)c;
                    saveDownload(dl);
                 }
            }
            editor.commit();
        }

    }

    /**
     * Each saved key is an id string, and "paused" is stored as a long where nonzero means
     * paused. An IOException skips only that key. A non-numeric key throws NumberFormatException
     * out of the loop.
     */
    public void restoreDownloads()
    {
        ThreadProfiler.addSample("Service.restore", true);

        SharedPreferences preferences = service.getPreferences();
        final CharSequence[] keys = PreferenceKeys.getKeys(preferences);

        for(int i=0;i<keys.length;i++)
        {
            ThreadProfiler.addSample("Service.restore", false);

            // Keys are iterated without holding the map lock. Each restored download takes the
            // lock only when it is put in the map.
            String key = (String)keys[i];
            boolean scaned = PreferenceKeys.getBoolean(preferences, key, "scaned");
            String uri = PreferenceKeys.getString(preferences, key, "uri");

            String df = PreferenceKeys.getString(preferences, key, "destinationFolder");
            String cachedPath = PreferenceKeys.getString(preferences, key, "cachedPath");
            try
            {

                boolean paused = PreferenceKeys.getLong(preferences, key, "paused")!=0;
                long bytesDownloaded = PreferenceKeys.getLong(preferences, key, "bytesDownloaded");
                long time = PreferenceKeys.getLong(preferences,key,"timeElapsed");
                 Log.i("time","time el: "+time+"; dl: "+bytesDownloaded);

                int torrentId = Integer.parseInt(key);
                // info is used only by the cached-torrent branch; the magnet branch builds its own
                // DownloadInfo.
                DownloadInfo info = new DownloadInfo(uri,torrentId);

               // magnet links without a cached torrent file are restarted from the link itself
               if(MagnetLink.isMagnetLink(uri)&&cachedPath == null)
                {
                    // The download is started, in its saved folder, before it is added to the map.
                    CachedTorrent trn = new CachedTorrent(new DownloadInfo(uri,torrentId));
                    TorrentDownloader dl = new TorrentDownloader(service,trn,null,paused);
                    dl.setScanned(scaned);
                    dl.getTorrent().setDestinationFolder(df);
                    dl.start();

                    addDownload(dl);
                }
                else
                {
                    info.setCachedPath(cachedPath);
                    // When loadTorrent yields null the key is skipped, leaving its saved state in
                    // place but no download in the map.
                    CachedTorrent trn=CachedTorrent.loadTorrent(info,service);

                    if(trn!=null)
                    {
                    String files_selected = PreferenceKeys.getString(preferences,key,"selected");
                    // Without a saved "selected" string every file is selected. Otherwise each
                    // file takes its bit from the saved selection, sized to the file count.
                    FileSelection sel=(files_selected!=null)?new FileSelection(files_selected,trn.getInfo().getFileCount()):null;

                    for(int j=0;j<trn.getInfo().getFileCount();j++)
                    {
                        trn.getInfo().getFile(j).setSelected((sel==null)?true:sel.get(j));
                    }

                        Log.i("service", "got mi -- " + trn);
                        // Complete means the saved byte count equals the selected length exactly.
                        // For example, 700 saved of 700 selected is complete, and then the saved
                        // bitfield is ignored and null is passed.
                        boolean complete = (bytesDownloaded == trn.getInfo().getSelectedLength());
                        Log.i("service", "is compl: " + complete);
                        String bf_s = PreferenceKeys.getString(preferences,key,"bitfield");
                        Log.i("service", "bf s: " + bf_s);
                        FileSelection fs_bitfield = (bf_s != null && !complete)? new FileSelection(bf_s, trn.getInfo().getPieceCount()):null;
                        Log.i("service", "bitf: " + fs_bitfield);
                        Log.i("service", "try set: " + bytesDownloaded);
                        trn.setDownloaded(bytesDownloaded);


                        Log.i("service", new StringBuilder("state restored for key: ").
                                append(key).append("; uri: ").
                                append(uri).append("; df: ").
                                append(df).append((complete)?"complete":"incomplete").toString());

                        // Unlike the magnet branch, this download is not started here. startAll
                        // starts it if it is incomplete and stopped.
                        TorrentDownloader d = new TorrentDownloader(trn,service, df, fs_bitfield, complete, time,paused);
                        d.setScanned(scaned);

                        synchronized (downloads)
                        {
                            downloads.put(torrentId, d);
                        }

                        Log.i("service", "next");
                    }


                }
            }
            catch(java.io.IOException ex)
            {
                ex.printStackTrace();
            }
        }

        Log.i("service", "restore done");

        // Network state is updated and restored is set only after all keys are processed. A client
        // that is already bound then gets the full list through sendAllInfo.
        service.updateNetworkState();
        service.restored=true;

        if(service.hasClient())
            sendAllInfo();

        ThreadProfiler.addSample("Service.restore",true);
    }

    /**
     * Message with what code 5. arg2 is 1 while the service is not stopped and 0 otherwise, and
     * the block flag goes in the data bundle. Unlike sendMessage, it does not check for a bound
     * client.
     */
    private void sendBlockState(boolean block)
    {
        Message msg = Message.obtain(null,5,0,(!service.isStopped())?1:0);
        msg.getData().putBoolean("block", block);

        service.sendToClient(msg);
    }

    /**
     * Starts only downloads that are both incomplete and stopped, leaving running or finished ones
     * alone. It applies the connection limit preference to each one started.
     */
    public void startAll()
    {
        synchronized (downloads)
        {
            for(Object c : downloads.values())
            {
                TorrentDownloader d = (TorrentDownloader)c;
                if(!d.isComplete()&& d.isStopped())
                {
                    Log.i("service", "start, " + d.getTorrent().toString());
                    d.start();
                    d.setMaxConnections(Integer.parseInt(service.getPreferences().getString("maxConnectionsPerDownlaod", "64")));
                }
            }

        }
        service.updateNotification();
    }

    /**
     * Counts downloads that are not complete, whether running, stopped or paused.
     */
    public int countActive()
    {
        int res=0;
        synchronized (downloads)
        {
            for(Object c : downloads.values())
            {
                TorrentDownloader d = (TorrentDownloader)c;
                if(!d.isComplete())
                    res++;
            }
            return res;
        }

    }

    /**
     * Removes the download and its saved key in one locked step. The key is removed and committed
     * even when no download has the id.
     */
    public void deleteDownload(int id, boolean with_files)
    {
        synchronized (downloads)
        {
            removeDownload(id,with_files);

            SharedPreferences preferences = service.getPreferences();
            SharedPreferences.Editor editor = preferences.edit();

            PreferenceKeys.removeKey(preferences, editor, id);
            editor.commit();

           service.updateNotification();
        }
    }

    public void clearDownloads()
    {
        synchronized (downloads)
        {
            downloads.clear();
        }
    }

    public void setPaused(int id,boolean paused)
    {

        TorrentDownloader dl = getDownload(id);
        if(dl!=null)
        {
            dl.setPaused(paused);
        }
    }

    /**
     * Callers must hold the downloads lock, since the map is changed here without taking it;
     * getDownload re-enters the same monitor. When with_files is set the download's files are
     * deleted; otherwise removeTorrentAndStop is called.
     */
    private void removeDownload(int id,boolean with_files)
    {
        TorrentDownloader d = getDownload(id);
        if(d!=null)
        {
            if(with_files)
                d.deleteFiles();
            else
                d.removeTorrentAndStop();
            downloads.remove(id);
        }
    }

    /**
     * Works like deleteDownload for each id, but all key removals share one editor and are written
     * by a single commit after the loop.
     */
    public void deleteDownloads(int[] ids, boolean with_files)
    {
        synchronized (downloads)
        {
            SharedPreferences preferences = service.getPreferences();
            SharedPreferences.Editor editor = preferences.edit();

            for (int i : ids)
            {
                removeDownload(i,with_files);
                PreferenceKeys.removeKey(preferences, editor, i);

            }
            editor.commit();
            service.updateNotification();
        }
    }

   	/**
   	 * True only when the map is non-empty and every download is paused. With two downloads of
   	 * which one is paused it returns false, and with none it also returns false.
   	 */
   	public boolean allPaused()
	{
        if(downloads!=null)
        {
            synchronized (downloads)
            {
                boolean res=true;

                for(Object c : downloads.values())
                {
                    TorrentDownloader dl = (TorrentDownloader)c;
                    res&=dl.isPaused();
                }

                res&=downloads.size()>0;
                return res;
            }
        } else return  false;
	}

	/**
	 * True when each download is paused or complete; a download counts against it only if it is
	 * neither. Unlike allPaused, an empty map gives true.
	 */
	public boolean allFinished()
	{
        if(downloads!=null)
        {
            synchronized (downloads)
            {
               boolean res=true;

                for(Object c : downloads.values())
                {
                    TorrentDownloader dl = (TorrentDownloader)c;
                    if(!dl.isPaused()&&!dl.isComplete())
                        res=false;
                }

                return res;
            }
        } else return  false;

	}

    /**
     * Only downloads that are incomplete, not stopped and not paused count. Their progress is
     * averaged, scaled by 100 and truncated, so progress 0.25 and 0.5 give 37%. The largest ETA is
     * shown when it is above 0. One counted download is named by its torrent, and more are shown
     * as a count. With none, the seeding string is returned.
     */
    public String getStatusText()
    {
        synchronized (downloads)
        {
            int count=0;
            long max_eta=0;
            float progress_average=0;
            TorrentDownloader last=null;
            for(Object c : downloads.values())
            {
                TorrentDownloader d = (TorrentDownloader)c;

                if(!d.isComplete()&& !d.isStopped()&&!d.isPaused() )
                {
                    last=d;

                    if(d.getEta()>max_eta)
                        max_eta=d.getEta();

                    progress_average+=d.getProgress();
                    count++;
                }
            }

            if(count==0)
                return service.getString(R.string.seeding);
            else
                return new StringBuilder(String.valueOf((int)(100*(progress_average/count)))).append("%").append((max_eta>0)?" ("+new DurationFormatter(service,max_eta).format(false)+")":"").append(" - ").append((count==1)?last.getTorrent().toString():(count+" "+service.getString(R.string.dowloads_literal))).toString();
        }

    }

    /**
     * Pauses the whole LibTorrent session; no download's own paused flag changes.
     */
    public void pauseSession()
    {
        LibTorrent.instance.PauseSession();
    }

    /**
     * After the session resumes, only downloads that are not paused and are in state 3 are
     * toggled. getDownload re-enters the monitor already held.
     */
    public void resumeSession()
    {
        LibTorrent.instance.ResumeSession();

        synchronized (downloads)
        {
            for (Integer c : (Set<Integer>) downloads.keySet())
            {
                TorrentDownloader d = getDownload(c);
                if (d != null)
                if (!d.isPaused() && d.getState() == 3)
                {
                    // pause and unpause to restart transfers that were active before the session pause
                    d.setPaused(true);
                    d.setPaused(false);
                }
            }
        }
    }




  /**
   * Applies setPaused to each id while holding the lock, so the set of downloads cannot change
   * mid-loop.
   */
  public void setAllPaused(boolean paused)
  {
      synchronized (downloads)
      {
        for(Integer c : (Set<Integer>) downloads.keySet())
        {
            setPaused(c,paused);
        }
      }
  }

    public void addDownload(TorrentDownloader dl)
    {
        synchronized (downloads)
        {
            // A download already stored under the same id is replaced.
            downloads.put(dl.getTorrent().getTorrentId(),dl);
        }
    }

    /**
     * Message what 7 for the settings screen: arg1 counts the peers of all downloads found through
     * DHT and arg2 those found through LSD, the rows of the trackers tab.
     */
    Message buildPeerSourceCounts()
    {
        int dht=0, lsd=0;
        synchronized (downloads)
        {
            for(Object c : downloads.values())
            {
                TorrentDownloader dl = (TorrentDownloader)c;
                // A DownloadInfo snapshot is made per download and given its peers before the DHT
                // and LSD counts are read from it.
                DownloadInfo di = new DownloadInfo(dl);
                di.setPeers(dl.getPeers());
                dht+=di.getDhtPeers();
                lsd+=di.getLsdPeers();
            }
        }
        return Message.obtain(null,7,dht,lsd);
    }

    /**
     * Applies the limit to the downloads now in the map. Downloads started later through
     * startDownload or startAll take the limit from the preference instead.
     */
    public void setConnectionLimit(int limit)
    {
        if(downloads!=null)
        {
            synchronized (downloads)
            {
                for(Object tl : downloads.values())
                {
                    ((TorrentDownloader)tl).setMaxConnections(limit);
                }
            }
        }
    }


}
