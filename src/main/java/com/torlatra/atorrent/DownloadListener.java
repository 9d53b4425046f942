package com.torlatra.atorrent;

import com.torlatra.bitTorrent.DownloadInfo;

/**
 * Receives download additions and removals, by object or by id.
 */
public interface DownloadListener {
    void addDownload(DownloadInfo download);

    void removeDownload(DownloadInfo download);

    void removeById(int downloadId);

    int getDownloadId();

    String getDownloadUri();
}
