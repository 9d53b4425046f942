package com.torlatra.atorrent;

import com.torlatra.bitTorrent.DownloadInfo;

/**
 * Receives the service's answers to an add: a new download offered, an existing download, or a
 * failure code.
 */
public interface DownloadListener {
    void onDownloadOffered(DownloadInfo download);

    void onDownloadExists(DownloadInfo download);

    void onAddFailed(int errorCode);

    int getDownloadId();

    String getDownloadUri();
}
