/*
 * Sends each selected file of one download to the Android media scanner and disconnects once
 * pendingScans completions have come back. DownloadManager.scanMedia sets pendingScans to the
 * selected count and sets the scanner field before calling connect, because both callbacks rely on
 * them.
 */
package com.torlatra.atorrent.ClientService;

import android.media.MediaScannerConnection;
import android.net.Uri;
import android.util.Log;

import com.torlatra.bitTorrent.TorrentDownloader;

class MediaScanClient implements MediaScannerConnection.MediaScannerConnectionClient {
    final DownloadManager manager;
    final TorrentDownloader download;
    public MediaScannerConnection scanner;
    public int pendingScans;

    MediaScanClient(DownloadManager man,TorrentDownloader dl)
    {
        manager=man;
        download=dl;
        scanner=null;
    }

    public void onMediaScannerConnected()
    {
        for(int i=0;i<download.getTorrent().getInfo().getFileCount();i++)
            if(download.getTorrent().getInfo().getFile(i).isSelected())
            {
                Log.i("media_scan","started for: "+download.getFilePath(i));
                // A null MIME type lets the scanner infer it from the file extension.
                scanner.scanFile(download.getFilePath(i),null);
            }
    }
    public void onScanCompleted(String path, Uri uri)
    {
        // Counts down once per finished file, so with three selected files the disconnect happens
        // on the third callback.
        pendingScans--;
        Log.i("media_scan","scan complete; path: "+path+"; uri: "+uri+"; left: "+pendingScans);
        if(pendingScans==0)
            scanner.disconnect();
    }
}
