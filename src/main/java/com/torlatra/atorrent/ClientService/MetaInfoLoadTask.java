/*
 * Loads a download's cached torrent metadata on an AsyncTask worker thread. Only the first
 * DownloadInfo passed is used. A bencoding or I/O failure is printed and yields null, which the
 * service's metadata request treats as no metadata.
 */
package com.torlatra.atorrent.ClientService;

import android.os.AsyncTask;

import com.torlatra.bitTorrent.BEncoding.BEncodingException;
import com.torlatra.bitTorrent.CachedTorrent;
import com.torlatra.bitTorrent.DownloadInfo;

import java.io.IOException;

class MetaInfoLoadTask extends AsyncTask<DownloadInfo, Integer, CachedTorrent> {
    final TorrentService service;

    MetaInfoLoadTask(TorrentService service) {
        this.service = service;
    }

    @Override
    protected CachedTorrent doInBackground(DownloadInfo... params) {
        return loadMetaInfo(params);
    }

    protected CachedTorrent loadMetaInfo(DownloadInfo... params) {
        try {
            return CachedTorrent.loadTorrent(params[0], service);
        } catch (BEncodingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }
}
